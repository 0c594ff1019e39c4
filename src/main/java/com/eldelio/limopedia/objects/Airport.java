package com.eldelio.limopedia.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An airport read from a Google Places text search result. It has a saved address's parts, which
 * PickAirport's reverse geocoding fills in later.
 */
public class Airport extends Location
{
	/**
	 * Keys of a Google Places text search result.
	 */
	public static final String FORMATTED_ADDRESS = "formatted_address";
	public static final String GEOMETRY = "geometry";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	private String formattedAddress;

	public String getFormattedAddress()
	{
		return formattedAddress;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * privateJet is accepted for the caller's sake; the same results are listed either way.
	 * Results that fail to parse are skipped.
	 */
	public static ArrayList<Airport> getListOfAirports(JSONArray results, boolean privateJet)
	{
		ArrayList<Airport> airportsL = new ArrayList<Airport>();
		for(int i=0;i<results.length();i++)
		{
			try
			{
				JSONObject result = results.getJSONObject(i);
				// Places nests the coordinates as geometry.location.lat/lng. A result missing
				// geometry, name, lat or lng is skipped; formatted_address is optional and becomes
				// "" when absent.
				JSONObject location = result.getJSONObject(GEOMETRY).getJSONObject(LOCATION);
				Airport airport = new Airport();
				airport.setName(result.getString(NAME));
				airport.formattedAddress = result.optString(FORMATTED_ADDRESS);
				airport.setLatitude(location.getDouble(LAT));
				airport.setLongitude(location.getDouble(LNG));
				airportsL.add(airport);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return airportsL;
	}
}
