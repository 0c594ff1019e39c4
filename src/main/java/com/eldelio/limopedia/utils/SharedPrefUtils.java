/*
 * Reads and writes string entries in one private preferences file named by
 * Constants.SHARED_PREFS_CONNECTION. Every helper opens that same file, so a key saved by one is
 * seen by the others.
 */
package com.eldelio.limopedia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

	public static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
	}

	public static void saveString(Context c, String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(c).edit();
		editor.putString(key, value);
		// commit() writes synchronously, so a read made right after this returns already sees the
		// new value.
		editor.commit();
	}

	public static void clearString(Context c, String key) {
		SharedPreferences.Editor editor = getSharedPreferences(c).edit();
		editor.remove(key);
		// Removing a key that isn't stored leaves the file unchanged; containsKey then reports
		// false either way.
		editor.commit();
	}

	public static boolean containsKey(Context c, String key) {
		return getSharedPreferences(c).contains(key);
	}
}
