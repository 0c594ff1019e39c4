/*
 * Converts reservations between JSON and Reservation objects and keeps a list of them in shared
 * preferences under "reservations". addReservation and deleteReservation each load the whole list
 * through getSavedReservations, change it in memory by id, and write all of it back through
 * saveReservations. The reservation time is stored as text in TimeUtils.DATE_TIME_ZONE_FORMAT in
 * both directions, so fromJSON and reservationToJSON must keep using the same format.
 */
package com.eldelio.limopedia.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldelio.limopedia.utils.Constants;
import com.eldelio.limopedia.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reservation read from the server. Reservations waiting to be rated are kept as a JSONArray
 * string in the same form as the server's reservation lists, each element wrapped under
 * "reservation".
 */
public class Reservation implements Serializable
{
	/**
	 * Declaration order is significant: PaymentDetails turns an int extra into a type with
	 * values()[n], so reordering or inserting constants changes which type a passed number means.
	 */
	public enum ReservationType
	{
		FROM_AIRPORT, TO_AIRPORT, POINT_TO_POINT, BY_THE_HOUR, GROUP_TRAVEL,
		FROM_PRIVATE_JET_AIRPORT, TO_PRIVATE_JET_AIRPORT, ROUND_TRIP_FROM_AIRPORT,
		ROUND_TRIP_TO_AIRPORT, ROUND_TRIP_POINT_TO_POINT
	}

	public static final String RESERVATIONS = "reservations";
	public static final String RESERVATION = "reservation";
	public static final String ID = "id";
	public static final String TO_CITY = "to_city";
	public static final String AIRPORT_NAME = "airport_name";
	public static final String RESERVATION_TIME = "reservation_time";
	/**
	 * Stays -1 when the JSON has no id. Matching by id then treats every reservation without an id
	 * as the same entry.
	 */
	private int id = -1;
	private String toCity;
	private String airportName;
	private Calendar reservationTime;

	public int getId()
	{
		return id;
	}
	public String getToCity()
	{
		return toCity;
	}
	public String getAirportName()
	{
		return airportName;
	}
	public Calendar getReservationTime()
	{
		return reservationTime;
	}

	/**
	 * Lowercases the constant's name, for example ROUND_TRIP_TO_AIRPORT becomes
	 * "round_trip_to_airport". Locale.US keeps the result independent of the device language's
	 * casing rules.
	 */
	public static String reservationTypeToString(ReservationType reservationType)
	{
		return reservationType.name().toLowerCase(Locale.US);
	}

	/**
	 * A key is copied only when it is present and not JSON null; absent fields stay -1 or null. A
	 * value of the wrong type, such as an id of "abc", throws JSONException, and the whole result
	 * becomes null.
	 */
	public static Reservation fromJSON(JSONObject reservationJSON)
	{
		Reservation reservation = new Reservation();
		try
		{
			if(!reservationJSON.isNull(ID))
				reservation.id = reservationJSON.getInt(ID);
			if(!reservationJSON.isNull(TO_CITY))
				reservation.toCity = reservationJSON.getString(TO_CITY);
			if(!reservationJSON.isNull(AIRPORT_NAME))
				reservation.airportName = reservationJSON.getString(AIRPORT_NAME);
			if(!reservationJSON.isNull(RESERVATION_TIME))
				reservation.reservationTime = TimeUtils.getCalendarFromFormat(reservationJSON.getString(RESERVATION_TIME), TimeUtils.DATE_TIME_ZONE_FORMAT);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			reservation = null;
		}
		return reservation;
	}

	/**
	 * Requires a non-null reservationTime, because getTime() is called on it unconditionally. A
	 * null toCity or airportName removes that key from the output rather than writing JSON null.
	 */
	public static JSONObject reservationToJSON(Reservation reservation)
	{
		JSONObject reservationJSONObject = null;
		try
		{
			reservationJSONObject = new JSONObject();
			reservationJSONObject.put(ID, reservation.getId());
			reservationJSONObject.put(TO_CITY, reservation.getToCity());
			reservationJSONObject.put(AIRPORT_NAME, reservation.getAirportName());
			reservationJSONObject.put(RESERVATION_TIME, TimeUtils.formatDate(reservation.getReservationTime().getTime(), TimeUtils.DATE_TIME_ZONE_FORMAT));
		}
		catch (JSONException e)
		{
			reservationJSONObject = null;
			e.printStackTrace();
		}
		return reservationJSONObject;
	}

	/**
	 * Reads an array whose elements wrap their data under "reservation"; elements that fail are
	 * skipped.
	 */
	private static ArrayList<Reservation> getListOfReservations(JSONArray reservations)
	{
		ArrayList<Reservation> reservationsL = new ArrayList<Reservation>();
		for(int i=0;i<reservations.length();i++)
		{
			try
			{
				Reservation reservation = fromJSON(reservations.getJSONObject(i).getJSONObject(RESERVATION));
				if(reservation!=null)
					reservationsL.add(reservation);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return reservationsL;
	}

	/**
	 * Returns null when the "reservations" array is missing.
	 */
	public static ArrayList<Reservation> getListOfReservations(JSONObject reservationsObject)
	{
		try
		{
			return getListOfReservations(reservationsObject.getJSONArray(RESERVATIONS));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps each entry as {"reservation": {...}} so getSavedReservations can read it with the same
	 * parser as server lists. commit writes synchronously, so the next read sees the change.
	 */
	private static void saveReservations(Context context, ArrayList<Reservation> reservations)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		JSONArray reservationsJSONArray = new JSONArray();
		try
		{
			for(Reservation reservation:reservations)
				reservationsJSONArray.put(new JSONObject().put(RESERVATION, reservationToJSON(reservation)));
			editor.remove(RESERVATIONS);
			editor.putString(RESERVATIONS,reservationsJSONArray.toString());
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Insert or replace by id. With saved ids [5, 8], adding id 8 replaces the second entry in
	 * place, and adding id 2 gives [5, 8, 2].
	 */
	public static void addReservation(Context context,JSONObject reservationJSON)
	{
		Reservation reservation = fromJSON(reservationJSON);
		ArrayList<Reservation> reservations = getSavedReservations(context);
		boolean found=false;
		for(int i=0;i<reservations.size();i++)
		{
			if(reservations.get(i).getId()==reservation.getId())
			{
				reservations.set(i, reservation);
				found = true;
				break;
			}
		}
		if(!found)reservations.add(reservation);
		saveReservations(context, reservations);
	}

	/**
	 * Removes only the first saved entry whose id equals the argument's. The list is rewritten
	 * even when nothing matched.
	 */
	public static void deleteReservation(Context context,Reservation reservation)
	{
		ArrayList<Reservation> reservations = getSavedReservations(context);
		for(int i=0;i<reservations.size();i++)
		{
			if(reservations.get(i).getId()==reservation.getId())
			{
				reservations.remove(i);
				break;
			}
		}
		saveReservations(context, reservations);
	}

	/**
	 * Never returns null. No saved string, or text that is not a JSON array, gives an empty list,
	 * and elements that fail to parse are left out.
	 */
	public static ArrayList<Reservation> getSavedReservations(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		ArrayList<Reservation> listOfReservations = null;
		try
		{
			String reservationsSavedString = sharedPreferences.getString(RESERVATIONS,null);
			JSONArray reservationsJSONArray;
			if(reservationsSavedString==null)
				reservationsJSONArray = new JSONArray();
			else
				reservationsJSONArray = new JSONArray(reservationsSavedString);
			listOfReservations = getListOfReservations(reservationsJSONArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			listOfReservations = new ArrayList<Reservation>();
		}
		return listOfReservations;
	}
}
