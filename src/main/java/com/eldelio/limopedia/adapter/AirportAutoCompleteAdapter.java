/*
 * Supplies Places Autocomplete suggestions to an autocomplete view hosted by PickAirport. The
 * Filter's performFiltering posts showLoading to the UI thread, then calls autocomplete on its
 * worker thread. autocomplete sends the typed text to the autocomplete endpoint and returns each
 * prediction's description. publishResults stores that list in resultList, which getCount and
 * getItem read, and then refreshes or invalidates the dropdown. Each request opens its own
 * DefaultHttpClient, shuts it down in finally, and yields null on a caught exception.
 */
package com.eldelio.limopedia.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.eldelio.limopedia.PickAirport;
import com.eldelio.limopedia.utils.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportAutoCompleteAdapter extends ArrayAdapter<String>
{
	/**
	 * Endpoint queried by manualPlacesAutoCompleteSearch.
	 */
	public static final String GOOGLE_PLACES_AUTO_COMPLETE = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
	public static final String GOOGLE_PLACES_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";

	public static final String GOOGLE_REVERSE_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	public static final String LOCALITY = "locality";
	public static final String COUNTRY = "country";
	static final String COLON = "%3A";

	/**
	 * Replaces the '+' that URLEncoder writes for each space.
	 */
	static final String SPACE = "%20";
	public static final String KEY = "key";
	
	public static final String QUERY = "query";
	public static final String ROUTE = "route";
	public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
	public static final String POSTAL_CODE = "postal_code";
	static final String VERTICAL_BAR = "%7C";
	
	/**
	 * Current suggestions, set only in publishResults on the UI thread and read by getCount and
	 * getItem.
	 */
	private ArrayList<String> resultList;
	
	public int status = 0;

	public AirportAutoCompleteAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
	}
	
	@Override
	public int getCount()
	{
		return resultList.size();
	}
	
	@Override
	public String getItem(int index)
	{
		return resultList.get(index);
	}
	
	@Override
	public Filter getFilter()
	{
		Filter filter = new Filter()
		{
			// Runs on the worker thread; showLoading is posted to the UI thread because views may
			// only be changed there.
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				((PickAirport) getContext()).runOnUiThread(new Runnable()
				{
					@Override 
					public void run() 
					{
						if (getContext() instanceof PickAirport)
						{
							((PickAirport) getContext()).showLoading();
						}
					}
				});
				
				// A null constraint leaves values null and count 0, so publishResults keeps the
				// old list and invalidates the dropdown.
				FilterResults filterResults = new FilterResults();
				Log.v(this.getClass().getName(), "FILTER "+constraint);
				if (constraint != null)
				{
					// Retrieve the autocomplete results into a new list; a failed search (null) gives
					// an empty one. The shown list is swapped only in publishResults, on the UI thread.
					ArrayList<String> foundList = autocomplete(constraint.toString());
					if (foundList == null)
						foundList = new ArrayList<String>();
					// Assign the data to the FilterResults
					filterResults.values = foundList;
					filterResults.count = foundList.size();
					Log.v(this.getClass().getName(), filterResults.count + " size");
				}
				return filterResults;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Hides the loading indicator that performFiltering showed under PickAirport.
				if (getContext() instanceof PickAirport)
				{
					((PickAirport) getContext()).hideLoading();
				}
				if (results != null && results.values != null)
				{
					resultList = (ArrayList<String>) results.values;
				}
				// A count of zero calls notifyDataSetInvalidated, which signals that no valid data
				// is available; any results call notifyDataSetChanged instead.
				if (results != null && results.count > 0)
				{
					notifyDataSetChanged();
				}
				else
				{
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}
	
	/**
	 * Blocks on the network and is called from performFiltering's worker thread; returns null when
	 * the request fails.
	 */
	public ArrayList<String> autocomplete(String input)
	{
		return (ArrayList<String>) manualPlacesAutoCompleteSearch(input);
	}
	
	/**
	 * Builds the autocomplete URL from the encoded text, the key and the device language, and
	 * returns each prediction's description in order. Returns an empty list for a non-OK status
	 * and null on a caught exception.
	 */
	protected static List<String> manualPlacesAutoCompleteSearch(String name)
	{
		try
        {
			Log.e("QUERY", "query : "+name);
			// For example, Miami Intl encodes to Miami+Intl and then becomes Miami%20Intl; a
			// literal plus is already %2B and stays unchanged.
			name = URLEncoder.encode(name, Charset.defaultCharset().displayName());
			Log.e("QUERY", "query : "+name);
			name = name.replaceAll("\\+", SPACE);
			Log.e("QUERY", "query : "+name);
        }
        catch (UnsupportedEncodingException e) {
                e.printStackTrace();
        }
		String fetchPath = GOOGLE_PLACES_AUTO_COMPLETE + "?"
				+ "input" + "=" + name + "&"
				+ KEY + "=" + Constants.GOOGLE_PLACES_KEY
				+ "&sensor=true&language=" + Locale.getDefault().getLanguage();
		Log.e("MANUAL PLACES SEARCH", "fetching path : " + GOOGLE_PLACES_AUTO_COMPLETE + "?" + "input" + "=" + name);
		
		HttpGet httpGet = new HttpGet(fetchPath);
		HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // Reads the UTF-8 body one character at a time before parsing it.
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1)
            {
                stringBuilder.append((char) b);
            }

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            
            
            List<String> retList = new ArrayList<String>();
            Log.e("MANUAL PLACES SEARCH", "result "+stringBuilder);
            if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
            {
                JSONArray results = jsonObject.getJSONArray("predictions");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    
                    String fAddress = result.getString("description");
                    
                    retList.add(fAddress);
                }
            }
            return retList;
        }
        catch (ClientProtocolException e) {
            Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
        } catch (IOException e) {
            Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
        } catch (JSONException e) {
            Log.e("MANUAL GEOCODING", "Error parsing Google geocode webservice response.", e);
        } finally {
            // Runs on every exit, including the return above.
            client.getConnectionManager().shutdown();
        }
        
		return null;
	}
}
