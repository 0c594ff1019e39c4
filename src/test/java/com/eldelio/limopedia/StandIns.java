package com.eldelio.limopedia;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.companyapi.CompanyApi;
import stubs.google.GoogleApis;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: brings both stand-in servers up with their starting data, and runs the app's
 * AsyncTasks in order on the test thread so that a test can read their results at once.
 */
public class StandIns {
	/**
	 * Must be the user in CompanyApi's starting data, or signIn fails.
	 */
	public static final String USER_EMAIL = "jane@example.com";
	public static final String USER_PASSWORD = "secret123";

	public static void up() {
		CompanyApi.start(8089);
		// A server started by an earlier test is reused, so its data goes back to the start.
		CompanyApi.reset();
		GoogleApis.start();
		// doInBackground runs inside execute(); onPostExecute still waits on the main looper,
		// hence idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the app's local broadcasts go to this test's application, as in a process of its own
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Signs the starting data's user in through the sign-in screen, as a person would. */
	public static void signIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_email_username)).setText(USER_EMAIL);
		((EditText) login.findViewById(R.id.login_password)).setText(USER_PASSWORD);
		// Calls the form's click handler directly; idle(0) then delivers the sign-in result.
		login.signIn(null);
		idle(0);
	}

	/** Runs what is queued on the main thread, with the clock moved on by the given milliseconds. */
	public static void idle(long millis) {
		// With 0, only tasks already due run; delayed ones stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
