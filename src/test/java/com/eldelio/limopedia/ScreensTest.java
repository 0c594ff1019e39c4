/*
 * Drives the app's screens in Robolectric and checks which activity, dialog, toast or intent each
 * action produces. Each test opens a screen, acts through the helpers and reads the outcome from
 * Robolectric shadows. Started intents are taken one at a time from the activity's queue, so each
 * assertOpens or assertSends checks the next launch in order. click calls performClick on the view
 * showing a string resource, while tap sends touch events through the window. Both then run work
 * queued on the main looper, so results can be read at once.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.FlatRateWheelsRides;
import com.eldelio.limopedia.objects.Reservation.ReservationType;
import com.eldelio.limopedia.ui.RadialMenuWidget;

import java.util.ArrayList;
import java.util.List;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens around the bookings: home menu, settings, contact us, flat rates, group travel, saved cards. */
@RunWith(LimopediaTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() {
		// Runs before every test, so each one sees freshly reset server data and AsyncTasks that
		// run on the calling thread; the request index read in the group travel test depends on
		// that reset.
		StandIns.up();
	}

	/**
	 * The activity is taken through its start-up lifecycle and made visible, so its views are laid
	 * out and have the sizes that tap relies on.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().visible().get();
	}

	/**
	 * Depth-first search in child order that returns the first TextView, buttons included, whose
	 * text equals text exactly, or null; callers dereference the result, so text that is not on
	 * screen fails as a NullPointerException.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View withText(Activity activity, String text) {
		// Starting from the decor view means the action bar and any layer added over the content
		// view are searched too.
		return withText(activity.getWindow().getDecorView(), text);
	}

	private static void click(Activity activity, int text) {
		withText(activity, activity.getString(text)).performClick();
		// Idling for zero milliseconds runs what the click posted to the main looper, such as an
		// AsyncTask's result, without moving the clock.
		StandIns.idle(0);
	}

	/** A finger's DOWN and UP at (x, y) inside view, sent through the activity's window. */
	private static void tap(Activity activity, View view, float x, float y) {
		// x and y are relative to the view; adding its top-left window position turns them into
		// window coordinates, e.g. a view at (0, 120) tapped at (50, 30) gets events at (50, 150).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Dispatching through the activity lets whichever view is topmost at that point receive
		// the events, instead of calling one view's listener directly.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
		StandIns.idle(0);
	}

	private static void tap(Activity activity, View view) {
		tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static void tap(Activity activity, int text) {
		tap(activity, withText(activity, activity.getString(text)));
	}

	private static void assertOpens(Activity from, Class<?> screen) {
		// Takes the next started intent off the queue; if nothing was started, the null intent
		// fails with a NullPointerException.
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertSends(Activity from, String action, String uri) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(Uri.parse(uri), intent.getData());
	}

	private static void assertVisibility(Activity activity, int visibility, int... ids) {
		// Every id must exist on the screen, or findViewById returns null and the check throws.
		for (int id : ids)
			assertEquals(visibility, activity.findViewById(id).getVisibility());
	}

	/** The dialog holding the given option is showing, and its cancel closes it. */
	private static void assertDialogClosesOnCancel(int option) {
		// This is the most recent dialog; checking that it contains option tells it apart from any
		// other dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && dialog.findViewById(option) != null);
		dialog.findViewById(R.id.cancel_button).performClick();
		assertFalse(dialog.isShowing());
	}

	private static QuickReservation home() {
		// Unlike open, this also reports window focus before idling, so any work the screen starts
		// on gaining focus has run before the menu is looked up.
		QuickReservation home = Robolectric.buildActivity(QuickReservation.class).setup().visible()
				.windowFocusChanged(true).get();
		StandIns.idle(0);
		return home;
	}

	@Test
	public void homeMenuWedgesReachTheirScreensAndTheCentreDials() {
		QuickReservation home = home();
		// the layer added over the content view holds the menu
		View menu = (RadialMenuWidget) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content))
				.getChildAt(1)).getChildAt(0);
		// wedges clockwise from the top, each centred on -90 + 60 * i degrees, midway between the
		// centre disc (a third of the radius) and the rim
		float radius = Math.min(menu.getWidth(), menu.getHeight()) * 0.4f * 2 / 3;
		// Index i is the wedge at -90 + 60 * i degrees, so index 0 is the top and index 3 the
		// bottom; null marks the wedge that opens a dialog. For a 480 by 800 menu the radius is
		// 480 * 0.4 * 2 / 3 = 128, so wedge 1 at -30 degrees is tapped near (350.9, 336).
		ReservationType[] wedges = { null, ReservationType.GROUP_TRAVEL, ReservationType.POINT_TO_POINT,
				ReservationType.TO_AIRPORT, ReservationType.FROM_AIRPORT, ReservationType.BY_THE_HOUR };
		for (int i = 0; i < wedges.length; i++) {
			double angle = Math.toRadians(-90 + 60 * i);
			tap(home, menu, menu.getWidth() / 2f + radius * (float) Math.cos(angle),
					menu.getHeight() / 2f + radius * (float) Math.sin(angle));
			if (wedges[i] == null) {
				assertDialogClosesOnCancel(R.id.from_private_jet_button);
				continue;
			}
			Intent intent = shadowOf(home).getNextStartedActivity();
			// Group travel has its own screen; every other reservation type opens FromToAirport.
			assertEquals((wedges[i] == ReservationType.GROUP_TRAVEL ? GroupTravel.class : FromToAirport.class).getName(),
					intent.getComponent().getClassName());
			// The type is passed as its ordinal; the default of -1 makes a missing extra fail.
			assertEquals(wedges[i].ordinal(), intent.getIntExtra("reservation_type", -1));
		}
		// With no offset, the tap lands on the centre disc, which dials the company number.
		tap(home, menu);
		assertSends(home, Intent.ACTION_DIAL, "tel:" + home.getString(R.string.app_company_phone));
	}

	@Test
	public void homeButtonsOutsideTheMenuStillWork() {
		QuickReservation home = home();
		// These touches go through the window, so they have to reach the buttons past the layer
		// that holds the menu.
		tap(home, R.string.round_trip);
		assertDialogClosesOnCancel(R.id.round_trip_from_airport_button);
		tap(home, R.string.flat_rates);
		assertOpens(home, FlatRates.class);
		tap(home, R.string.history);
		// A guest gets only a toast, and the assertNull below confirms that no screen was queued.
		assertEquals("You are not signed in!!!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		// The sign-in runs in a separate Login activity, so home's queue of started intents is
		// left untouched.
		StandIns.signIn();
		tap(home, R.string.history);
		assertOpens(home, MyReservations.class);
		home.findViewById(R.id.action_bar_activity_reservation_settings).performClick();
		assertOpens(home, Settings.class);
	}

	@Test
	public void settingsForAGuestHideTheAccountRowsAndOpenTheCompanyLinks() {
		Settings settings = open(Settings.class);
		// For a guest, all three account entries are GONE.
		assertVisibility(settings, View.GONE, R.id.account_settings_row, R.id.my_reservations_row,
				R.id.action_bar_activity_settings_logout);
		click(settings, R.string.title_contact_us);
		assertOpens(settings, ContactUs.class);
		// The our-company row and the social-media row are both expected to open this same
		// Facebook URL.
		String facebook = settings.getString(R.string.app_company_facebook_url);
		click(settings, R.string.our_company);
		assertSends(settings, Intent.ACTION_VIEW, facebook);
		click(settings, R.string.social_media);
		assertSends(settings, Intent.ACTION_VIEW, facebook);
		click(settings, R.string.official_website);
		assertSends(settings, Intent.ACTION_VIEW, settings.getString(R.string.app_company_website_url));
	}

	@Test
	public void settingsForASignedInUserOpenTheAccountScreens() {
		StandIns.signIn();
		Settings settings = open(Settings.class);
		assertVisibility(settings, View.VISIBLE, R.id.account_settings_row, R.id.my_reservations_row,
				R.id.action_bar_activity_settings_logout);
		click(settings, R.string.title_my_reservations);
		assertOpens(settings, MyReservations.class);
		click(settings, R.string.title_account_settings);
		assertOpens(settings, AccountSettings.class);

		// Opened directly rather than from the intent just checked; the saved-card row stays
		// hidden on this screen.
		AccountSettings account = open(AccountSettings.class);
		assertVisibility(account, View.GONE, R.id.saved_credit_cards);
		click(account, R.string.personal_information);
		assertOpens(account, PersonalSettings.class);
		click(account, R.string.saved_addresses);
		assertOpens(account, ExistingAddresses.class);
	}

	@Test
	public void contactUsShowsTheSetChannelsAndSendsTheirIntents() {
		ContactUs contact = open(ContactUs.class);
		assertVisibility(contact, View.VISIBLE, R.id.img_email_contact, R.id.img_facebook_contact,
				R.id.img_twitter_contact, R.id.img_google_plus_contact, R.id.img_youtube_contact, R.id.adv1,
				R.id.adv2, R.id.adv3);
		// LinkedIn and Instagram are the only channels hidden.
		assertVisibility(contact, View.GONE, R.id.img_linkedin_contact, R.id.img_instagram_contact);
		assertEquals("Follow us on Facebook,Twitter, Google+ and Youtube for news and special offers.",
				((TextView) contact.findViewById(R.id.contact_us_message_2)).getText().toString());

		click(contact, R.string.call_us);
		assertSends(contact, Intent.ACTION_DIAL, "tel:" + contact.getString(R.string.app_company_phone));
		click(contact, R.string.email_us);
		// E-mail goes through a chooser whose EXTRA_INTENT holds the actual ACTION_SENDTO intent
		// with a mailto: address.
		Intent chooser = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals(Uri.parse("mailto:" + contact.getString(R.string.app_company_email)), email.getData());
		// Each pair is the label to click and the string resource holding the URL it must open; in
		// the last pair the label is itself the address.
		int[][] links = { { R.string.official_website, R.string.app_company_website_url },
				{ R.string.facebook, R.string.app_company_facebook_url },
				{ R.string.twitter, R.string.app_company_twitter_url },
				{ R.string.google_plus, R.string.app_company_google_plus_url },
				{ R.string.youtube, R.string.app_company_youtube_url },
				{ R.string.contact_us_limopedia_link, R.string.contact_us_limopedia_link } };
		for (int[] link : links) {
			click(contact, link[0]);
			assertSends(contact, Intent.ACTION_VIEW, contact.getString(link[1]));
		}
	}

	private static List<String> rows(Activity activity, int table) {
		// Reads the adapter rather than the child views, so rows scrolled off screen are counted
		// too; each item must be a FlatRateWheelsRides.
		ListView list = activity.findViewById(table);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((FlatRateWheelsRides) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** The adapters filter on a worker looper, then publish on the main one. */
	private static void filtered() {
		// Worker loopers run first so that performFiltering finishes and posts its results; the
		// main looper then runs publishResults, which changes the rows. In the reverse order the
		// old rows would stay in place.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		StandIns.idle(0);
	}

	@Test
	public void flatRatesSwitchTablesAndFilterThemByNameOrZip() {
		FlatRates rates = open(FlatRates.class);
		assertVisibility(rates, View.VISIBLE, R.id.table1);
		assertVisibility(rates, View.GONE, R.id.table2, R.id.table3);
		assertEquals(28, rows(rates, R.id.table1).size());
		// button33 switches from table 1 to table 3.
		rates.findViewById(R.id.button33).performClick();
		assertVisibility(rates, View.VISIBLE, R.id.table3);
		assertVisibility(rates, View.GONE, R.id.table1, R.id.table2);
		assertEquals(3, rows(rates, R.id.table3).size());

		EditText search = rates.findViewById(R.id.pick_airport_search_et);
		// The filtering half (run on the filter's worker thread) leaves the shown rows to publishResults.
		ReflectionHelpers.callInstanceMethod(rates.adapter1.getFilter(), "performFiltering", ClassParameter.from(CharSequence.class, "92037"));
		assertEquals(28, rows(rates, R.id.table1).size());
		// Typing filters every table, visible or not, and each setText needs filtered() before the
		// rows change.
		search.setText("92037");
		filtered();
		// A zip code keeps only its own area: here one row in table 1 and none in table 2.
		assertEquals(List.of("LA JOLLA"), rows(rates, R.id.table1));
		assertEquals(List.of(), rows(rates, R.id.table2));
		search.setText("91910");
		filtered();
		assertEquals(List.of("CHULA VISTA"), rows(rates, R.id.table1));
		// Lower-case "east" matches the upper-case name, so name matching ignores case.
		search.setText("east");
		filtered();
		assertEquals(List.of(), rows(rates, R.id.table1));
		assertEquals(List.of("EAST COUNTY OF SAN DIEGO"), rows(rates, R.id.table3));
		((ViewGroup) search.getParent()).getChildAt(1).performClick();
		filtered();
		assertEquals(28, rows(rates, R.id.table1).size());
		assertEquals(3, rows(rates, R.id.table2).size());
	}

	/**
	 * Listed in screen order; index i matches the i-th toast and the i-th value in the tests
	 * below.
	 */
	private static final int[] GROUP_FIELDS = { R.id.group_travel_company_name_et, R.id.group_travel_contact_person_et,
			R.id.group_travel_phone_number_et, R.id.group_travel_email_address_et };

	@Test
	public void groupTravelRefusesEachBlankFieldInScreenOrder() {
		GroupTravel group = open(GroupTravel.class);
		String[] toasts = { "Company name can't be blank!", "Contact person can't be blank!",
				"Phone number can't be blank!", "Email Address can't be blank!" };
		// Field i is blank while the fields before it are filled, so each press reports field i;
		// filling it then moves the check on to the next field.
		for (int i = 0; i < GROUP_FIELDS.length; i++) {
			click(group, R.string.send_request);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			((EditText) group.findViewById(GROUP_FIELDS[i])).setText("x");
		}
		// The blank checks happen on the device, so no request reached the server.
		assertTrue(CompanyApi.requests().isEmpty());
	}

	@Test
	public void groupTravelSendsTheRequestAndShowsTheServersErrors() {
		GroupTravel group = open(GroupTravel.class);
		String[] values = { "Acme Tours", "Ann Lee", "3055550199", "not an e-mail" };
		for (int i = 0; i < GROUP_FIELDS.length; i++)
			((EditText) group.findViewById(GROUP_FIELDS[i])).setText(values[i]);
		// The server refuses the e-mail, and its message appears in an alert dialog.
		click(group, R.string.send_request);
		assertEquals("Personal info email is invalid",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) group.findViewById(R.id.group_travel_email_address_et)).setText("ann@acme.example");
		click(group, R.string.send_request);
		assertTrue(group.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SuccessDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Index 1 is the second request since the reset in setUp; the first one is the refused
		// request.
		String sent = CompanyApi.requests().get(1);
		// The request text is the failure message, so a mismatch shows what was sent.
		assertTrue(sent, sent.startsWith("POST /reservations {\"reservation\":{\"reservation_type\":\"group_travel\"")
				&& sent.contains("\"company_name\":\"Acme Tours\""));
	}

	private static List<String> firstRow(SavedCreditCards cards) {
		// Idling first lets the list lay out rows for the latest adapter data; the two fields of
		// the first row hold the brand and the masked number.
		StandIns.idle(0);
		View row = ((ListView) cards.findViewById(R.id.credit_cards_list)).getChildAt(0);
		return List.of(((TextView) row.findViewById(R.id.credit_card_1)).getText().toString(),
				((TextView) row.findViewById(R.id.credit_card_2)).getText().toString());
	}

	/** Types the card number into PaymentDetails, presses Done and hands its result back to the list. */
	private static void save(SavedCreditCards cards, ShadowActivity.IntentForResult started, PaymentDetails details,
			String number) {
		((EditText) details.findViewById(R.id.payment_details_card_number_et)).setText(number);
		withText(details, "Done").performClick();
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Hands the result to the list under the original request, with no data intent, so the
		// updated row must come from what PaymentDetails stored.
		shadowOf(cards).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void savedCreditCardsAddAndEditCardsKeptOnTheDevice() {
		SavedCreditCards cards = open(SavedCreditCards.class);
		assertVisibility(cards, View.VISIBLE, R.id.credit_cards_empty);

		click(cards, R.string.add_credit_card);
		ShadowActivity.IntentForResult add = shadowOf(cards).getNextStartedActivityForResult();
		// Adding a card uses request code 11, and editing one uses 10.
		assertEquals(11, add.requestCode);
		PaymentDetails details = Robolectric.buildActivity(PaymentDetails.class, add.intent).setup().get();
		// Done on a blank number shows a toast and leaves the screen open.
		withText(details, "Done").performClick();
		assertEquals("Card number can't be blank!", ShadowToast.getTextOfLatestToast());
		assertFalse(details.isFinishing());
		save(cards, add, details, "4111111111111234");
		// Every digit but the last four is masked.
		assertEquals(List.of("visa", "**** **** **** 1234"), firstRow(cards));
		assertVisibility(cards, View.GONE, R.id.credit_cards_empty);

		ListView list = cards.findViewById(R.id.credit_cards_list);
		// Clicking the row starts PaymentDetails for editing, with the stored number already
		// filled in.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult edit = shadowOf(cards).getNextStartedActivityForResult();
		assertEquals(10, edit.requestCode);
		details = Robolectric.buildActivity(PaymentDetails.class, edit.intent).setup().get();
		assertEquals("4111111111111234",
				((EditText) details.findViewById(R.id.payment_details_card_number_et)).getText().toString());
		save(cards, edit, details, "5500000000005678");
		// Editing replaces the card rather than adding one, so the list still holds a single row.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(List.of("mastercard", "**** **** **** 5678"), firstRow(cards));
	}
}
