/*
 * Launches the activity that the manifest names as launcher, with both servers started, and
 * records what it shows instead of checking anything. After three seconds of main-looper time, the
 * decor view is drawn into a bitmap and written as a PNG under target/start, and its visible text
 * is printed depth-first. Unlike ScreensTest, it neither resets the server data nor makes
 * AsyncTasks run inline.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import stubs.companyapi.CompanyApi;
import stubs.google.GoogleApis;

/**
 * The README's start command: with the stand-in servers up, launches the activity that the manifest
 * names as launcher, saves a screenshot to target/start/screen.png and prints the screen's visible text.
 */
@RunWith(LimopediaTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		CompanyApi.start(8089);
		GoogleApis.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launch intent, so this follows whatever activity the
		// manifest names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().windowFocusChanged(true).get();
		// lets an opening animation (the sign-in form's) finish
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, hence visible() above; a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + launcher.getSimpleName() + " (screenshot " + png.getAbsolutePath() + ")");
		printText(root);
	}

	private static void printText(View view) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead, so the form's labels still appear.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
