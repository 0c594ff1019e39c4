/*
 * Sizes views in pixels relative to the screen width, which getScreenWidth measures once and
 * caches in a static field. The percentage helpers multiply that width by a fraction and write the
 * result into the view's existing LayoutParams. Each resize helper needs getLayoutParams to be
 * non-null, so the view must already have layout params (e.g. after being inflated with a parent)
 * before it is passed in.
 */
package com.eldelio.limopedia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class UIUtils {

	/**
	 * -1 means "not yet measured". Once set, the value is returned for the rest of the process,
	 * whichever Activity is passed.
	 */
	private static int screenWidth = -1;
	private static int screenHeight = -1;
	public static final double CAR_THUMBNAIL_PERCENTAGE = 0.30;

	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity a) {
		if (screenWidth != -1)
			return screenWidth;
		Display display = a.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width = 0;
		// Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices fall back to
		// Display.getWidth, and @SuppressLint silences the lint check on the newer call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}
		screenWidth = width;
		return width;
	}
	/**
	 * Example: a 1080-pixel-wide screen with 0.30 gives (int) 324.0, which is 324.
	 */
	public static int getSizefromPercentage(Activity a,double denominator) {
		return (int) (getScreenWidth(a) * denominator);
	}
	
	public static void resizeView(View v, int size) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.height = size;
		layout.width = size;
		v.setLayoutParams(layout);
	}
	
	public static void resizePercentageView(View v, Activity a) {
		resizePercentageView(v,CAR_THUMBNAIL_PERCENTAGE,a);
	}
	
	/**
	 * Makes the view square, with both sides set to the given fraction of the screen width.
	 */
	public static void resizePercentageView(View v, double denominator, Activity a) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.width = layout.height = (int) (UIUtils
				.getScreenWidth(a) * denominator);
		v.setLayoutParams(layout);
	}
	
	public static void resizePercentageHeightView(View v, Activity a) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.height = (int) (UIUtils
				.getScreenWidth(a) * CAR_THUMBNAIL_PERCENTAGE);
		v.setLayoutParams(layout);
	}
	
	public static void resizePercentageWidthView(View v, Activity a, int width) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.width = width;
		v.setLayoutParams(layout);
	}
	
	public static void resizePercentageHeightView(View v, Activity a, int height) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.height = height;
		v.setLayoutParams(layout);
	}
	
	/**
	 * Copies the width into the height. A MATCH_PARENT or WRAP_CONTENT width carries over as that
	 * same constant, not as a measured size.
	 */
	public static void makeImageViewSquare(ImageView imv) {
		ViewGroup.LayoutParams layout = imv.getLayoutParams();
		layout.height = layout.width;
		imv.setLayoutParams(layout);
	}
	
	public static void resizePercentageImageView(ImageView v, int width, int height) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.width = width;
		layout.height = height;
		v.setLayoutParams(layout);
	}
	
	public static void resizePercentageView(View v, int width, int height) {
		ViewGroup.LayoutParams layout = v.getLayoutParams();
		layout.width = width;
		layout.height = height;
		v.setLayoutParams(layout);
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity a) {
		if (screenHeight != -1)
			return screenHeight;
		Display display = a.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int height = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight(); // deprecated
		}
		screenHeight = height;
		return height;
	}

}
