/*
 * Checks what the manifest's launcher activity does at start. Without a saved token, it shows the
 * sign-in form only after window focus and an intro; with a token, it starts QuickReservation and
 * finishes.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.eldelio.limopedia.utils.Token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LimopediaTestRunner.class)
public class StartTest {
	private ActivityController<? extends Activity> launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	@Test
	public void launcherShowsTheSignInFormAfterItsIntro() throws Exception {
		ActivityController<? extends Activity> controller = launch().visible();
		Activity activity = controller.get();
		// Before window focus, the form is not yet visible.
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.login_form_wraper).getVisibility());
		controller.windowFocusChanged(true);
		// Two seconds of main-looper time let the intro finish and reveal the form.
		StandIns.idle(2000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form_wraper).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_email_username).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_up_wraper).getVisibility());
	}

	@Test
	public void savedTokenOpensTheHomeScreen() throws Exception {
		// A saved token is enough for the launcher to skip sign-in.
		Token.saveToken(RuntimeEnvironment.getApplication(), "token", "7");
		Activity activity = launch().get();
		assertTrue(activity.isFinishing());
		assertEquals(QuickReservation.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
