/*
 * Reads the signed-in user from server JSON and keeps that raw JSON in shared preferences under
 * "user". getCurrentUser parses the stored string back through fromJSON. saveUserToken hands the
 * user's auth token and id to Token. kickout clears both the token and the stored user, sends a
 * local "kickout" broadcast, and opens Login as a fresh task.
 */
package com.eldelio.limopedia.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.eldelio.limopedia.Login;
import com.eldelio.limopedia.utils.Constants;
import com.eldelio.limopedia.utils.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
	public static final String USER = "user";
	public static final String ID = "id";
	public static final String AUTH_TOKEN = "auth_token";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String COUNTRY = "country";
	public static final String ZIP_CODE = "zip_code";
	/**
	 * The id is kept as text, so it can be passed to Token as a string whether the server sent a
	 * number or a string.
	 */
	private String id;
	private String authToken;
	private String firstName;
	private String lastName;
	private String email;
	private String mobileNumber;
	private String address;
	private String city;
	private String country;
	private String zipCode;

	public String getFirst_name()
	{
		return firstName;
	}
	public String getLast_name()
	{
		return lastName;
	}
	public String getEmail()
	{
		return email;
	}
	public String getMobileNumber()
	{
		return mobileNumber;
	}
	public String getAddress()
	{
		return address;
	}
	public String getCity()
	{
		return city;
	}
	public String getCountry()
	{
		return country;
	}
	public String getZipCode()
	{
		return zipCode;
	}

	/**
	 * No field is ever null. A missing or JSON-null key becomes "", and optString turns numbers
	 * into text, so an id of 42 becomes "42".
	 */
	public static User fromJSON(JSONObject userJSON)
	{
		User user = new User();
		user.id = userJSON.isNull(ID) ? "" : userJSON.optString(ID);
		user.authToken = userJSON.isNull(AUTH_TOKEN) ? "" : userJSON.optString(AUTH_TOKEN);
		user.firstName = userJSON.isNull(FIRST_NAME) ? "" : userJSON.optString(FIRST_NAME);
		user.lastName = userJSON.isNull(LAST_NAME) ? "" : userJSON.optString(LAST_NAME);
		user.email = userJSON.isNull(EMAIL) ? "" : userJSON.optString(EMAIL);
		user.mobileNumber = userJSON.isNull(PHONE) ? "" : userJSON.optString(PHONE);
		user.address = userJSON.isNull(ADDRESS) ? "" : userJSON.optString(ADDRESS);
		user.city = userJSON.isNull(CITY) ? "" : userJSON.optString(CITY);
		user.country = userJSON.isNull(COUNTRY) ? "" : userJSON.optString(COUNTRY);
		user.zipCode = userJSON.isNull(ZIP_CODE) ? "" : userJSON.optString(ZIP_CODE);
		return user;
	}

	public static void saveUserToken(Context context, User user)
	{
		Token.saveToken(context, user.authToken, user.id);
	}

	/**
	 * Stores the JSON exactly as given, overwriting any previous user. The stored form is what
	 * getCurrentUserJSON later parses.
	 */
	public static void saveCurrentUser(Context context, JSONObject userJSON)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(USER, userJSON.toString());
		editor.commit();
	}

	/**
	 * Returns null when nothing is saved, or when the saved text does not parse as a JSON object.
	 */
	public static JSONObject getCurrentUserJSON(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		String userSavedString = sharedPreferences.getString(USER, null);
		if(userSavedString == null)
			return null;
		try
		{
			return new JSONObject(userSavedString);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null means no user is saved. Otherwise the result comes from fromJSON, so all of its fields
	 * are non-null strings.
	 */
	public static User getCurrentUser(Context context)
	{
		JSONObject userJSON = getCurrentUserJSON(context);
		if(userJSON == null)
			return null;
		return fromJSON(userJSON);
	}

	/**
	 * The token and the saved user are cleared before the broadcast and the Login launch, so
	 * anything those steps start already sees the signed-out state.
	 */
	public static void kickout(Context context)
	{
		Token.removeToken(context);
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(USER);
		editor.commit();

		Intent kickoutIntent = new Intent("kickout");
		kickoutIntent.setPackage(context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(kickoutIntent);

		Intent intent = new Intent(context, Login.class);
		// NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK drops the existing
		// back stack, so Back from Login cannot return to screens that need a signed-in user.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
