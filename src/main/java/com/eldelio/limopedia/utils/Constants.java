/*
 * Holds app-wide constants, among them the shared-preferences file name under which Token keeps
 * login data.
 */
package com.eldelio.limopedia.utils;

public class Constants {
	/**
	 * Other
	 */
	public static final String SHARED_PREFS_CONNECTION = "LIMOPEDIA_SHARED";
	public final static String SERVER_TIMEZONE = "EDT";
	public static String GOOGLE_PLACES_KEY;
	public static final boolean ADD_UNSPECIFIED_FOR_NO_PAYMENT = false;

}
