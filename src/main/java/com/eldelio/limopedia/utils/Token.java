/*
 * Stores and reads the login token and user id in the private preferences file named by
 * Constants.SHARED_PREFS_CONNECTION. saveToken writes both keys in one editor, removeToken clears
 * them and "email", and each getter returns null for a key that was never written.
 */
package com.eldelio.limopedia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Token {
	public final static String TOKEN = "token";

	/**
	 * commit writes synchronously before returning, and the method returns true in every case.
	 */
	public static boolean saveToken(Context c, String token, String user_id) {
		SharedPreferences preferences = c.getSharedPreferences(
				Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(TOKEN);
		editor.remove("id");
		editor.putString(TOKEN, token);
		editor.putString("id", user_id);
		editor.commit();
		return true;
	}

	public static boolean removeToken(Context c) {
		SharedPreferences preferences = c.getSharedPreferences(
				Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(TOKEN);
		editor.remove("email");
		editor.remove("id");
		editor.commit();
		return true;
	}

	public static String getToken(Context c) {
		SharedPreferences preferences = c.getSharedPreferences(
				Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		return preferences.getString(TOKEN, null);
	}

	public static String getUserID(Context c) {
		SharedPreferences preferences = c.getSharedPreferences(
				Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		return preferences.getString("id", null);
	}

	/**
	 * No method in this class writes "email"; here it is only read, and removeToken clears it.
	 */
	public static String getUserEmail(Context c) {
		SharedPreferences preferences = c.getSharedPreferences(
				Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		return preferences.getString("email", null);
	}
}
