/*
 * Drives complete round-trip bookings through the app's real screens under Robolectric and checks
 * both what the overview screen shows and the reservation bodies posted to CompanyApi. Helpers
 * chain the screens: start opens home's round-trip dialog, leg fills one route plus its date and
 * time, overview picks a car and fills guest details, and confirm posts and returns the bookings.
 * Each screen is built from the intent the previous one started, read with after. Picker and
 * editor screens are answered through answer or picked rather than run in turn. Edit tests change
 * a built overview and confirm again, so bookings are always read cumulatively from
 * CompanyApi.requests().
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LimopediaTestRunner.class)
public class RoundTripTest {
	/**
	 * Next calendar year, so every date the helpers set lies in the future; tests pass YEAR - 2
	 * where the server must refuse a pickup time in the past.
	 */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
	/**
	 * Parallel to GUEST: overview types GUEST[i] into GUEST_FIELDS[i], so both arrays must keep
	 * the same order and length.
	 */
	static final int[] GUEST_FIELDS = {R.id.passengers_info_first_name_et, R.id.passengers_info_last_name_et,
			R.id.passengers_info_email_et, R.id.passengers_info_phone_et, R.id.passengers_info_address_et,
			R.id.passengers_info_city_et, R.id.passengers_info_country_et, R.id.passengers_info_zip_code_et};
	/**
	 * Guest details for a trip booked without signing in; its email is what the guest-password
	 * test expects in personal_info_email.
	 */
	static final String[] GUEST = {"Sam", "Reyes", "sam@example.com", "3055550188", "1000 Brickell Ave", "Miami",
			"United States", "33131"};
	/**
	 * Unnamed addresses used as leg ends; the overview tests expect their first address line where
	 * a name would be shown.
	 */
	static final Location BRICKELL = address("1000 Brickell Ave", "Miami", "33131", 25.7644, -80.1918);
	static final Location OCEAN = address("1200 Ocean Dr", "Miami Beach", "33139", 25.782, -80.1306);

	@Before
	public void setUp() {
		// JUnit runs this before each test, so every test begins from the state StandIns.up()
		// establishes.
		StandIns.up();
	}

	/** An airport as PickAirport reads a Places result (the parts its geocoding adds are not read for round trips). */
	private static Airport airport(String name, String address, double lat, double lng) throws JSONException {
		// Only name, formatted_address and the nested geometry.location lat and lng are set; the
		// resulting Airport's name and address are what the overview and posted bodies are
		// compared against.
		JSONObject place = new JSONObject().put("name", name).put("formatted_address", address)
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng)));
		// A one-element array, so element 0 is the airport built from place.
		return Airport.getListOfAirports(new JSONArray().put(place), false).get(0);
	}

	private static Airport mia() throws JSONException {
		return airport("Miami International Airport", "2100 NW 42nd Ave, Miami, FL 33142, USA", 25.7959, -80.287);
	}

	/** A guest's address as NewAddressLocation hands back a confirmed marker (no name). */
	private static Location address(String line1, String city, String zip, double lat, double lng) {
		// Starts from an empty Location and leaves the name unset; every address built here shares
		// the same state and country.
		Location location = new Location();
		location.setAddressLine1(line1);
		location.setCity(city);
		location.setState("Florida");
		location.setCountry("United States");
		location.setZipCode(zip);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	/** Home's round-trip dialog and one of its options: returns what starts the outbound leg. */
	private static Intent start(int option) {
		// setup() takes home through create, start and resume before roundTrip is called.
		QuickReservation home = Robolectric.buildActivity(QuickReservation.class).setup().get();
		home.roundTrip(null);
		// Clicking the chosen option in the latest dialog is what starts the outbound
		// FromToAirport screen returned below.
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** FromToAirport with both ends picked, then PickUpInfo with the date and time its dialogs set. */
	private PickUpInfo leg(Intent in, Serializable from, Serializable to, int day, int hour) {
		// Each end is answered right after its picker is started, so picked pairs with the request
		// just made.
		FromToAirport route = Robolectric.buildActivity(FromToAirport.class, in).setup().get();
		route.pickFrom(null);
		picked(route, "from", from);
		route.pickTo(null);
		picked(route, "to", to);
		route.next(null);
		// The intent PickUpInfo was started with becomes the input of the new screen.
		PickUpInfo info = Robolectric.buildActivity(PickUpInfo.class, shadowOf(route).getNextStartedActivity()).setup().get();
		// Calendar months are zero-based, so 11 is the twelfth month; the posted
		// reservation_time(2i) shows it as 12.
		info.onDateSet(null, YEAR, 11, day);
		// Minutes are fixed at 30; for example hour 14 shows as 2:30 PM and hour 9 as 9:30 AM on
		// the overview.
		info.onTimeSet(null, hour, 30);
		return info;
	}

	/** Hands the caller the result of the screen it just started for one, made from that screen's intent. */
	private static void answer(Activity caller, Function<Intent, Intent> screen) {
		// Takes the next activity started for a result, so calls must follow the order in which
		// the caller started its screens.
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		// The function may build and run a whole screen from the request and return its result, as
		// the edit tests do; the reply is always delivered with RESULT_OK.
		shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, screen.apply(asked));
	}

	/** The pickers answer with all the extras they got plus the place. */
	private static void picked(Activity caller, String end, Serializable place) {
		// The key depends on place type and end: an Airport for "from" gives airport_from, a
		// Location for "to" gives location_to.
		String key = (place instanceof Airport ? "airport_" : "location_") + end;
		// The reply carries every extra of the request as well as the place.
		answer(caller, asked -> new Intent().putExtras(asked).putExtra(key, place));
	}

	/** SelectCar shows the plain list (round trips are priced without coordinates); "Choose" on a row. */
	private static Intent choose(Intent in, int row) {
		// visible() attaches the screen to a window so the list lays out its rows and getChildAt
		// can reach them.
		SelectCar select = Robolectric.buildActivity(SelectCar.class, in).setup().visible().get();
		// The tests rely on row 0 being Sedan, row 1 SUV and row 2 Stretch Limousine, posted as
		// vehicle_id 1, 2 and 3.
		StandIns.idle(0);
		((ListView) select.findViewById(R.id.vehicles_list)).getChildAt(row).findViewById(R.id.select_car_item_price).performClick();
		// Returns the next screen's intent during booking, or SelectCar's result when it was
		// opened to change a leg's car.
		return after(select);
	}

	/** SelectCar, then PassengersInfo (guest fields typed when given): returns the overview. */
	private static RoundTripOverview overview(Intent in, int row, String... guest) {
		PassengersInfo info = Robolectric.buildActivity(PassengersInfo.class, choose(in, row)).setup().get();
		// Types only as many fields as values given: none for a signed-in user, all eight for a
		// guest; more than eight would overrun GUEST_FIELDS.
		for (int i = 0; i < guest.length; i++)
			type(info.findViewById(GUEST_FIELDS[i]), guest[i]);
		info.next(null);
		// The screen PassengersInfo starts next becomes the overview under test.
		return Robolectric.buildActivity(RoundTripOverview.class, after(info)).setup().get();
	}

	/** A guest's trip: MIA to Brickell on 20 Dec (of outYear) at 14:30, 2 passengers, 2 bags, a flight;
	 * back from Ocean Dr to MIA on 27 Dec at 9:30, 1 passenger; SUV. */
	private RoundTripOverview fromAirportTrip(int outYear) throws JSONException {
		PickUpInfo out = leg(start(R.id.round_trip_from_airport_button), mia(), BRICKELL, 20, 14);
		// Overrides the year leg just set while keeping the twelfth month and day 20; passing YEAR
		// - 2 puts the outbound leg in the past.
		out.onDateSet(null, outYear, 11, 20);
		type(out.findViewById(R.id.pick_up_info_airline), "American Airlines");
		type(out.findViewById(R.id.pick_up_info_flight_number), "AA 1402");
		// Counts start at one passenger and no bags, so one increase gives 2 passengers and two
		// give 2 bags, as the overview and posted body expect.
		out.increasePassengersCount(null);
		out.increaseBagsCount(null);
		out.increaseBagsCount(null);
		out.next(null);
		// The return leg keeps the defaults, so it posts 1 passenger and 0 bags.
		PickUpInfo back = leg(after(out), OCEAN, mia(), 27, 9);
		back.next(null);
		// Row 1 is SUV, so both legs show SUV and post vehicle_id 2.
		return overview(after(back), 1, GUEST);
	}

	/** What the screen started next or, when it finished (an edit), its result. */
	private static Intent after(Activity screen) {
		// isFinishing tells an edit from a forward step: a screen opened to edit finishes with a
		// result instead of starting the next screen.
		return screen.isFinishing() ? shadowOf(screen).getResultIntent() : shadowOf(screen).getNextStartedActivity();
	}

	private static void type(View field, String text) {
		((TextView) field).setText(text);
	}

	private static void assertShown(Activity screen, Object... idsAndTexts) {
		// Arguments alternate view id then expected text; the failure message uses the id's
		// resource name so it names the view that differs.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			int id = (Integer) idsAndTexts[i];
			assertEquals(screen.getResources().getResourceEntryName(id), idsAndTexts[i + 1],
					((TextView) screen.findViewById(id)).getText().toString());
		}
	}

	private static void assertSent(JSONObject body, String... keysAndValues) {
		// String.valueOf(opt) compares every value as text, so a missing key compares as "null"
		// and numbers must be given as strings such as "2".
		for (int i = 0; i < keysAndValues.length; i += 2)
			assertEquals(keysAndValues[i], keysAndValues[i + 1], String.valueOf(body.opt(keysAndValues[i])));
	}

	/** The bodies of the bookings the app has sent, in order. */
	private static List<JSONObject> bookings() throws JSONException {
		List<JSONObject> sent = new ArrayList<>();
		// Keeps requests beginning with the 19-character prefix "POST /reservations " and parses
		// what follows that prefix as the JSON body.
		for (String request : CompanyApi.requests())
			if (request.startsWith("POST /reservations "))
				sent.add(new JSONObject(request.substring(19)).getJSONObject("reservation"));
		// The list covers every booking since the test began, not just those of the latest
		// confirm.
		return sent;
	}

	private static List<JSONObject> confirm(RoundTripOverview overview) throws JSONException {
		// Returns every booking posted so far, so a second confirm on the same overview must be
		// counted together with the earlier ones.
		overview.confirmReservation(null);
		StandIns.idle(0);
		return bookings();
	}

	private static Object dialog(RoundTripOverview overview) {
		// The overview shows its success, error and password dialogs as the fragment tagged
		// "dialog"; the result is null when none is shown.
		return overview.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void roundTripFromAirportBooksOutboundThenReturn() throws Exception {
		// Outbound from the airport to an unnamed address, return back to the airport, both in the
		// future.
		RoundTripOverview overview = fromAirportTrip(YEAR);
		assertShown(overview, R.id.overview_pick_up_name, "Miami International Airport",
				R.id.overview_pick_up_address, "2100 NW 42nd Ave, Miami, FL 33142, USA", R.id.overview_drop_off_name, "1000 Brickell Ave",
				R.id.overview_date, "20-12-" + YEAR, R.id.overview_time, "2:30 PM", R.id.overview_passengers_count, "2",
				R.id.overview_bags_count, "2", R.id.overview_airline, "Airline: American Airlines",
				R.id.overview_flight_number, "Flight Number: AA 1402", R.id.overview_return_pick_up_name, "1200 Ocean Dr",
				R.id.overview_return_drop_off_name, "Miami International Airport", R.id.overview_return_date, "27-12-" + YEAR,
				R.id.overview_return_time, "9:30 AM", R.id.overview_return_passengers_count, "1",
				R.id.overview_return_bags_count, "0", R.id.overview_car, "SUV", R.id.overview_return_car, "SUV");
		// The outbound leg starts at an airport, so its flight row is shown.
		assertEquals(View.VISIBLE, overview.findViewById(R.id.overview_flight_number_row).getVisibility());
		List<JSONObject> sent = confirm(overview);
		// One confirm sends both legs, outbound first, each marked round_trip.
		assertEquals(2, sent.size());
		// Time parts go out separately: (2i) month 12 from Calendar month 11, (3i) day, (4i)
		// 24-hour hour, (5i) minute.
		assertSent(sent.get(0), "reservation_type", "from_airport", "round_trip", "true", "airport_name", "Miami International Airport",
				"airline", "American Airlines", "flight_number", "AA 1402", "to_address_line_1", "1000 Brickell Ave",
				"reservation_time(2i)", "12", "reservation_time(3i)", "20", "reservation_time(4i)", "14",
				"reservation_time(5i)", "30", "num_passengers", "2", "num_bags", "2", "vehicle_id", "2");
		assertSent(sent.get(1), "reservation_type", "to_airport", "round_trip", "true", "from_address_line_1", "1200 Ocean Dr",
				"from_city", "Miami Beach", "airport_name", "Miami International Airport", "reservation_time(3i)", "27",
				"reservation_time(4i)", "9", "num_passengers", "1", "num_bags", "0", "vehicle_id", "2");
		assertTrue(dialog(overview) instanceof SuccessDialog);
	}

	@Test
	public void roundTripToAirportCarriesTheFlightOnTheReturnLeg() throws Exception {
		Airport fll = airport("Fort Lauderdale-Hollywood International Airport", "100 Terminal Dr, Fort Lauderdale, FL 33315, USA",
				26.0742, -80.1506);
		// Outbound from an unnamed address to another airport at 6:30 on day 3.
		PickUpInfo out = leg(start(R.id.round_trip_to_airport_button), BRICKELL, fll, 3, 6);
		// The first next starts the return leg's route screen.
		out.next(null);
		// back from the return leg's route, the outbound leg's button still leads there
		assertEquals(FromToAirport.class.getName(), after(out).getComponent().getClassName());
		// A second next starts it again; this second intent is the one that feeds the return leg.
		out.next(null);
		PickUpInfo back = leg(after(out), fll, OCEAN, 10, 21);
		// The return leg leaves the airport, so it is the leg that carries airline and flight
		// number.
		type(back.findViewById(R.id.pick_up_info_airline), "JetBlue");
		type(back.findViewById(R.id.pick_up_info_flight_number), "B6 88");
		// One increase over the default gives 2 return passengers.
		back.increasePassengersCount(null);
		back.next(null);
		// Row 0 is Sedan, posted as vehicle_id 1 on both legs.
		RoundTripOverview overview = overview(after(back), 0, GUEST);
		assertShown(overview, R.id.overview_pick_up_name, "1000 Brickell Ave", R.id.overview_drop_off_name, fll.getName(),
				R.id.overview_date, "3-12-" + YEAR,
				R.id.overview_time, "6:30 AM", R.id.overview_return_pick_up_name, fll.getName(),
				R.id.overview_return_drop_off_name, "1200 Ocean Dr", R.id.overview_return_date, "10-12-" + YEAR,
				R.id.overview_return_time, "9:30 PM", R.id.overview_return_passengers_count, "2",
				R.id.overview_return_airline, "Airline: JetBlue", R.id.overview_return_flight_number, "Flight Number: B6 88",
				R.id.overview_car, "Sedan");
		// The outbound leg only arrives at an airport, so its airline row is hidden.
		assertEquals(View.GONE, overview.findViewById(R.id.overview_airline_row).getVisibility());
		// Each edit test taps the action bar's edit button before calling a change method.
		overview.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit).performClick();
		overview.changeSourceReturn(null);
		// The new return start is an Airport, so it arrives as airport_from.
		picked(overview, "from", mia());
		// The negative button keeps the car already chosen for the return leg.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertShown(overview, R.id.overview_return_pick_up_name, "Miami International Airport",
				R.id.overview_return_pick_up_address, "2100 NW 42nd Ave, Miami, FL 33142, USA");
		List<JSONObject> sent = confirm(overview);
		assertSent(sent.get(0), "reservation_type", "to_airport", "round_trip", "true", "from_address_line_1", "1000 Brickell Ave",
				"airport_name", fll.getName(), "reservation_time(3i)", "3", "reservation_time(4i)", "6",
				"num_passengers", "1", "vehicle_id", "1");
		// The flight typed on the return screen goes out with the return booking, whose start is
		// now the replacement airport.
		assertSent(sent.get(1), "reservation_type", "from_airport", "round_trip", "true", "airport_name", "Miami International Airport",
				"airline", "JetBlue", "flight_number", "B6 88", "to_address_line_1", "1200 Ocean Dr",
				"reservation_time(3i)", "10", "reservation_time(4i)", "21", "num_passengers", "2", "vehicle_id", "1");
		assertTrue(dialog(overview) instanceof SuccessDialog);
	}

	@Test
	public void roundTripPointToPointForASignedInUserSetsTheRatingAlarm() throws Exception {
		// Signing in first lets home fetch the saved addresses that the legs then use as ends.
		StandIns.signIn();
		Intent first = start(R.id.round_trip_point_to_point_button);
		// the user's saved addresses (fetched by home) as ExistingAddresses lists them: Home, Office
		List<Location> saved = Location.getSavedLocations(RuntimeEnvironment.getApplication());
		// The posted bodies are expected to carry the Home address's establishment as from_name or
		// to_name and its first line for the other leg's address.
		Location home = saved.get(0), office = saved.get(1);
		// Same day for both legs: out at 8:30, back at 19:30.
		PickUpInfo out = leg(first, home, office, 5, 8);
		type(out.findViewById(R.id.pick_up_info_special_instructions_et), "Ring the doorman");
		out.next(null);
		PickUpInfo back = leg(after(out), office, home, 5, 19);
		type(back.findViewById(R.id.pick_up_info_special_instructions_et), "Wait at the north entrance");
		back.next(null);
		// No guest values are typed for the signed-in user, whose own email is expected in the
		// body; row 2 is Stretch Limousine, vehicle_id 3.
		RoundTripOverview overview = overview(after(back), 2);
		assertShown(overview, R.id.overview_pick_up_name, "Home", R.id.overview_pick_up_address, "350 5th Ave",
				R.id.overview_drop_off_name, "Office",
				R.id.overview_return_pick_up_name, "Office", R.id.overview_return_drop_off_name, "Home",
				R.id.overview_time, "8:30 AM", R.id.overview_return_time, "7:30 PM", R.id.overview_car, "Stretch Limousine");
		List<JSONObject> sent = confirm(overview);
		assertSent(sent.get(0), "reservation_type", "point_to_point", "round_trip", "true", "from_name", "Empire State Building",
				"to_address_line_1", "285 Fulton St", "special_instructions", "Ring the doorman", "reservation_time(4i)", "8",
				"personal_info_email", StandIns.USER_EMAIL, "vehicle_id", "3");
		assertSent(sent.get(1), "reservation_type", "point_to_point", "from_address_line_1", "285 Fulton St",
				"to_name", "Empire State Building", "special_instructions", "Wait at the north entrance", "reservation_time(4i)", "19");
		assertTrue(dialog(overview) instanceof SuccessDialog);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) overview.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		Calendar returnPickup = Calendar.getInstance();
		// Return pickup at 19:30 on day 5 of Calendar month 11 of YEAR; set leaves milliseconds as
		// they were, so the next line clears them.
		returnPickup.set(YEAR, 11, 5, 19, 30, 0);
		returnPickup.set(Calendar.MILLISECOND, 0);
		// The alarm must fire a day after the return pickup, up to a minute late: triggerAtTime
		// minus pickup minus 86,400,000 ms must fall in [0, 60,000).
		long sinceADayAfter = alarm.triggerAtTime - returnPickup.getTimeInMillis() - 24 * 60 * 60 * 1000L;
		assertTrue("" + sinceADayAfter, sinceADayAfter >= 0 && sinceADayAfter < 60 * 1000);
		// The alarm's PendingIntent must target RateReceiver.
		assertEquals(RateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// each booking's alarm is its own: the reservation's id is its request code
		Reservation rated = (Reservation) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("reservation");
		assertEquals(rated.getId(), shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void refusedOutboundShowsTheErrorsAndBooksNoReturn() throws Exception {
		// YEAR - 2 puts only the outbound pickup in the past; the return stays in YEAR.
		RoundTripOverview overview = fromAirportTrip(YEAR - 2);
		List<JSONObject> sent = confirm(overview);
		// Only the outbound was posted: its refusal stops the return from being sent.
		assertEquals(1, sent.size());
		assertTrue(dialog(overview) instanceof ErrorDialog);
		// The server's error text is shown as the alert message.
		assertEquals("Reservation time can't be in the past",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void confirmingAgainAfterARefusedReturnBooksTheReturnOnly() throws Exception {
		RoundTripOverview overview = fromAirportTrip(YEAR);
		overview.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit).performClick();
		// A refused past year first, then a valid one; the lambda may use year because each pass
		// of the loop has its own effectively final variable.
		for (int year : new int[] {YEAR - 2, YEAR}) {
			overview.changeCountsReturn(null);
			answer(overview, asked -> {
				PickUpInfo info = Robolectric.buildActivity(PickUpInfo.class, asked).setup().get();
				// Day 27 of month 11 in the pass's year; the outbound leg keeps YEAR.
				info.onDateSet(null, year, 11, 27);
				info.next(null);
				return after(info);
			});
			// Its result is not used; all bookings are checked after the loop.
			confirm(overview);
		}
		List<JSONObject> sent = bookings();
		// Outbound and refused return from the first confirm, then the return alone from the
		// second; the accepted outbound is not sent again.
		assertEquals(3, sent.size());
		assertSent(sent.get(0), "reservation_type", "from_airport", "reservation_time(1i)", "" + YEAR);
		assertSent(sent.get(1), "reservation_type", "to_airport", "reservation_time(1i)", "" + (YEAR - 2));
		assertSent(sent.get(2), "reservation_type", "to_airport", "reservation_time(1i)", "" + YEAR);
		assertTrue(dialog(overview) instanceof SuccessDialog);
	}

	@Test
	public void editingALegChangesThatLegOnly() throws Exception {
		RoundTripOverview overview = fromAirportTrip(YEAR);
		overview.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit).performClick();
		// New date and time plus one more passenger and bag on the return leg, giving 2 passengers
		// and 1 bag.
		overview.changeCountsReturn(null);
		answer(overview, asked -> {
			PickUpInfo info = Robolectric.buildActivity(PickUpInfo.class, asked).setup().get();
			info.onDateSet(null, YEAR, 11, 28);
			info.onTimeSet(null, 18, 45);
			info.increasePassengersCount(null);
			info.increaseBagsCount(null);
			info.next(null);
			return after(info);
		});
		// The new return start is an unnamed address, so it arrives as location_from.
		overview.changeSourceReturn(null);
		picked(overview, "from", address("2500 Ponce de Leon Blvd", "Coral Gables", "33134", 25.7505, -80.2584));
		// a route change offers to reselect the car: YES opens SelectCar for the leg changed, Ignore keeps it
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.idle(0);
		// SelectCar was opened for the return leg; row 0 makes that leg a Sedan, vehicle_id 1.
		answer(overview, asked -> choose(asked, 0));
		overview.changeSource(null);
		picked(overview, "from", airport("Miami Executive Airport", "12800 SW 145th Ave, Miami, FL 33186, USA", 25.6479, -80.4328));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		overview.changeDestination(null);
		picked(overview, "to", address("4441 Collins Ave", "Miami Beach", "33140", 25.8184, -80.1224));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// changeVehicle affects the outbound leg only: row 2 makes it Stretch Limousine,
		// vehicle_id 3, while the return stays Sedan.
		overview.changeVehicle(null);
		answer(overview, asked -> choose(asked, 2));
		assertShown(overview, R.id.overview_drop_off_name, "4441 Collins Ave", R.id.overview_date, "20-12-" + YEAR,
				R.id.overview_passengers_count, "2", R.id.overview_return_pick_up_name, "2500 Ponce de Leon Blvd",
				R.id.overview_return_date, "28-12-" + YEAR, R.id.overview_return_time, "6:45 PM",
				R.id.overview_return_passengers_count, "2", R.id.overview_return_bags_count, "1", R.id.overview_car, "Stretch Limousine",
				R.id.overview_return_car, "Sedan", R.id.overview_pick_up_name, "Miami Executive Airport",
				R.id.overview_pick_up_address, "12800 SW 145th Ave, Miami, FL 33186, USA");
		List<JSONObject> sent = confirm(overview);
		// The outbound keeps its date, time, counts and flight but takes the new ends and car.
		assertSent(sent.get(0), "airport_name", "Miami Executive Airport", "to_address_line_1", "4441 Collins Ave", "vehicle_id", "3", "reservation_time(3i)", "20",
				"reservation_time(4i)", "14", "num_passengers", "2", "num_bags", "2", "airline", "American Airlines");
		assertSent(sent.get(1), "from_address_line_1", "2500 Ponce de Leon Blvd", "from_city", "Coral Gables", "vehicle_id", "1",
				"reservation_time(3i)", "28", "reservation_time(4i)", "18", "reservation_time(5i)", "45", "num_passengers", "2",
				"num_bags", "1");
	}

	@Test
	public void guestPasswordIsAskedFirstAndSentWithTheBooking() throws Exception {
		RoundTripOverview overview = fromAirportTrip(YEAR);
		// The add-password box is shown for a guest.
		CheckBox addPassword = overview.findViewById(R.id.checkBox);
		assertEquals(View.VISIBLE, addPassword.getVisibility());
		addPassword.setChecked(true);
		// With the box checked, confirm posts nothing and opens the password dialog instead.
		assertTrue(confirm(overview).isEmpty());
		// The fragment's dialog is an AlertDialog holding both password fields.
		Dialog asked = ((DialogFragment) dialog(overview)).getDialog();
		type(asked.findViewById(R.id.add_a_password_et), "palm-tree-9");
		type(asked.findViewById(R.id.add_a_password_confirm_et), "palm-tree-9");
		((AlertDialog) asked).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.idle(0);
		// both legs carry it: the first makes the account, the second books under it
		List<JSONObject> sent = bookings();
		assertEquals(2, sent.size());
		for (JSONObject body : sent)
			assertSent(body, "user_password", "palm-tree-9", "personal_info_email", "sam@example.com");
		assertTrue(dialog(overview) instanceof SuccessDialog);
	}
}
