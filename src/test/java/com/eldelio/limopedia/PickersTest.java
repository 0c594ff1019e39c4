/*
 * Robolectric tests that drive the app's date, time, password and success dialogs, and its airport
 * and address picking screens, through the views a user would touch. Host implements every
 * callback the dialogs call and records the last answer in the static got. host, shown and items
 * show a DialogFragment under the tag "dialog" and read what its spinners offer. setClock pins the
 * time the pickers see, and resetClock clears it after each test. Every typing, tapping or
 * recreating step is followed by settle before asserting. Picker tests open a screen from the
 * intent the caller queued, type or tap, then hand the picker's result back with returnResult.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import com.eldelio.limopedia.adapter.AirportAutoCompleteAdapter;
import com.eldelio.limopedia.fragments.AddPasswordDialog;
import com.eldelio.limopedia.fragments.DatePickerFragment;
import com.eldelio.limopedia.fragments.DayMonthYearPickerFragment;
import com.eldelio.limopedia.fragments.MinuteHoursPickerFragment;
import com.eldelio.limopedia.fragments.MonthYearPickerFragment;
import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.fragments.TimePickerFragment;
import com.eldelio.limopedia.utils.TimeUtils;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation.ReservationType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The airport picker and the address picker, through the app's own maps.googleapis.com URLs to the Google stand-in.
 */
@RunWith(LimopediaTestRunner.class)
public class PickersTest {
	@Before
	public void setUp() {
		StandIns.up();
	}

	/**
	 * Clock.now is static, so without this a time pinned by setClock would carry into later tests,
	 * including the ones that rely on the real Calendar.getInstance().
	 */
	@After
	public void resetClock() {
		LimopediaTestRunner.Clock.now = null;
	}

	/** Hosts the pickers and dialogs as the app's screens do: it is their listener and context. */
	public static class Host extends FragmentActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener,
			DayMonthYearPickerFragment.MonthYearPickerCallBack, MonthYearPickerFragment.MonthYearPickerCallBack,
			MinuteHoursPickerFragment.HourMinutePickerCallBack, AddPasswordDialog.addPasswordCallBack {
		/**
		 * Static so that the answer survives recreation: after host.recreate() the callback fires
		 * on a new Host instance, and reading the class field works whichever instance answered.
		 */
		static String got;

		public void onTimeSet(TimePicker view, int hour, int minute) { got = hour + ":" + minute; }
		/**
		 * The month is recorded exactly as received, so March 5 answered with a zero-based month
		 * reads "2030-2-5".
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) { got = year + "-" + month + "-" + day; }
		public void onDateSet(int year, int month, int day) { got = year + "-" + month + "-" + day; }
		public void onDateSet(int year, int month) { got = year + "-" + month; }
		public void onTimeSet(int hour, int minute) { got = hour + ":" + minute; }
		public void addPassword(boolean check, String value) { got = value; }
	}

	/**
	 * The function receives the new Host and uses it as both context and listener. The tag
	 * "dialog" is what shown() looks up. settle lets the fragment transaction run and the dialog
	 * be created before the caller inspects it.
	 */
	private static ActivityController<Host> host(Function<Host, DialogFragment> dialog) {
		ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
		dialog.apply(host.get()).show(host.get().getSupportFragmentManager(), "dialog");
		settle();
		return host;
	}

	private static AlertDialog shown(ActivityController<Host> host) {
		// Looks the fragment up by tag each time so that, after recreate, it finds the restored
		// fragment in the new activity. Each fragment passed to host must produce an AlertDialog,
		// or this cast throws ClassCastException.
		return (AlertDialog) ((DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	/**
	 * Reads every entry of the spinner's adapter by position, not just the selected one, so a test
	 * can assert the whole range offered, for example only "23" as the hour at 22:30.
	 */
	private static List<Object> items(AlertDialog dialog, int spinner) {
		Spinner s = dialog.findViewById(spinner);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < s.getCount(); i++)
			items.add(s.getItemAtPosition(i));
		return items;
	}

	/**
	 * month uses Calendar's zero-based constants. Seconds are forced to 0 while milliseconds keep
	 * whatever getInstance returned.
	 */
	private static void setClock(int year, int month, int day, int hour, int minute) {
		Calendar now = Calendar.getInstance();
		now.set(year, month, day, hour, minute, 0);
		LimopediaTestRunner.Clock.now = now;
	}

	/**
	 * Shows the dialog, recreates the activity as on a configuration change, and checks that the
	 * restored dialog is showing again. It then presses OK and returns what the new Host recorded,
	 * or null if no callback fired.
	 */
	private static String okAfterRecreation(Function<Host, DialogFragment> dialog) {
		ActivityController<Host> host = host(dialog);
		host.recreate();
		settle();
		AlertDialog d = shown(host);
		assertTrue(d.isShowing());
		// Cleared first so a value left by an earlier dialog cannot pass as this one's answer.
		Host.got = null;
		// When the dialog has the password field, the field and its confirmation get the same text
		// so that the two agree before OK is pressed.
		if (d.findViewById(R.id.add_a_password_et) != null) {
			((EditText) d.findViewById(R.id.add_a_password_et)).setText("palm-tree-9");
			((EditText) d.findViewById(R.id.add_a_password_confirm_et)).setText("palm-tree-9");
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return Host.got;
	}

	@Test
	public void pickersAndDialogsShownThroughARecreationStillAnswerTheirScreen() {
		// Clock pinned at 2030-03-05 10:00, so the day picker answers that date with a zero-based
		// month, "2030-2-5".
		setClock(2030, Calendar.MARCH, 5, 10, 0);
		assertEquals("2030-2-5", okAfterRecreation(h -> new DayMonthYearPickerFragment(h, h)));
		assertEquals("12:0", okAfterRecreation(h -> new MinuteHoursPickerFragment(h, h, true)));
		Calendar day = Calendar.getInstance();
		// The expected year and zero-based month are read from Calendar.getInstance() at test
		// time.
		assertEquals(day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH), okAfterRecreation(h -> new MonthYearPickerFragment(h, h)));
		assertEquals("palm-tree-9", okAfterRecreation(h -> AddPasswordDialog.newInstance("Add a Password", h, h)));
		// Ten days ahead. TimePickerFragment is given a one-based month, hence the + 1. For these
		// last two pickers only a non-null answer is asserted.
		day.add(Calendar.DAY_OF_MONTH, 10);
		assertNotNull(okAfterRecreation(h -> new DatePickerFragment(h)));
		assertNotNull(okAfterRecreation(h -> new TimePickerFragment(h, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))));

		ActivityController<Host> host = host(SuccessDialog::newInstance);
		host.recreate();
		settle();
		AlertDialog success = shown(host);
		assertTrue(success.isShowing());
		// One press of back (down, then up) goes home once
		success.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		success.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// getNextStartedActivity removes the intent it returns, so the null that follows shows
		// that the down and up pair recorded exactly one start.
		assertEquals(QuickReservation.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(host.get()).getNextStartedActivity());
	}

	@Test
	public void dayPickerOffersEveryMonthOnceAndTheLeapDay() {
		// On 2030-01-31 the month spinner lists all twelve names, each once, while the day spinner
		// offers only "31".
		setClock(2030, Calendar.JANUARY, 31, 10, 0);
		AlertDialog d = shown(host(h -> new DayMonthYearPickerFragment(h, h)));
		assertEquals(Arrays.asList("January", "February", "March", "April", "May", "June", "July", "August", "September",
				"October", "November", "December"), items(d, R.id.spinner1));
		assertEquals(Arrays.asList("31"), items(d, R.id.spinner0));

		// 2028 is divisible by 4 and not by 100, so February 29 exists. OK answers "2028-1-29"
		// because February is month 1 when counted from zero.
		setClock(2028, Calendar.FEBRUARY, 29, 10, 0);
		d = shown(host(h -> new DayMonthYearPickerFragment(h, h)));
		assertEquals(Arrays.asList("29"), items(d, R.id.spinner0));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2028-1-29", Host.got);
	}

	@Test
	public void timePickerForTodayLateInTheEveningOffersNoPastHour() {
		// At 22:30 the hour spinner keeps only 23 and the minute spinner starts at 30. The same
		// hours must come back after recreate.
		setClock(2030, Calendar.MARCH, 5, 22, 30);
		ActivityController<Host> host = host(h -> new MinuteHoursPickerFragment(h, h, true));
		assertEquals(Arrays.asList("23"), items(shown(host), R.id.spinner1));
		assertEquals("30", items(shown(host), R.id.spinner2).get(0));
		host.recreate();
		settle();
		assertEquals(Arrays.asList("23"), items(shown(host), R.id.spinner1));
	}

	@Test
	public void timeFromNowAndUnparsedDates() {
		// 30 hours ahead reads "1 day". Adding two more days makes 78 hours, which reads "3 days".
		// Text that fits none of the formats yields null from both the parser and the converter.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 30);
		assertEquals("1 day", TimeUtils.getTimeFromNow(later));
		later.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals("3 days", TimeUtils.getTimeFromNow(later));
		assertNull(TimeUtils.getCalendarFromFormat("next Tuesday", TimeUtils.DATE_TIME_ZONE_FORMAT));
		assertNull(TimeUtils.changeDateFormat("next Tuesday", TimeUtils.DATE_FORMAT, TimeUtils.TIME_FORMAT));
		assertEquals("14:05", TimeUtils.changeDateFormat("Mar 05, 2030T14:05", TimeUtils.IN_DATE_TIME_FORMAT, TimeUtils.TIME_FORMAT));
	}

	// Lets the list filters' own thread finish, then runs what it and the AsyncTasks posted.
	private static void settle() {
		// Idles every looper, background ones included, so work they post reaches the main looper
		// before StandIns.idle(0) runs.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		StandIns.idle(0);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Takes the activity through create, start and resume, and makes it visible, before
		// returning the instance.
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	private static Intent type(ReservationType type) {
		// The screen receives the enum's ordinal, so reordering ReservationType's constants
		// changes which type it reads.
		return new Intent().putExtra("reservation_type", type.ordinal());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> shown(PickAirport pick) {
		// Collects each item's toString in list order, so filtering and order can be compared with
		// a plain list.
		ListView list = pick.findViewById(R.id.pick_airport_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getItemAtPosition(i).toString());
		return names;
	}

	private static void typeIn(PickAirport pick, String query) {
		((EditText) pick.findViewById(R.id.pick_airport_search_et)).setText(query);
		settle();
	}

	private static PickAirport pickAirport(Intent intent, String query, String name) {
		PickAirport pick = open(PickAirport.class, intent);
		typeIn(pick, query);
		return tap(pick, name);
	}

	private static PickAirport tap(PickAirport pick, String name) {
		// The name must be among the shown items. Otherwise indexOf gives -1 and that position is
		// clicked.
		int position = shown(pick).indexOf(name);
		((ListView) pick.findViewById(R.id.pick_airport_list)).performItemClick(null, position, position);
		settle();
		return pick;
	}

	// Searches with the keyboard's search key (Robolectric's activity reports the focus it is given).
	private static NewAddressLocation search(Intent intent, String query) {
		NewAddressLocation pick = open(NewAddressLocation.class, intent);
		AutoCompleteTextView field = pick.findViewById(R.id.search_bar_auto_complete_tv);
		field.setText(query);
		shadowOf(pick).setCurrentFocus(field);
		// Sends the keyboard's search action, as pressing its search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		return pick;
	}

	/**
	 * Depth-first search that returns the first TextView, in child order, whose text equals the
	 * label exactly, or null. Buttons are TextViews, so labelled buttons and markers match too.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void tapOnMap(NewAddressLocation pick, String label) {
		// The label must be present under the map fragment's view, or find returns null and this
		// throws NullPointerException.
		find(pick.mapFragment.getView(), label).performClick();
		settle();
	}

	private static View use(NewAddressLocation pick) {
		// The "use" action lives in the action bar's custom view, not in the activity's content.
		return pick.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_pick_up_location_info_use);
	}

	private static void returnResult(Activity caller, Activity picker) {
		// The picker must already be finishing. The caller's queued for-result intent is consumed
		// and paired with the picker's code and data, so the caller gets them as Android would
		// deliver them.
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickedAirportReturnsWithItsPlaceToTheCallersButton() {
		FromToAirport from = open(FromToAirport.class, type(ReservationType.FROM_AIRPORT));
		from.pickFrom(null);
		// peek rather than get, so the intent stays queued for returnResult to consume later.
		PickAirport pick = open(PickAirport.class, shadowOf(from).peekNextStartedActivityForResult().intent);
		typeIn(pick, "Miami");
		assertEquals(Arrays.asList("Miami International Airport", "Miami-Opa locka Executive Airport", "Miami Executive Airport"), shown(pick));
		tap(pick, "Miami International Airport");
		// pickFrom answers under "airport_from" and pickTo under "airport_to".
		Airport airport = (Airport) shadowOf(pick).getResultIntent().getSerializableExtra("airport_from");
		assertEquals("Miami, Florida, United States", airport.getCity() + ", " + airport.getState() + ", " + airport.getCountry());
		assertEquals("US", airport.getCountryShort());
		returnResult(from, pick);
		assertEquals("Miami International Airport", text(from, R.id.to_airport_from_button));

		FromToAirport to = open(FromToAirport.class, type(ReservationType.TO_AIRPORT));
		to.pickTo(null);
		pick = pickAirport(shadowOf(to).peekNextStartedActivityForResult().intent, "Tampa", "Tampa International Airport");
		assertEquals("Tampa", ((Airport) shadowOf(pick).getResultIntent().getSerializableExtra("airport_to")).getCity());
		returnResult(to, pick);
		assertEquals("Tampa International Airport", text(to, R.id.to_airport_to_button));
	}

	@Test
	public void airportListFiltersFoundAirportsAndShowsItsEmptyViewWhenNothingMatches() {
		PickAirport pick = open(PickAirport.class, type(ReservationType.FROM_AIRPORT).putExtra("request_type", 3));
		// The wider query runs first so the narrower one filters what was already found.
		// cancelSearch then restores both Orlando airports.
		typeIn(pick, "Orlando");
		typeIn(pick, "Orlando Ex");
		assertEquals(Arrays.asList("Orlando Executive Airport"), shown(pick));
		pick.cancelSearch(null);
		settle();
		assertEquals(Arrays.asList("Orlando International Airport", "Orlando Executive Airport"), shown(pick));
		// With no match the list is empty and its empty view is made visible.
		typeIn(pick, "Gotham");
		assertEquals(0, shown(pick).size());
		assertEquals(View.VISIBLE, pick.findViewById(R.id.airports_empty).getVisibility());
	}

	@Test
	public void accentedAirportKeepsItsNamesAndCountryCode() {
		// An unaccented prefix finds the accented airport. Name, city, state and country keep
		// their accents, and the country code is MX.
		PickAirport pick = pickAirport(type(ReservationType.FROM_AIRPORT).putExtra("request_type", 3), "Canc", "Aeropuerto Internacional de Cancún");
		Airport airport = (Airport) shadowOf(pick).getResultIntent().getSerializableExtra("airport_from");
		assertEquals("Aeropuerto Internacional de Cancún", airport.getName());
		assertEquals("Cancún, Quintana Roo, México, MX", airport.getCity() + ", " + airport.getState() + ", " + airport.getCountry() + ", " + airport.getCountryShort());
	}

	@Test
	public void leavingWhileThePickedAirportIsLookedUpReturnsNothing() {
		// The controller is kept so the screen can be destroyed right after the tap, while the
		// picked airport is still being looked up.
		ActivityController<PickAirport> screen = Robolectric.buildActivity(PickAirport.class,
				type(ReservationType.FROM_AIRPORT).putExtra("request_type", 3)).setup().visible();
		PickAirport pick = screen.get();
		typeIn(pick, "Tampa");
		((ListView) pick.findViewById(R.id.pick_airport_list)).performItemClick(null, 0, 0);
		screen.pause().stop().destroy();
		settle();
		// Neither a result nor a still-showing dialog is left behind.
		assertNull(shadowOf(pick).getResultIntent());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void airportSuggestionsArriveWholeOnTheMainThreadAndHideTheLoading() {
		PickAirport pick = open(PickAirport.class, type(ReservationType.FROM_AIRPORT));
		// Built directly so its filter can be driven without the screen's search field. pick
		// serves as its context.
		AirportAutoCompleteAdapter suggestions = new AirportAutoCompleteAdapter(pick, R.layout.pick_airport_item_view);
		suggestions.getFilter().filter("Canc");
		settle();
		String cancun = "Aeropuerto Internacional de Cancún, Carretera Cancún-Chetumal Km 22, 77565 Cancún, Q.R., México";
		assertEquals(1, suggestions.getCount());
		assertEquals(cancun, suggestions.getItem(0));
		// Once results are published, the screen's action bar progress bar is hidden.
		assertEquals(View.GONE, pick.actionBarPB.getVisibility());

		// The filtering half (run on the filter's worker thread) leaves the shown list to publishResults.
		ReflectionHelpers.callInstanceMethod(suggestions.getFilter(), "performFiltering", ClassParameter.from(CharSequence.class, "Tampa"));
		// performFiltering alone leaves the shown item unchanged.
		assertEquals(cancun, suggestions.getItem(0));
		suggestions.getFilter().filter("Tampa");
		settle();
		assertEquals("Tampa International Airport, 4100 George J Bean Pkwy, Tampa, FL 33607, USA", suggestions.getItem(0));

		// A search that fails (no answer or no JSON) suggests nothing.
		AirportAutoCompleteAdapter failing = new AirportAutoCompleteAdapter(pick, R.layout.pick_airport_item_view) {
			@Override
			public ArrayList<String> autocomplete(String input) {
				// null stands for a failed lookup, and the adapter must then show zero items.
				return null;
			}
		};
		failing.getFilter().filter("Miami");
		settle();
		assertEquals(0, failing.getCount());
	}

	@Test
	public void guestPicksASearchedAddressWithUseOrASecondTapOnItsMarker() {
		// A TO_AIRPORT reservation picks its start point as an address, so pickFrom opens
		// NewAddressLocation.
		FromToAirport to = open(FromToAirport.class, type(ReservationType.TO_AIRPORT));
		to.pickFrom(null);
		NewAddressLocation pick = search(shadowOf(to).peekNextStartedActivityForResult().intent, "Brickell");
		AutoCompleteTextView field = pick.findViewById(R.id.search_bar_auto_complete_tv);
		// Typing a shorter prefix fills the field's dropdown with two suggestions, in this order.
		field.setText("Bric");
		settle();
		assertEquals(Arrays.asList("Brickell City Centre, 701 S Miami Ave, Miami, FL 33131, USA", "1000 Brickell Ave, Miami, FL 33131, USA"),
				Arrays.asList(field.getAdapter().getItem(0), field.getAdapter().getItem(1)));
		// A map marker's label is the address followed by ", city, state, country code".
		assertNotNull(find(pick.mapFragment.getView(), "1000 Brickell Ave, Miami, FL 33131, USA, Miami, FL US"));
		use(pick).performClick();
		assertEquals("Miami", ((Location) shadowOf(pick).getResultIntent().getSerializableExtra("location_from")).getCity());
		returnResult(to, pick);
		// The caller's button shows only the address, without the appended city, state and country
		// code.
		assertEquals("1000 Brickell Ave, Miami, FL 33131, USA", text(to, R.id.to_airport_from_button));

		FromToAirport from = open(FromToAirport.class, type(ReservationType.FROM_AIRPORT));
		from.pickTo(null);
		pick = search(shadowOf(from).peekNextStartedActivityForResult().intent, "Wynwood");
		// Tapping the marker itself, with no "use", also returns the location, here under
		// "location_to".
		tapOnMap(pick, "2520 NW 2nd Ave, Miami, FL 33127, USA, Miami, FL US");
		assertNotNull(shadowOf(pick).getResultIntent().getSerializableExtra("location_to"));
		returnResult(from, pick);
		assertEquals("2520 NW 2nd Ave, Miami, FL 33127, USA", text(from, R.id.to_airport_to_button));
	}

	@Test
	public void myLocationResolvesTheLastFixOrSaysNoAddressIsNear() {
		NewAddressLocation pick = open(NewAddressLocation.class, type(ReservationType.TO_AIRPORT).putExtra("request_type", 5));
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		// A last fix at 30.4, -86.9 only produces the toast "The location is not supported".
		fix.setLatitude(30.4);
		fix.setLongitude(-86.9);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		tapOnMap(pick, "My location");
		assertEquals("The location is not supported", ShadowToast.getTextOfLatestToast());

		// A fix at 28.5392, -81.3839 moves the map there at zoom 16 and shows a marker with the
		// address resolved for it.
		fix.setLatitude(28.5392);
		fix.setLongitude(-81.3839);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		tapOnMap(pick, "My location");
		assertNotNull(find(pick.mapFragment.getView(), "Map: 28.5392, -81.3839 (zoom 16.0)"));
		assertNotNull(find(pick.mapFragment.getView(), "400 W Church St, Orlando, FL 32801, USA, Orlando, FL US"));
	}

	// (the "use" action's way there is in SavedAddressesTest)
	@Test
	public void signedInUsersSecondTapOnTheMarkerOpensCreateNewAddressWithTheResolvedAddress() {
		StandIns.signIn();
		NewAddressLocation pick = search(type(ReservationType.TO_AIRPORT).putExtra("request_type", 5), "Lincoln Rd");
		tapOnMap(pick, "1111 Lincoln Rd, Miami Beach, FL 33139, USA, Miami Beach, FL US");
		CreateNewAddress create = open(CreateNewAddress.class, shadowOf(pick).getNextStartedActivityForResult().intent);
		assertEquals("1111 Lincoln Rd, Miami Beach, FL 33139, USA", text(create, R.id.pick_up_address_line_1));
		assertEquals("Miami Beach", text(create, R.id.pick_up_address_city));
	}

	@Test
	public void privateJetPickersMoveOnWithThePickedPlace() {
		QuickReservation home = open(QuickReservation.class, new Intent());
		home.privateJet(null);
		home.privateJet.findViewById(R.id.from_private_jet_button).performClick();
		// In the "from" direction the airport is picked first and then the address, and only the
		// second pick starts PickUpInfo.
		PickAirport airport = pickAirport(shadowOf(home).getNextStartedActivity(), "Opa", "Miami-Opa locka Executive Airport");
		NewAddressLocation address = search(shadowOf(airport).getNextStartedActivity(), "Fontainebleau");
		use(address).performClick();
		Intent next = shadowOf(address).getNextStartedActivity();
		assertEquals(PickUpInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("Miami-Opa locka Executive Airport", next.getSerializableExtra("airport_from").toString());
		assertEquals("4441 Collins Ave, Miami Beach, FL 33140, USA", next.getSerializableExtra("location_to").toString());

		home.privateJet(null);
		home.privateJet.findViewById(R.id.to_private_jet_button).performClick();
		// The reverse order applies in the "to" direction: address first, then airport. The extras
		// swap to location_from and airport_to.
		address = search(shadowOf(home).getNextStartedActivity(), "Ocean Dr");
		tapOnMap(address, "1200 Ocean Dr, Miami Beach, FL 33139, USA, Miami Beach, FL US");
		airport = pickAirport(shadowOf(address).getNextStartedActivity(), "Lauderdale", "Fort Lauderdale Executive Airport");
		next = shadowOf(airport).getNextStartedActivity();
		assertEquals(PickUpInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("1200 Ocean Dr, Miami Beach, FL 33139, USA", next.getSerializableExtra("location_from").toString());
		assertEquals("Fort Lauderdale Executive Airport", next.getSerializableExtra("airport_to").toString());
	}
}
