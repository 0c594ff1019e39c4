/*
 * Books rides end to end through the screens: QuickReservation, FromToAirport or a picker,
 * PickUpInfo, SelectCar, PassengersInfo and Overview. It checks what each screen shows and what
 * reservation is posted to CompanyApi. Static helpers each drive one screen and return the Intent
 * of the next, so they chain as ends → pickUp → overview → passengers → confirm. Results flow back
 * through receiveResult, the way the real screens return them. setUp puts day ten days ahead, and
 * that date is both picked and expected. guest is an instance field, so a test that edits it
 * affects only itself.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LimopediaTestRunner.class)
public class OneWayBookingTest {
	/**
	 * FIELDS, LABELS and guest line up by index. passengers() expects the toast for the first
	 * blank field, so this order must match the order in which PassengersInfo checks its fields.
	 */
	static final int[] FIELDS = { R.id.passengers_info_first_name_et, R.id.passengers_info_last_name_et,
			R.id.passengers_info_email_et, R.id.passengers_info_phone_et, R.id.passengers_info_address_et,
			R.id.passengers_info_city_et, R.id.passengers_info_country_et, R.id.passengers_info_zip_code_et };
	static final String[] LABELS = { "First name", "Last name", "Email", "Phone", "Address", "City", "Country", "Zip code" };
	static final String BRICKELL = "1000 Brickell Ave, Miami, FL 33131, USA";
	static final String BAYSIDE = "401 Biscayne Blvd, Miami, FL 33132, USA";
	/**
	 * Non-static, so the email change in serverRefusalShowsItsMessages lasts only for that test's
	 * instance.
	 */
	String[] guest = { "Ann", "Lee", "ann@example.com", "3055550100", "1 Main St", "Miami", "United States", "33131" };
	Calendar day;

	@Before
	public void setUp() {
		StandIns.up();
		// Ten days ahead is far enough past the earliest allowed pickup time; both the chosen date
		// and the expected dates come from it.
		day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() brings the activity through create, start and resume to visible, so its views
		// and action bar exist.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Runs what is queued; returns the screen started last. */
	static Intent next(Activity a) {
		// Idles first, so a screen started by queued work is already recorded.
		StandIns.idle(0);
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts the views show, joined by "|". */
	static String texts(Activity a, int... ids) {
		// Joining with "|" lets a single assertEquals check many views and show them all on
		// failure.
		return Arrays.stream(ids).mapToObj(id -> text(a, id)).collect(Collectors.joining("|"));
	}

	/** The values the posted reservation has for the keys, joined by "|". */
	static String fields(JSONObject sent, String... keys) {
		// optString gives "" for a missing key, so a missing field shows up as an empty slot
		// between the bars.
		return Arrays.stream(keys).map(sent::optString).collect(Collectors.joining("|"));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static AlertDialog dialog(FragmentActivity a, String tag) {
		// Idling commits the pending fragment transaction; otherwise findFragmentByTag could
		// return null. The dialog is cast to AlertDialog, and the date and time pickers also pass
		// that cast.
		StandIns.idle(0);
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.idle(0);
	}

	/** Forgets the screens started so far, opens home and taps one of its buttons. */
	static QuickReservation home(int button) {
		// Clears the started screens left by earlier steps, so that next(home) returns what this
		// home starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		QuickReservation home = open(QuickReservation.class, null);
		home.findViewById(button).performClick();
		return home;
	}

	static IntentForResult tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Returns null when the tap started nothing for a result. opens() relies on this.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Taps a view: the request code and screen it opened for a result, or null. */
	static String opens(Activity a, int id) {
		IntentForResult r = tap(a, id);
		// For example "5 .ExistingAddresses": the short class name keeps its leading dot because
		// the screen is in the app's package.
		return r == null ? null : r.requestCode + " " + r.intent.getComponent().getShortClassName();
	}

	/** Hands the answer of the screen opened by the request back to the asker. */
	static void answer(Activity a, IntentForResult r, Activity from) {
		// Delivers the result code and data that `from` set, as if it had just finished.
		shadowOf(a).receiveResult(r.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Taps a view that asks a picker for a place, runs that picker and hands its answer back. */
	static int pick(Activity a, int id, String place) {
		IntentForResult r = tap(a, id);
		// Always answers RESULT_OK with whatever place() produced for the picker.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, place(r.intent, place));
		return r.requestCode;
	}

	/** Runs the picker the intent opens on the place named: returns its answer, or what it starts next. */
	static Intent place(Intent i, String place) {
		String picker = i.getComponent().getClassName();
		// The picker is chosen by the class the Intent names: PickAirport, ExistingAddresses, or
		// otherwise NewAddressLocation.
		Activity p = picker.equals(PickAirport.class.getName()) ? airport(i, place)
				: picker.equals(ExistingAddresses.class.getName()) ? saved(i, place) : address(i, place);
		// A picker that finished gives back its result. One that moved on instead gives the Intent
		// it started, which is how the private-jet flow chains place(place(...)).
		return p.isFinishing() ? shadowOf(p).getResultIntent() : next(p);
	}

	/** PickAirport: types the name, lets the list filter (own thread), search and refilter; taps the first. */
	static Activity airport(Intent i, String name) {
		PickAirport p = open(PickAirport.class, i);
		type(p, R.id.pick_airport_search_et, name);
		// Two rounds, because the list filters on its own thread, then searches, then filters
		// again. Each round drains every looper and then StandIns.
		for (int round = 0; round < 2; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				shadowOf(looper).idle();
			StandIns.idle(0);
		}
		((ListView) p.findViewById(R.id.pick_airport_list)).performItemClick(null, 0, 0);
		StandIns.idle(0);
		return p;
	}

	/** NewAddressLocation (a guest): searches the address and taps "use" on the place found. */
	static Activity address(Intent i, String query) {
		NewAddressLocation n = open(NewAddressLocation.class, i);
		AutoCompleteTextView search = n.findViewById(R.id.search_bar_auto_complete_tv);
		// Focus goes on the search box, and setText(query, false) skips autocomplete filtering.
		// The IME search action then runs the lookup.
		shadowOf(n).setCurrentFocus(search);
		search.setText(query, false);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.idle(0);
		n.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_pick_up_location_info_use).performClick();
		return n;
	}

	/** ExistingAddresses (a signed-in user): taps the saved address of that name. */
	static Activity saved(Intent i, String name) {
		ExistingAddresses e = open(ExistingAddresses.class, i);
		ListView list = e.findViewById(R.id.past_reservations_list);
		// Compares each item's toString() with the name exactly. If nothing matches, nothing is
		// tapped, the screen stays open, and place() returns next(e).
		for (int k = 0; k < list.getCount(); k++)
			if (list.getItemAtPosition(k).toString().equals(name))
				list.performItemClick(null, k, 0);
		return e;
	}

	/** FromToAirport for the home button: chooses both ends through the pickers, then next. */
	static Intent ends(int button, String title, String from, String to) {
		QuickReservation home = home(button);
		FromToAirport f = open(FromToAirport.class, next(home));
		// The screen title shows which home button led here.
		assertEquals(title, f.activityTitleTV.getText().toString());
		pick(f, R.id.to_airport_from_button, from);
		pick(f, R.id.to_airport_to_button, to);
		// Tapping next with both ends chosen opens PickUpInfo, and that Intent is returned.
		f.next(null);
		return next(f);
	}

	/** PickUpInfo: picks the date (a past one is refused) and 14:30 through their dialogs. */
	PickUpInfo pickUp(Intent i) {
		PickUpInfo p = open(PickUpInfo.class, i);
		p.findViewById(R.id.pick_up_info_date).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog(p, "datePicker");
		// The earliest date allowed is now plus PickUpInfo.ADD_HOURS. Asking for 1 January 2000
		// must land on that date instead; months are zero-based on both sides of the comparison.
		Calendar soonest = Calendar.getInstance();
		soonest.add(Calendar.HOUR_OF_DAY, PickUpInfo.ADD_HOURS);
		date.updateDate(2000, 0, 1);
		DatePicker shown = date.getDatePicker();
		assertEquals(soonest.get(Calendar.YEAR) + "-" + soonest.get(Calendar.MONTH) + "-" + soonest.get(Calendar.DAY_OF_MONTH),
				shown.getYear() + "-" + shown.getMonth() + "-" + shown.getDayOfMonth());
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ok(date);
		p.findViewById(R.id.pick_up_info_time).performClick();
		// The time dialog is found under the same "datePicker" tag as the date dialog.
		TimePickerDialog time = (TimePickerDialog) dialog(p, "datePicker");
		time.updateTime(14, 30);
		ok(time);
		// 14:30 is shown in 12-hour form as "02:30 PM".
		assertEquals("02:30 PM", text(p, R.id.pick_up_info_time));
		return p;
	}

	static ListView cars(Intent i) {
		SelectCar s = open(SelectCar.class, i);
		// Idles so that the vehicle list has loaded before the caller reads it.
		StandIns.idle(0);
		return s.findViewById(R.id.vehicles_list);
	}

	/** PassengersInfo: fills each blank field after its toast, then opens Overview. */
	Overview passengers(Intent i) {
		PassengersInfo p = open(PassengersInfo.class, i);
		for (int f = 0; f < FIELDS.length; f++)
			if (text(p, FIELDS[f]).isEmpty()) {
				p.next(null);
				assertEquals(LABELS[f] + " can't be blank!", toast());
				type(p, FIELDS[f], guest[f]);
			}
		p.next(null);
		return open(Overview.class, next(p));
	}

	/** PickUpInfo's next, the first priced car, PassengersInfo: returns Overview. */
	Overview overview(PickUpInfo p) {
		p.next(null);
		ListView cars = cars(next(p));
		cars.performItemClick(null, 0, 0);
		// The list's context is the SelectCar activity, whose next screen is PassengersInfo.
		return passengers(next((Activity) cars.getContext()));
	}

	static JSONObject confirm(Overview o) throws Exception {
		o.confirmReservation(null);
		return sent();
	}

	static JSONObject sent() throws Exception {
		StandIns.idle(0);
		List<String> sent = CompanyApi.requests();
		// The newest request must be the reservation POST. Its JSON body after the prefix is
		// parsed, and the inner "reservation" object is returned.
		String post = sent.get(sent.size() - 1);
		assertTrue(post, post.startsWith("POST /reservations "));
		return new JSONObject(post.substring("POST /reservations ".length())).getJSONObject("reservation");
	}

	@Test
	public void guestBooksFromTheAirport() throws Exception {
		PickUpInfo p = pickUp(ends(R.id.btn_from_airport, "From airport", "Miami International", "1000 Brickell"));
		int[] counters = { R.id.passengers_info_passengers_picker_counter, R.id.passengers_info_bags_picker_counter };
		// Twenty-five taps overshoot both limits: the counts stop at 20 going up, and at 1
		// passenger and 0 bags going down.
		for (int k = 0; k < 25; k++) {
			p.increasePassengersCount(null);
			p.increaseBagsCount(null);
		}
		assertEquals("20|20", texts(p, counters));
		for (int k = 0; k < 25; k++) {
			p.decreasePassengersCount(null);
			p.decreaseBagsCount(null);
		}
		assertEquals("1|0", texts(p, counters));
		// One more of each gives 2 passengers and 1 bag, which the Overview and the posted body
		// expect.
		p.increasePassengersCount(null);
		p.increaseBagsCount(null);
		// Airline is asked for before flight number, and each missing one gets its own toast.
		p.next(null);
		assertEquals("Enter Airline!", toast());
		type(p, R.id.pick_up_info_airline, "American");
		p.next(null);
		assertEquals("Enter Flight Number!", toast());
		type(p, R.id.pick_up_info_flight_number, "AA 100");
		p.next(null);

		ListView cars = cars(next(p));
		View row = cars.getAdapter().getView(0, null, cars);
		assertEquals("Sedan", text(row, R.id.car1));
		assertEquals("Lincoln Town Car or similar", text(row, R.id.car2));
		assertTrue(text(row, R.id.select_car_item_price).matches("\\$\\d+"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_car_item_car_image_view).getVisibility());
		cars.performItemClick(row, 0, 0);
		Overview o = passengers(next((Activity) cars.getContext()));
		// The date reads day-month-year with the month plus one, because Calendar months start at
		// 0. For example, 5 March shows as "5-3-…".
		assertEquals("Miami International Airport|2100 NW 42nd Ave, Miami, FL 33142, USA|" + BRICKELL + "|" + BRICKELL + "|"
				+ day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR)
				+ "|02:30 PM|2|1|Sedan|Airline: American|Flight Number: AA 100",
				texts(o, R.id.overview_pick_up_name, R.id.overview_pick_up_address, R.id.overview_drop_off_name,
						R.id.overview_drop_off_address, R.id.overview_date, R.id.overview_time, R.id.overview_passengers_count,
						R.id.overview_bags_count, R.id.overview_car, R.id.overview_airline, R.id.overview_flight_number));

		// vehicle_id 1 belongs to the first row, the Sedan.
		assertEquals("from_airport|Miami International Airport|AA 100|2|1",
				fields(confirm(o), "reservation_type", "airport_name", "flight_number", "num_passengers", "vehicle_id"));
		assertTrue(o.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SuccessDialog);
		// Only the success dialog is left showing; pressing OK on it returns to home.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		ok(dialog(o, "dialog"));
		assertEquals(QuickReservation.class.getName(), next(o).getComponent().getClassName());
	}

	@Test
	public void signedInUserBooksToTheAirportAndGetsARatingAlarm() throws Exception {
		StandIns.signIn();
		// "Home" is the signed-in user's saved address, and it resolves to 350 5th Ave.
		Overview o = overview(pickUp(ends(R.id.btn_to_airport, "To airport", "Home", "Orlando International")));
		assertEquals("Home|350 5th Ave|Orlando International Airport",
				texts(o, R.id.overview_pick_up_name, R.id.overview_pick_up_address, R.id.overview_drop_off_name));
		o.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit).performClick();
		// In edit mode the source row opens ExistingAddresses with code 5, and the destination row
		// opens PickAirport with code 4.
		assertEquals("5 .ExistingAddresses", opens(o, R.id.overview_source_row));
		assertEquals("4 .PickAirport", opens(o, R.id.overview_destination_row));
		assertEquals("to_airport|350 5th Ave|Orlando International Airport|Jane", fields(confirm(o), "reservation_type",
				"from_address_line_1", "airport_name", "personal_info_first_name"));

		ScheduledAlarm alarm = shadowOf(o.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		day.set(Calendar.HOUR_OF_DAY, 14);
		day.set(Calendar.MINUTE, 30);
		// The rating alarm fires 24 hours after the 14:30 pickup. Both sides are divided by 60000,
		// so only whole minutes are compared and seconds and milliseconds can differ.
		assertEquals((day.getTimeInMillis() + 24 * 3600 * 1000) / 60000, alarm.triggerAtTime / 60000);
		Intent rate = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RateReceiver.class.getName(), rate.getComponent().getClassName());
		// The alarm's PendingIntent carries the created reservation, which has a server id.
		Reservation created = (Reservation) rate.getSerializableExtra("reservation");
		assertTrue(created.getId() > 0);
		assertEquals("Orlando International Airport", created.getAirportName());

		// a later booking gets an alarm of its own, carrying its own reservation
		day.add(Calendar.DAY_OF_MONTH, 3);
		// A second booking three days later goes through the same flow; its Overview is only used
		// for confirming.
		confirm(overview(pickUp(ends(R.id.btn_to_airport, "To airport", "Home", "Orlando International"))));
		List<ScheduledAlarm> alarms = shadowOf(o.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// Sorted by trigger time, the first alarm is still the earlier one, and the later booking
		// has the larger id.
		alarms.sort(Comparator.comparingLong(a -> a.triggerAtTime));
		assertEquals(alarm.triggerAtTime, alarms.get(0).triggerAtTime);
		assertEquals((day.getTimeInMillis() + 24 * 3600 * 1000) / 60000, alarms.get(1).triggerAtTime / 60000);
		assertEquals(created.getId(), rated(alarms.get(0)).getId());
		assertTrue(rated(alarms.get(1)).getId() > created.getId());
	}

	static Reservation rated(ScheduledAlarm alarm) {
		return (Reservation) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("reservation");
	}

	@Test
	public void guestBooksPointToPointAddingAPasswordToSignInWith() throws Exception {
		PickUpInfo p = pickUp(ends(R.id.btn_p2p, "Point to point", "1000 Brickell", "Bayside Marketplace"));
		// Point-to-point shows the special instructions field.
		assertEquals(View.VISIBLE, p.findViewById(R.id.pick_up_info_special_instructions_et).getVisibility());
		Overview o = overview(p);
		assertEquals(BRICKELL + "|" + BAYSIDE, texts(o, R.id.overview_pick_up_name, R.id.overview_drop_off_address));
		((CheckBox) o.findViewById(R.id.checkBox)).setChecked(true);
		// With the box checked, confirming first asks for a password. Blank and mismatched entries
		// are refused by toasts, and only a matching pair is posted as user_password.
		o.confirmReservation(null);
		AlertDialog password = dialog(o, "dialog");
		ok(password);
		assertEquals("Password can't be blank!", toast());
		((EditText) password.findViewById(R.id.add_a_password_et)).setText("limo2468");
		((EditText) password.findViewById(R.id.add_a_password_confirm_et)).setText("limo2469");
		ok(password);
		assertEquals("Password does not match!", toast());
		((EditText) password.findViewById(R.id.add_a_password_confirm_et)).setText("limo2468");
		ok(password);
		assertEquals("point_to_point|" + BRICKELL + "|" + BAYSIDE + "|limo2468",
				fields(sent(), "reservation_type", "from_address_line_1", "to_address_line_1", "user_password"));

		// The guest's email with the new password now signs in as Ann.
		Login login = open(Login.class, null);
		type(login, R.id.login_email_username, guest[2]);
		type(login, R.id.login_password, "limo2468");
		login.signIn(null);
		StandIns.idle(0);
		assertEquals("Ann", User.getCurrentUser(login).getFirst_name());
	}

	@Test
	public void guestBooksByTheHourFromThePlainVehicleList() throws Exception {
		PickUpInfo p = pickUp(ends(R.id.btn_by_hour, "By the hour", "1000 Brickell", "Bayside Marketplace"));
		// By the hour hides the passenger and bag counters. The hours start at 3: down one shows
		// 2, and up one goes back to 3.
		assertEquals(View.GONE, p.findViewById(R.id.bags_passengers_wraper).getVisibility());
		p.decreaseHoursCount(null);
		assertEquals("2", text(p, R.id.passengers_info_hours_picker_counter));
		p.increaseHoursCount(null);
		p.next(null);
		ListView cars = cars(next(p));
		View row = cars.getAdapter().getView(0, null, cars);
		assertEquals("Sedan", text(row, R.id.car1));
		// This list shows "Choose" instead of a price, and tapping that view selects the car.
		assertEquals("Choose", text(row, R.id.select_car_item_price));
		row.findViewById(R.id.select_car_item_price).performClick();
		Overview o = passengers(next((Activity) cars.getContext()));
		assertEquals("3 hours", text(o, R.id.overview_number_of_hours));
		assertEquals("by_the_hour|3|" + BAYSIDE, fields(confirm(o), "reservation_type", "num_hours", "to_address_line_1"));
	}

	@Test
	public void privateJetFromAndToGoThroughTheirPickersInOrder() throws Exception {
		QuickReservation h = home(R.id.btn_private_jet);
		ShadowDialog.getLatestDialog().findViewById(R.id.from_private_jet_button).performClick();
		// The airport picker doesn't finish but opens the address picker. The inner place()
		// returns that Intent and the outer one runs it.
		PickUpInfo p = pickUp(place(place(next(h), "Opa locka"), "1000 Brickell"));
		p.next(null);
		// A private-jet pickup needs a tail number, which appears in its own Overview row.
		assertEquals("Enter Private Jet Tail Number!", toast());
		type(p, R.id.pick_up_info_private_jet_tail_number, "N512JT");
		Overview o = overview(p);
		assertEquals("Miami-Opa locka Executive Airport|" + BRICKELL + "|Tail Number: N512JT",
				texts(o, R.id.overview_pick_up_name, R.id.overview_drop_off_name, R.id.overview_tail_number));
		assertEquals(View.VISIBLE, o.findViewById(R.id.overview_tail_number_row).getVisibility());
		assertEquals("from_private_jet_airport|N512JT", fields(confirm(o), "reservation_type", "tail_number"));

		StandIns.signIn();
		h = home(R.id.btn_private_jet);
		ShadowDialog.getLatestDialog().findViewById(R.id.to_private_jet_button).performClick();
		// Signed in, the jet flow starts from the saved "Office" address (285 Fulton St) and ends
		// at an airport.
		o = overview(pickUp(place(place(next(h), "Office"), "Boca Raton Airport")));
		assertEquals("Office|Boca Raton Airport", texts(o, R.id.overview_pick_up_name, R.id.overview_drop_off_name));
		assertEquals("to_private_jet_airport|285 Fulton St|Boca Raton Airport",
				fields(confirm(o), "reservation_type", "from_address_line_1", "airport_name"));
	}

	@Test
	public void missingEndsDateOrTimeStopTheFlow() {
		// opened with no extras at all, it asks the ends of the first type, from the airport
		FromToAirport f = open(FromToAirport.class, new Intent(RuntimeEnvironment.getApplication(), FromToAirport.class));
		assertEquals("From airport", f.activityTitleTV.getText().toString());
		f.next(null);
		assertEquals("Choose Airport before proceeding!", toast());
		// Started from home, the same check fires. After the airport is picked, the drop-off
		// address is still missing.
		f = open(FromToAirport.class, next(home(R.id.btn_from_airport)));
		f.next(null);
		assertEquals("Choose Airport before proceeding!", toast());
		pick(f, R.id.to_airport_from_button, "Tampa International");
		f.next(null);
		assertEquals("Choose Drop off Address before proceeding!", toast());

		// To the airport, the pickup address is checked before the destination.
		f = open(FromToAirport.class, next(home(R.id.btn_to_airport)));
		f.next(null);
		assertEquals("Choose Pick up address before proceeding!", toast());
		pick(f, R.id.to_airport_from_button, "1000 Brickell");
		f.next(null);
		assertEquals("Choose Destination before proceeding!", toast());
		pick(f, R.id.to_airport_to_button, "Tampa International");
		f.next(null);
		PickUpInfo p = open(PickUpInfo.class, next(f));
		p.next(null);
		assertEquals("Pick Date before proceeding!", toast());
		// Calling onDateSet directly sets the date without the dialog, leaving only the time
		// missing.
		p.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		p.next(null);
		assertEquals("Pick Time before proceeding!", toast());
	}

	@Test
	public void overviewEditsOnlyInEditMode() throws Exception {
		PickUpInfo p = pickUp(ends(R.id.btn_from_airport, "From airport", "Miami International", "1000 Brickell"));
		type(p, R.id.pick_up_info_airline, "Delta");
		type(p, R.id.pick_up_info_flight_number, "DL 7");
		Overview o = overview(p);
		shadowOf(o).clearNextStartedActivities();
		for (int row : new int[] { R.id.overview_source_row, R.id.overview_destination_row, R.id.overview_date_row,
				R.id.overview_time_row, R.id.overview_counts_row, R.id.overview_vehicle_row })
			assertNull(opens(o, row));
		TextView edit = o.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit);
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		assertEquals(View.VISIBLE, o.findViewById(R.id.ic_overview_date_edit_image).getVisibility());

		// The date, time and counts rows all open PickUpInfo with request code 11.
		assertEquals("11 .PickUpInfo", opens(o, R.id.overview_time_row));
		assertEquals("11 .PickUpInfo", opens(o, R.id.overview_counts_row));
		IntentForResult change = tap(o, R.id.overview_date_row);
		assertEquals(11, change.requestCode);
		p = open(PickUpInfo.class, change.intent);
		// Opened from Overview, PickUpInfo shows "Done" and keeps the chosen time, count and
		// airline.
		assertEquals("Done|02:30 PM|1|Delta", texts(p, R.id.pick_up_info_find_my_ride, R.id.pick_up_info_time,
				R.id.passengers_info_passengers_picker_counter, R.id.pick_up_info_airline));
		p.onTimeSet(null, 16, 5);
		p.increasePassengersCount(null);
		p.next(null);
		// Passing back PickUpInfo's result updates the time to 04:05 PM and the passengers to 2.
		answer(o, change, p);
		assertEquals("04:05 PM|2", texts(o, R.id.overview_time, R.id.overview_passengers_count));

		assertEquals(6, pick(o, R.id.overview_destination_row, "Bayside Marketplace"));
		assertEquals(BAYSIDE, text(o, R.id.overview_drop_off_name));
		// Picking a new destination (code 6) raises a dialog, and its negative button dismisses
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, pick(o, R.id.overview_source_row, "Fort Lauderdale-Hollywood"));
		assertEquals("Fort Lauderdale-Hollywood International Airport|100 Terminal Dr, Fort Lauderdale, FL 33315, USA",
				texts(o, R.id.overview_pick_up_name, R.id.overview_pick_up_address));
		// After the source change (code 3), OK on the dialog starts SelectCar for a result with
		// code 13, the same code the vehicle row uses.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		change = shadowOf(o).getNextStartedActivityForResult();
		assertEquals(13, change.requestCode);
		assertEquals("13 .SelectCar", opens(o, R.id.overview_vehicle_row));
		ListView cars = cars(change.intent);
		// Row 1 is the SUV, posted as vehicle_id 2.
		cars.performItemClick(null, 1, 0);
		answer(o, change, (Activity) cars.getContext());
		assertEquals("SUV", text(o, R.id.overview_car));
		edit.performClick();
		assertEquals("Edit", edit.getText().toString());
		assertEquals(View.INVISIBLE, o.findViewById(R.id.ic_overview_date_edit_image).getVisibility());
		// The hour and minute are posted separately as reservation_time(4i)=16 and (5i)=5.
		assertEquals("Fort Lauderdale-Hollywood International Airport|" + BAYSIDE + "|16|5|2|2",
				fields(confirm(o), "airport_name", "to_address_line_1", "reservation_time(4i)", "reservation_time(5i)",
						"num_passengers", "vehicle_id"));
	}

	@Test
	public void serverRefusalShowsItsMessages() throws Exception {
		// An email without a domain passes the app's blank check but is refused by the server. The
		// dialog shows the server's title and message.
		guest[2] = "ann@example";
		Overview o = overview(pickUp(ends(R.id.btn_p2p, "Point to point", "1000 Brickell", "Bayside Marketplace")));
		confirm(o);
		AlertDialog error = dialog(o, "dialog");
		assertEquals("Please fix the following errors!", shadowOf(error).getTitle().toString());
		assertEquals("Personal info email is invalid", shadowOf(error).getMessage().toString());
	}
}
