/*
 * Exercises the saved-address screens end to end on Robolectric, checking the requests recorded by
 * CompanyApi, the copy returned by Location.getSavedLocations and what each screen shows. next
 * builds whichever screen was started last and back hands a finished screen's result to its
 * parent, so tests walk home, settings, lists, pickers and editors in the order the app opens
 * them. home() signs in and opens home, which fetches the addresses most tests then use. The last
 * tests drive the address search screen directly through its searchField, adapter and progress
 * dialogs.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelio.limopedia.adapter.AddressesAutoCompleteAdapter;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation.ReservationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved addresses: fetched by home, listed, picked, created, edited and deleted, on the real screens. */
@RunWith(LimopediaTestRunner.class)
public class SavedAddressesTest {
	@Before
	public void setUp() {
		// JUnit runs this before each test, so every test begins from the state StandIns.up()
		// establishes.
		StandIns.up();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs the seed user in and opens home the way Login does; home fetches the addresses. */
	private static void home() {
		StandIns.signIn();
		// Home is started by the app rather than by an activity, so next reads the application's
		// queue.
		next(null, QuickReservation.class);
	}

	/** Builds and shows the screen that from (or, when null, the app) started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// A null from reads the application's started intents, as after sign-in; otherwise those
		// of the given activity.
		Intent intent = from == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
		// Fails at once when a different screen was started than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		StandIns.idle(0);
		return activity;
	}

	/** Hands the finished child's result to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// Only a finished child has a result to hand back.
		assertTrue(child.isFinishing());
		// The child's own intent stands for the request the parent made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		StandIns.idle(0);
	}

	private static void click(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		// Finds views by their displayed label text.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// When several views match, the last one found is clicked; throws if none carries the
		// label.
		found.get(found.size() - 1).performClick();
		StandIns.idle(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String title(ExistingAddresses list) {
		return ((TextView) list.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_activity_existing_addresses_title)).getText().toString();
	}

	private static List<String> rows(ExistingAddresses list) {
		ListView view = list.findViewById(R.id.past_reservations_list);
		// Only rows the ListView has laid out are read, and each row is expected to be a TextView.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++)
			rows.add(((TextView) view.getChildAt(i)).getText().toString());
		return rows;
	}

	private static void tap(ExistingAddresses list, int row) {
		ListView view = list.findViewById(R.id.past_reservations_list);
		// Position and id are both passed as row.
		view.performItemClick(view.getChildAt(row), row, row);
		StandIns.idle(0);
	}

	private static List<String> sent(String start) {
		List<String> sent = new ArrayList<>();
		// Matched by prefix, so "PATCH" catches every PATCH request whatever its path.
		for (String request : CompanyApi.requests())
			if (request.startsWith(start))
				sent.add(request);
		return sent;
	}

	/** The plain list, opened as Settings > Account settings > Saved addresses does. */
	private static ExistingAddresses savedAddresses() {
		AccountSettings settings = Robolectric.buildActivity(AccountSettings.class).setup().get();
		settings.savedAddresses(null);
		return next(settings, ExistingAddresses.class);
	}

	@Test
	public void homeFetchesTheSignedInUsersAddressesButNotAGuests() {
		// Building home without signing in must send no locations request.
		Robolectric.buildActivity(QuickReservation.class).setup();
		assertEquals(List.of(), sent("GET /locations"));
		home();
		// Exactly one fetch after sign-in.
		assertEquals(List.of("GET /locations"), sent("GET /locations"));
		assertEquals("[Home, Office]", Location.getSavedLocations(app()).toString());
	}

	@Test
	public void listShowsEachAddressUnderTheFirstOnesStateOrTheEmptyView() {
		// Before home() nothing has been fetched, so the list shows its empty view and hides the
		// state header.
		ExistingAddresses empty = savedAddresses();
		assertEquals("Saved addresses", title(empty));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.existing_addresses_empty).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.state_name).getVisibility());

		home();
		// request_type 5 opens the list as a picker, titled differently from the settings list.
		ExistingAddresses picker = Robolectric.buildActivity(ExistingAddresses.class,
				new Intent(app(), ExistingAddresses.class).putExtra("request_type", 5)).setup().visible().get();
		StandIns.idle(0);
		assertEquals("Choose an address", title(picker));
		assertEquals(List.of("Home", "Office"), rows(picker));
		// The header shows the state of the first saved address.
		assertEquals("New York", text(picker, R.id.state_name));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.state_name).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.existing_addresses_empty).getVisibility());
	}

	private static ExistingAddresses pick(ReservationType type, int button, int row) {
		// The reservation type travels as the enum's ordinal.
		FromToAirport trip = Robolectric.buildActivity(FromToAirport.class, new Intent(app(), FromToAirport.class)
				.putExtra("reservation_type", type.ordinal())).setup().get();
		trip.findViewById(button).performClick();
		ExistingAddresses picker = next(trip, ExistingAddresses.class);
		tap(picker, row);
		// Point-to-point pickers finish with the tapped address; private-jet ones stay open and
		// start the next screen, so only a finished picker is handed back.
		if (picker.isFinishing())
			back(trip, picker);
		return picker;
	}

	@Test
	public void pickerReturnsTheTappedAddressOrMovesAPrivateJetTripOn() {
		home();
		ExistingAddresses from = pick(ReservationType.POINT_TO_POINT, R.id.to_airport_from_button, 1);
		// The from button's picker returns its address under location_from, the to button's under
		// location_to.
		assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
		assertEquals("Office", shadowOf(from).getResultIntent().getSerializableExtra("location_from").toString());
		ExistingAddresses to = pick(ReservationType.POINT_TO_POINT, R.id.to_airport_to_button, 0);
		assertEquals("Home", shadowOf(to).getResultIntent().getSerializableExtra("location_to").toString());

		// Leaving from a saved address for a private jet, the picker moves on to PickAirport
		// carrying the address.
		ExistingAddresses toJet = pick(ReservationType.TO_PRIVATE_JET_AIRPORT, R.id.to_airport_from_button, 1);
		assertFalse(toJet.isFinishing());
		Intent onward = shadowOf(toJet).getNextStartedActivity();
		assertEquals(PickAirport.class.getName(), onward.getComponent().getClassName());
		assertEquals("Office", onward.getSerializableExtra("location_from").toString());
		// Arriving by private jet, choosing the destination moves straight on to PickUpInfo.
		ExistingAddresses fromJet = pick(ReservationType.FROM_PRIVATE_JET_AIRPORT, R.id.to_airport_to_button, 0);
		onward = shadowOf(fromJet).getNextStartedActivity();
		assertEquals(PickUpInfo.class.getName(), onward.getComponent().getClassName());
		assertEquals("Home", onward.getSerializableExtra("location_to").toString());
	}

	@Test
	public void newAddressIsSearchedNamedPostedSavedAndListed() {
		home();
		ExistingAddresses list = savedAddresses();
		list.createNewAddress(null);
		NewAddressLocation search = next(list, NewAddressLocation.class);
		EditText query = search.findViewById(R.id.search_bar_auto_complete_tv);
		query.setText("1637 SW 8th St");
		// Robolectric's activity reports as focused only the view a test names
		shadowOf(search).setCurrentFocus(query);
		// The search runs as the keyboard's search action on the focused field.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.idle(0);
		// Using the found point opens CreateNewAddress filled from the geocoding result.
		search.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_pick_up_location_info_use).performClick();
		CreateNewAddress create = next(search, CreateNewAddress.class);
		assertEquals("1637 SW 8th St, Miami, FL 33135, USA", text(create, R.id.pick_up_address_line_1));
		assertEquals("Miami Florida 33135 United States", text(create, R.id.pick_up_address_city) + " "
				+ text(create, R.id.pick_up_address_state) + " " + text(create, R.id.pick_up_address_zip_code) + " "
				+ text(create, R.id.pick_up_address_country));
		// A street address has no establishment, so that row is hidden while the sublocality row
		// shows.
		assertEquals(View.GONE, create.findViewById(R.id.pick_up_address_establishment_row).getVisibility());
		assertEquals(View.VISIBLE, create.findViewById(R.id.pick_up_address_sublocality_row).getVisibility());
		assertEquals("Little Havana", text(create, R.id.pick_up_address_sublocality));
		assertEquals("East Little Havana", text(create, R.id.pick_up_address_neighborhood));

		// Saving without a name neither finishes nor posts.
		click(create, R.string.save_address);
		assertFalse(create.isFinishing());
		assertEquals(List.of(), sent("POST /locations"));

		((EditText) create.findViewById(R.id.pick_up_address_name)).setText("Grandma");
		// With a name set, one POST carries it.
		click(create, R.string.save_address);
		assertEquals(1, sent("POST /locations").size());
		assertTrue(sent("POST /locations").get(0).contains("\"name\":\"Grandma\""));
		// the stand-in numbers new records after the seed's highest id, 24
		Location saved = Location.getSavedLocations(app()).get(2);
		assertEquals("Grandma", saved.getName());
		assertEquals(25, saved.getId());
		// Results go back one screen at a time, create to search and then search to the list,
		// which then shows the new address third.
		back(search, create);
		back(list, search);
		assertEquals(List.of("Home", "Office", "Grandma"), rows(list));
	}

	private static EditAddress edit(ExistingAddresses list, int row) {
		tap(list, row);
		return next(list, EditAddress.class);
	}

	@Test
	public void editSendsOnlyTheChangedNameAndUpdatesTheSavedCopyAndList() {
		home();
		ExistingAddresses list = savedAddresses();
		// Opening the first row fills the editor from that saved address.
		EditAddress unchanged = edit(list, 0);
		assertEquals("Home", text(unchanged, R.id.address_location_name_et));
		assertEquals("350 5th Ave", text(unchanged, R.id.address_line_1_et));
		assertEquals("Empire State Building", text(unchanged, R.id.address_establishment_et));
		// Saving with nothing changed finishes as RESULT_CANCELED and sends no PATCH.
		click(unchanged, R.string.save);
		assertTrue(unchanged.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
		assertEquals(List.of(), sent("PATCH"));

		EditAddress edit = edit(list, 0);
		((EditText) edit.findViewById(R.id.address_location_name_et)).setText("Mom's");
		// The PATCH body holds only the changed field and goes to that address's id.
		click(edit, R.string.save);
		assertEquals(List.of("PATCH /locations/11 {\"location\":{\"name\":\"Mom's\"}}"), sent("PATCH"));
		// The device copy is renamed before the list is refreshed.
		assertEquals("[Mom's, Office]", Location.getSavedLocations(app()).toString());
		back(list, edit);
		assertEquals(List.of("Mom's", "Office"), rows(list));
	}

	@Test
	public void rejectedEditShowsTheServersErrors() {
		home();
		EditAddress edit = edit(savedAddresses(), 1);
		((EditText) edit.findViewById(R.id.address_location_name_et)).setText("");
		// The server refuses a blank name: the editor stays open, shows the server's message and
		// the saved copy keeps the old name.
		click(edit, R.string.save);
		assertFalse(edit.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name can't be blank", shadowOf(dialog).getMessage().toString());
		assertEquals("[Home, Office]", Location.getSavedLocations(app()).toString());
	}

	@Test
	public void deleteRemovesTheAddressFromTheDeviceAndTheListOnceTheServerHas() {
		home();
		ExistingAddresses list = savedAddresses();
		EditAddress edit = edit(list, 1);
		// The current network info is kept so it can be restored after the offline attempt.
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, delete neither finishes nor removes anything.
		shadowOf(network).setActiveNetworkInfo(null);
		click(edit, R.string.delete);
		assertFalse(edit.isFinishing());
		assertEquals("[Home, Office]", Location.getSavedLocations(app()).toString());
		shadowOf(network).setActiveNetworkInfo(online);
		click(edit, R.string.delete);
		// Back online, one DELETE goes to the second address's id and the device copy drops it.
		assertEquals(List.of("DELETE /locations/12"), sent("DELETE"));
		assertEquals("[Home]", Location.getSavedLocations(app()).toString());
		back(list, edit);
		assertEquals(List.of("Home"), rows(list));
	}

	/** The address picker for a trip's start, its search field focused as typing leaves it. */
	private static NewAddressLocation picker() {
		NewAddressLocation pick = Robolectric.buildActivity(NewAddressLocation.class,
				new Intent(app(), NewAddressLocation.class).putExtra("request_type", 5)).setup().visible().get();
		// Focus is set by hand so the screen sees the search field as focused.
		shadowOf(pick).setCurrentFocus(pick.searchField);
		return pick;
	}

	@Test
	public void accentedAddressIsKeptWholeAndItsPointLookedUpOverHttps() {
		NewAddressLocation pick = picker();
		pick.searchField.setText("Almer");
		pick.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIns.idle(0);
		pick.useTextView.performClick();
		// The picked location keeps the accented full address line unchanged.
		Location picked = (Location) shadowOf(pick).getResultIntent().getSerializableExtra("location_from");
		assertEquals("350 Almería Ave, Coral Gables, FL 33134, USA", picked.getAddressLine1());
		List<String> lookups = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MANUAL GEOCODING"))
			if (item.msg.startsWith("fetching path : "))
				lookups.add(item.msg.substring(16, item.msg.indexOf('?')));
		assertEquals(List.of("https://maps.googleapis.com/maps/api/geocode/json"), lookups);
	}

	// Robolectric filters on the calling thread, so the filter thread's part is run here by itself.
	@Test
	public void suggestionsChangeOnlyWhenShownAndAFailedSearchShowsNone() throws Exception {
		NewAddressLocation pick = picker();
		pick.searchField.setText("Bric");
		StandIns.idle(0);
		// Two suggestions for the short query.
		assertEquals(2, pick.adapter.getCount());
		Method filterThread = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
		filterThread.setAccessible(true);
		// Running only performFiltering computes results without publishing them, so the adapter
		// still holds 2.
		filterThread.invoke(pick.adapter.getFilter(), "Brickell City");
		assertEquals(2, pick.adapter.getCount());
		// Setting the text runs the whole filter, and the published result has one entry.
		pick.searchField.setText("Brickell City");
		StandIns.idle(0);
		assertEquals(1, pick.adapter.getCount());

		// An adapter whose autocomplete returns null; the field must then show no suggestions.
		AddressesAutoCompleteAdapter failing = new AddressesAutoCompleteAdapter(pick, R.layout.autocomplete_item_view) {
			@Override
			public ArrayList<String> autocomplete(String input) {
				return null; // as on a network or JSON error
			}
		};
		pick.searchField.setAdapter(failing);
		pick.searchField.setText("Wynwood");
		StandIns.idle(0);
		assertEquals(0, failing.getCount());
	}

	@Test
	public void aNewSearchOrLookupClosesTheProgressOfTheOneItCancels() {
		NewAddressLocation pick = picker();
		pick.searchField.setText("Bric");
		StandIns.idle(0);
		pick.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search's progress dialog is read before the item click starts a new task.
		ProgressDialog search = pick.getGooglePlacesTask.dialog;
		// Choosing a suggestion starts a lookup that must close the earlier search's dialog.
		pick.searchField.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertFalse(search.isShowing());

		pick.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(25.7617, -80.1918))));
		// The first lookup's dialog is read before the second tap replaces it.
		ProgressDialog lookup = pick.checkingPinDialog;
		pick.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(25.7743, -80.1937))));
		// The second marker tap cancels the first lookup and must close its dialog.
		assertFalse(lookup.isShowing());
	}
}
