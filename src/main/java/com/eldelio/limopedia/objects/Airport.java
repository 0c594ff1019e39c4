package com.eldelio.limopedia.objects;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An airport read from a Google Places text search result. The address parts are filled in later
 * by PickAirport's reverse geocoding.
 */
public class Airport implements Serializable
{
	public static final String NAME = "name";
	public static final String FORMATTED_ADDRESS = "formatted_address";
	public static final String GEOMETRY = "geometry";
	public static final String LOCATION = "location";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	private String name;
	private String formattedAddress;
	private double latitude;
	private double longitude;
	private String state;
	private String stateShort;
	private String city;
	private String cityShort;
	private String country;
	private String countryShort;
	private String zipCode;
	private String establishment;
	private String sublocality;
	private String neighborhood;

	public String getName()
	{
		return name;
	}
	public String getFormattedAddress()
	{
		return formattedAddress;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public String getState()
	{
		return state;
	}
	public void setState(String state)
	{
		this.state = state;
	}
	public void setStateShort(String stateShort)
	{
		this.stateShort = stateShort;
	}
	public String getCity()
	{
		return city;
	}
	public void setCity(String city)
	{
		this.city = city;
	}
	public void setCityShort(String cityShort)
	{
		this.cityShort = cityShort;
	}
	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public void setCountryShort(String countryShort)
	{
		this.countryShort = countryShort;
	}
	public String getZipCode()
	{
		return zipCode;
	}
	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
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

	@Override
	public String toString()
	{
		return name;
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
				JSONObject location = result.getJSONObject(GEOMETRY).getJSONObject(LOCATION);
				Airport airport = new Airport();
				airport.name = result.getString(NAME);
				airport.formattedAddress = result.optString(FORMATTED_ADDRESS);
				airport.latitude = location.getDouble(LAT);
				airport.longitude = location.getDouble(LNG);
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
