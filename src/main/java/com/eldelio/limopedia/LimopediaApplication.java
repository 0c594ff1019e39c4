package com.eldelio.limopedia;

import android.app.Application;

import com.eldelio.limopedia.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what the activities and adapters expect to be ready before any of them runs.
 */
public class LimopediaApplication extends Application {

	/**
	 * ImageLoader's singleton is initialised before any activity starts. The Places key is copied
	 * into a static field so code without a Context can read it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Constants.GOOGLE_PLACES_KEY = getString(R.string.google_places_key);
	}
}
