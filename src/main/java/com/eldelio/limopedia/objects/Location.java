/*
 * Converts addresses between Location objects and JSON, and keeps the user's list in the app's
 * shared preferences under "locations". addLocation, editLocation and deleteLocation each load the
 * whole list through getSavedLocations, change it in memory by matching ids, and write all of it
 * back through saveLocations. fromJSON and locationToJSON are the two directions of the
 * per-address mapping. getListOfLocations unwraps the "location" element, so the stored string and
 * server responses go through one parser. addLocations stores a server array without parsing it,
 * so its elements must already carry that wrapping.
 */
package com.eldelio.limopedia.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eldelio.limopedia.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved address. The saved list is kept as a JSONArray string in the same form as the server's
 * GET /locations array, each element wrapped under "location".
 */
public class Location implements Serializable
{
	public static final String LOCATIONS = "locations";
	public static final String LOCATION = "location";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ADDRESS_LINE_1 = "address_line_1";
	public static final String ADDRESS_LINE_2 = "address_line_2";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String COUNTRY = "country";
	public static final String ZIP_CODE = "zip_code";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ESTABLISHMENT = "establishment";
	public static final String AREA = "area";
	public static final String NEIGHBORHOOD = "neighborhood";
	public static final String CITY_SHORT = "city_short";
	public static final String STATE_SHORT = "state_short";
	public static final String COUNTRY_SHORT = "country_short";
	/**
	 * Stays 0 when the JSON has no id. Every list operation matches entries by this value alone,
	 * so two locations without ids count as the same entry.
	 */
	private int id;
	private String name;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String state;
	private String country;
	private String zipCode;
	/**
	 * Latitude and longitude stay 0 when the JSON lacks them, and they are always written out.
	 */
	private double latitude;
	private double longitude;
	private String establishment;
	/**
	 * Read from and written to the JSON key "area" (AREA), not a key named after this field.
	 */
	private String sublocality;
	private String neighborhood;
	private String cityShort;
	private String stateShort;
	private String countryShort;

	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getAddressLine1()
	{
		return addressLine1;
	}
	public void setAddressLine1(String addressLine1)
	{
		this.addressLine1 = addressLine1;
	}
	public String getAddressLine2()
	{
		return addressLine2;
	}
	public String getCity()
	{
		return city;
	}
	public void setCity(String city)
	{
		this.city = city;
	}
	public String getState()
	{
		return state;
	}
	public void setState(String state)
	{
		this.state = state;
	}
	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public String getZipCode()
	{
		return zipCode;
	}
	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public String getEstablishment()
	{
		return establishment;
	}
	public void setEstablishment(String establishment)
	{
		this.establishment = establishment;
	}
	public String getSublocality()
	{
		return sublocality;
	}
	public void setSublocality(String sublocality)
	{
		this.sublocality = sublocality;
	}
	public String getNeighborhood()
	{
		return neighborhood;
	}
	public void setNeighborhood(String neighborhood)
	{
		this.neighborhood = neighborhood;
	}
	public String getCityShort()
	{
		return cityShort;
	}
	public void setCityShort(String cityShort)
	{
		this.cityShort = cityShort;
	}
	public String getStateShort()
	{
		return stateShort;
	}
	public void setStateShort(String stateShort)
	{
		this.stateShort = stateShort;
	}
	public String getCountryShort()
	{
		return countryShort;
	}
	public void setCountryShort(String countryShort)
	{
		this.countryShort = countryShort;
	}

	/**
	 * Falls back to the first address line when the name is null or empty, so a location without a
	 * name still shows its street text.
	 */
	@Override
	public String toString()
	{
		if(!TextUtils.isEmpty(name))
			return name;
		return addressLine1;
	}

	/**
	 * A key is copied only when it is present and not JSON null, so absent fields keep their
	 * defaults: null strings and 0 for id and coordinates. A value of the wrong type, such as an
	 * id of "abc", throws JSONException, and the whole result becomes null rather than a
	 * half-filled object.
	 */
	public static Location fromJSON(JSONObject locationJSON)
	{
		Location location = new Location();
		try
		{
			if(!locationJSON.isNull(ID))
				location.setId(locationJSON.getInt(ID));
			if(!locationJSON.isNull(NAME))
				location.setName(locationJSON.getString(NAME));
			if(!locationJSON.isNull(ADDRESS_LINE_1))
				location.setAddressLine1(locationJSON.getString(ADDRESS_LINE_1));
			if(!locationJSON.isNull(ADDRESS_LINE_2))
				location.addressLine2 = locationJSON.getString(ADDRESS_LINE_2);
			if(!locationJSON.isNull(CITY))
				location.setCity(locationJSON.getString(CITY));
			if(!locationJSON.isNull(STATE))
				location.setState(locationJSON.getString(STATE));
			if(!locationJSON.isNull(COUNTRY))
				location.setCountry(locationJSON.getString(COUNTRY));
			if(!locationJSON.isNull(ZIP_CODE))
				location.setZipCode(locationJSON.getString(ZIP_CODE));
			if(!locationJSON.isNull(LATITUDE))
				location.setLatitude(locationJSON.getDouble(LATITUDE));
			if(!locationJSON.isNull(LONGITUDE))
				location.setLongitude(locationJSON.getDouble(LONGITUDE));
			if(!locationJSON.isNull(ESTABLISHMENT))
				location.setEstablishment(locationJSON.getString(ESTABLISHMENT));
			if(!locationJSON.isNull(AREA))
				location.setSublocality(locationJSON.getString(AREA));
			if(!locationJSON.isNull(NEIGHBORHOOD))
				location.setNeighborhood(locationJSON.getString(NEIGHBORHOOD));
			if(!locationJSON.isNull(CITY_SHORT))
				location.setCityShort(locationJSON.getString(CITY_SHORT));
			if(!locationJSON.isNull(STATE_SHORT))
				location.setStateShort(locationJSON.getString(STATE_SHORT));
			if(!locationJSON.isNull(COUNTRY_SHORT))
				location.setCountryShort(locationJSON.getString(COUNTRY_SHORT));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			location = null;
		}
		return location;
	}

	/**
	 * Every field is written, but JSONObject.put with a null value removes the key. Null strings
	 * are therefore absent from the output, and fromJSON reads them back as null.
	 */
	public static JSONObject locationToJSON(Location location)
	{
		JSONObject locationJSONObject = null;
		try
		{
			locationJSONObject = new JSONObject();
			locationJSONObject.put(ID, location.getId());
			locationJSONObject.put(NAME, location.getName());
			locationJSONObject.put(ADDRESS_LINE_1, location.getAddressLine1());
			locationJSONObject.put(ADDRESS_LINE_2, location.getAddressLine2());
			locationJSONObject.put(CITY, location.getCity());
			locationJSONObject.put(STATE, location.getState());
			locationJSONObject.put(COUNTRY, location.getCountry());
			locationJSONObject.put(ZIP_CODE, location.getZipCode());
			// put with a double throws JSONException for NaN or an infinite coordinate, and the
			// method then returns null.
			locationJSONObject.put(LATITUDE, location.getLatitude());
			locationJSONObject.put(LONGITUDE, location.getLongitude());
			locationJSONObject.put(ESTABLISHMENT, location.getEstablishment());
			locationJSONObject.put(AREA, location.getSublocality());
			locationJSONObject.put(NEIGHBORHOOD, location.getNeighborhood());
			locationJSONObject.put(CITY_SHORT, location.getCityShort());
			locationJSONObject.put(STATE_SHORT, location.getStateShort());
			locationJSONObject.put(COUNTRY_SHORT, location.getCountryShort());
		}
		catch (JSONException e)
		{
			locationJSONObject = null;
			e.printStackTrace();
		}
		return locationJSONObject;
	}

	/**
	 * Reads an array whose elements wrap their data under "location"; elements that fail are
	 * skipped.
	 */
	private static ArrayList<Location> getListOfLocations(JSONArray locations)
	{
		ArrayList<Location> locationsL = new ArrayList<Location>();
		for(int i=0;i<locations.length();i++)
		{
			try
			{
				Location location = fromJSON(locations.getJSONObject(i).getJSONObject(LOCATION));
				if(location!=null)
					locationsL.add(location);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return locationsL;
	}

	/**
	 * Returns null when the "locations" array is missing.
	 */
	public static ArrayList<Location> getListOfLocations(JSONObject locationsObject)
	{
		try
		{
			return getListOfLocations(locationsObject.getJSONArray(LOCATIONS));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds the wrapped array from scratch and overwrites the stored string. If locationToJSON
	 * returns null for an entry, put(LOCATION, null) leaves an empty object, and the next
	 * getSavedLocations drops that entry.
	 */
	private static void saveLocations(Context context, ArrayList<Location> locations)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		JSONArray locationsJSONArray = new JSONArray();
		try
		{
			for(Location location:locations)
				locationsJSONArray.put(new JSONObject().put(LOCATION, locationToJSON(location)));
			editor.remove(LOCATIONS);
			editor.putString(LOCATIONS,locationsJSONArray.toString());
			// commit writes synchronously, so a getSavedLocations call that follows already sees
			// the new list.
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the saved list with the server's list.
	 */
	public static void addLocations(Context context,JSONArray locationsJSONArray)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(LOCATIONS);
		editor.putString(LOCATIONS,locationsJSONArray.toString());
		editor.commit();
	}

	/**
	 * Insert or replace by id. The first saved entry with the same id is replaced in place and
	 * keeps its position; otherwise the location is appended. With saved ids [3, 7], adding id 7
	 * gives [3, 7] with the new data, and adding id 9 gives [3, 7, 9].
	 */
	public static void addLocation(Context context,JSONObject locationJSON)
	{
		Location location = fromJSON(locationJSON);
		ArrayList<Location> locations = getSavedLocations(context);
		boolean found=false;
		for(int i=0;i<locations.size();i++)
		{
			if(locations.get(i).getId()==location.getId())
			{
				locations.set(i, location);
				found = true;
				break;
			}
		}
		if(!found)locations.add(location);
		saveLocations(context, locations);
	}

	/**
	 * Only replaces an entry. When no saved id matches, the list is written back unchanged, so an
	 * unknown location is not added.
	 */
	public static void editLocation(Context context,Location location)
	{
		ArrayList<Location> locations = getSavedLocations(context);
		for(int i=0;i<locations.size();i++)
		{
			if(locations.get(i).getId()==location.getId())
			{
				locations.set(i, location);
				break;
			}
		}
		saveLocations(context, locations);
	}

	/**
	 * Only the argument's id is compared; its other fields need not match the saved copy. The list
	 * is rewritten even when nothing matched.
	 */
	public static void deleteLocation(Context context,Location location)
	{
		ArrayList<Location> locations = getSavedLocations(context);
		for(int i=0;i<locations.size();i++)
		{
			if(locations.get(i).getId()==location.getId())
			{
				locations.remove(i);
				// Stops after one removal, since remove shifts the later entries down one index.
				// Only the first entry with that id is deleted.
				break;
			}
		}
		saveLocations(context, locations);
	}

	/**
	 * Never returns null. No saved string, or a string that is not a JSON array, gives an empty
	 * list. Elements that fail to parse are left out.
	 */
	public static ArrayList<Location> getSavedLocations(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_CONNECTION, Context.MODE_PRIVATE);
		ArrayList<Location> listOfLocations = null;
		try
		{
			// A null default tells "never saved" apart from a saved empty array; both end up as an
			// empty list.
			String locationsSavedString = sharedPreferences.getString(LOCATIONS,null);
			JSONArray locationsJSONArray;
			if(locationsSavedString==null)
				locationsJSONArray = new JSONArray();
			else
				locationsJSONArray = new JSONArray(locationsSavedString);
			listOfLocations = getListOfLocations(locationsJSONArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			listOfLocations = new ArrayList<Location>();
		}
		return listOfLocations;
	}
}
