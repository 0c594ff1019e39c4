/*
 * Drives the account screens through Robolectric and checks the outcome in four places: the stored
 * Token and User, toasts and alert dialogs, the screens the app starts, and the CompanyApi request
 * log. Each test begins with StandIns.up(). The helpers login, signUp and click fill fields, tap,
 * and then run queued work with StandIns.idle, so the server's answer has arrived before any
 * assertion. Empty request logs prove that a check happened in the app before any network call.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.utils.Constants;
import com.eldelio.limopedia.utils.Token;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, forgot password, sign up, logout, session expiry and personal settings against the company-API stand-in. */
@RunWith(LimopediaTestRunner.class)
public class AccountTest {
	/**
	 * The application context, used to read the stored token and user after a screen has written
	 * them.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandIns.up();
	}

	@Test
	public void signInSavesTokenAndUserAndOpensHome() {
		StandIns.signIn();
		assertNotNull(Token.getToken(app));
		assertEquals("7", Token.getUserID(app));
		assertEquals("Jane", User.getCurrentUser(app).getFirst_name());
		// A successful sign-in must start QuickReservation; nextStarted() returns that Intent and
		// the test reads its component class name.
		assertEquals(QuickReservation.class.getName(), nextStarted().getComponent().getClassName());
		// Scans every log line and fails with the offending message if any of them contains the
		// password.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(StandIns.USER_PASSWORD));
	}

	@Test
	public void signInRejectsEmptyFieldsLocallyAndShowsTheServersMessage() {
		// A blank email is refused by a toast before the password is looked at.
		Login login = login("", "secret123");
		assertEquals("Email can't be blank!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email_username, StandIns.USER_EMAIL);
		type(login, R.id.login_password, "");
		click(login, "Sign in");
		assertEquals("password can't be blank!", ShadowToast.getTextOfLatestToast());
		// No request reached CompanyApi, so both blank-field checks ran inside the app.
		assertTrue(CompanyApi.requests().isEmpty());

		type(login, R.id.login_password, "wrong");
		click(login, "Sign in");
		// A wrong password does reach the server. Its error text appears in a dialog, no token is
		// stored and Login stays open.
		assertEquals("Invalid email or password.", latestDialogMessage());
		assertNull(Token.getToken(app));
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgotPassword() {
		// The blank sign-in taps Sign in once first; the test then checks that Forgot password
		// also refuses a blank email without a request.
		Login login = login("", "");
		click(login, "Forgot your password?");
		assertEquals("Email can't be blank!", ShadowToast.getTextOfLatestToast());
		assertTrue(CompanyApi.requests().isEmpty());

		type(login, R.id.login_email_username, "nobody@example.com");
		click(login, "Forgot your password?");
		// An unknown address gets the server's "Email not found" message, while a known one gets
		// the reset confirmation.
		assertEquals("Email not found", latestDialogMessage());

		type(login, R.id.login_email_username, StandIns.USER_EMAIL);
		click(login, "Forgot your password?");
		assertEquals("Password reset instructions have been sent to your email!", latestDialogMessage());
	}

	@Test
	public void signUpThenSignInAsTheNewUser() {
		// The password and its confirmation match ("pass1234"), so the registration succeeds and
		// its screen closes.
		Registration registration = signUp("sam@example.com", "pass1234");
		assertEquals("A confirmation email will be sent to the address you've entered shortly!",
				ShadowToast.getTextOfLatestToast());
		assertTrue(registration.isFinishing());

		// The new account signs in with the same credentials; login.isFinishing() shows that Login
		// closed after the success.
		Login login = login("sam@example.com", "pass1234");
		assertTrue(login.isFinishing());
		assertEquals("Sam", User.getCurrentUser(app).getFirst_name());
		assertNotNull(Token.getToken(app));
	}

	@Test
	public void signUpRejectsMismatchedPasswordsAndATakenEmail() {
		// "other" differs from the fixed password "pass1234", so the app refuses the form before
		// sending anything.
		signUp("sam@example.com", "other");
		assertEquals("Password does not match!", ShadowToast.getTextOfLatestToast());
		assertTrue(CompanyApi.requests().isEmpty());

		Registration registration = signUp(StandIns.USER_EMAIL, "pass1234");
		// The taken email passes the local checks, so the refusal comes back from the server and
		// Registration stays open.
		assertEquals("Email has already been taken", latestDialogMessage());
		assertFalse(registration.isFinishing());
	}

	@Test
	public void logoutEndsTheSessionAndKicksOut() {
		StandIns.signIn();
		Activity other = Robolectric.buildActivity(AccountSettings.class).setup().get();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// a kickout broadcast from outside the app leaves the screens open
		app.sendBroadcast(new Intent("kickout"));
		// Runs the queued delivery of the broadcast, so the assertion sees its effect, which is
		// that nothing closed.
		StandIns.idle(0);
		assertFalse(other.isFinishing() || settings.isFinishing());
		// Logout sits in the action bar's custom view and asks for confirmation; the positive
		// button confirms it.
		settings.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_settings_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.idle(0);

		List<String> requests = CompanyApi.requests();
		// The last request sent must be the session delete.
		assertEquals("DELETE /sessions", requests.get(requests.size() - 1));
		assertKickedOut(settings, other);
	}

	@Test
	public void requestAnswered401KicksOut() {
		StandIns.signIn();
		CompanyApi.reset(); // the server no longer knows the session
		// Opening MyReservations makes a request with the stored token, which the reset server
		// answers with 401.
		Activity reservations = Robolectric.buildActivity(MyReservations.class).setup().get();
		StandIns.idle(0);

		assertEquals(app.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertKickedOut(reservations);
	}

	@Test
	public void personalSettingsSendsOnlyChangedFields() {
		StandIns.signIn();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.account_settings_row).performClick();
		AccountSettings account = Robolectric.buildActivity(AccountSettings.class, nextStarted()).setup().get();
		click(account, "Personal information");
		Intent personal = nextStarted();
		PersonalSettings screen = Robolectric.buildActivity(PersonalSettings.class, personal).setup().get();
		assertEquals("Jane", text(screen, R.id.personal_info_first_name_et));
		assertEquals("New York", text(screen, R.id.personal_info_city_et));
		// Records the request count, so that saving with nothing changed can be shown to send
		// nothing while still closing the screen.
		int sent = CompanyApi.requests().size();
		click(screen, "Save");
		assertTrue(screen.isFinishing());
		assertEquals(sent, CompanyApi.requests().size());

		// Reopens with the same Intent, so the fields start again from the stored user.
		screen = Robolectric.buildActivity(PersonalSettings.class, personal).setup().get();
		type(screen, R.id.personal_info_first_name_et, "");
		click(screen, "Save");
		assertEquals("First name can't be blank", latestDialogMessage());
		assertFalse(screen.isFinishing());

		// The first name is retyped to its stored value and so counts as unchanged. Only the city
		// appears in the PATCH body, and the stored user keeps "Jane" while taking "Boston".
		type(screen, R.id.personal_info_first_name_et, "Jane");
		type(screen, R.id.personal_info_city_et, "Boston");
		click(screen, "Save");
		List<String> requests = CompanyApi.requests();
		assertEquals("PATCH /registrations {\"user\":{\"city\":\"Boston\"}}", requests.get(requests.size() - 1));
		assertEquals("Boston", User.getCurrentUser(app).getCity());
		assertEquals("Jane", User.getCurrentUser(app).getFirst_name());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void personalSettingsWithoutAStoredUserSendsTheFilledFields() {
		StandIns.signIn();
		// Deleting the User.USER entry leaves the screen with no stored values, so its fields
		// start empty.
		app.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE).edit().remove(User.USER).commit();
		PersonalSettings screen = Robolectric.buildActivity(PersonalSettings.class).setup().get();
		assertEquals("", text(screen, R.id.personal_info_city_et));
		type(screen, R.id.personal_info_city_et, "Boston");
		click(screen, "Save");
		List<String> requests = CompanyApi.requests();
		// With no stored user, only the one field that was filled (the city) is sent.
		assertEquals("PATCH /registrations {\"user\":{\"city\":\"Boston\"}}", requests.get(requests.size() - 1));
		assertEquals("Boston", User.getCurrentUser(app).getCity());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Asserts a kicked-out state: no token, no user, every given activity finishing, and Login
	 * started.
	 */
	private void assertKickedOut(Activity... open) {
		assertNull(Token.getToken(app));
		assertNull(User.getCurrentUser(app));
		for (Activity activity : open)
			assertTrue(activity.isFinishing());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Waits for the sign-in form to show, fills it and taps Sign in. */
	private Login login(String email, String password) {
		// Window focus is given and StandIns.idle(2000) is used instead of idle(0), so that the
		// form has shown before typing starts.
		Login login = Robolectric.buildActivity(Login.class).setup().windowFocusChanged(true).get();
		StandIns.idle(2000);
		type(login, R.id.login_email_username, email);
		type(login, R.id.login_password, password);
		click(login, "Sign in");
		return login;
	}

	/** Fills the sign-up form for Sam with the given e-mail and confirmation, and taps the action bar's Done. */
	private Registration signUp(String email, String confirmPassword) {
		Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
		// ids and values pair up by index. The ninth value is always the password "pass1234" and
		// the tenth is the confirmation under test.
		int[] ids = {R.id.registration_first_name_et, R.id.registration_last_name_et, R.id.registration_address_et,
				R.id.registration_city_et, R.id.registration_zip_code_et, R.id.registration_country_et,
				R.id.registration_phone_et, R.id.registration_email_et, R.id.registration_password_et,
				R.id.registration_confirm_password_et};
		String[] values = {"Sam", "Lee", "1 Ocean Dr", "Miami", "33139", "United States", "3055550100", email,
				"pass1234", confirmPassword};
		for (int i = 0; i < ids.length; i++)
			type(registration, ids[i], values[i]);
		// The Done button lives in the action bar's custom view, not in the layout.
		registration.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_activity_reservation_done).performClick();
		StandIns.idle(0);
		return registration;
	}

	/** The activity the app started last. */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String latestDialogMessage() {
		// The message of the most recently shown alert dialog, as a String.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view showing the given text. */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case.
		// Only the first match is tapped, and an empty result throws IndexOutOfBoundsException.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs the work the tap queued, such as requests and their answers, before the caller
		// asserts.
		StandIns.idle(0);
	}
}
