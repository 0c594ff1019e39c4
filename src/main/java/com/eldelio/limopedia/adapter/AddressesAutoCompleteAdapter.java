/*
 * Supplies address suggestions to an autocomplete view and offers static lookups against Google
 * web services. Typing runs the Filter: performFiltering, on a worker thread, calls autocomplete,
 * which queries the Places Autocomplete endpoint and returns the prediction descriptions.
 * publishResults then puts them into resultList on the UI thread, and getCount and getItem read
 * that list. The static manualGeoCodingCall and manualPlacesSearch call the Geocoding and Places
 * Text Search endpoints and turn their results into AddressLoc objects with coordinates. Each
 * request opens its own DefaultHttpClient, shuts its connection manager down in finally, and
 * returns null when the request or the JSON parsing throws.
 */
package com.eldelio.limopedia.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.eldelio.limopedia.NewAddressLocation;
import com.eldelio.limopedia.objects.AddressLoc;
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

public class AddressesAutoCompleteAdapter extends ArrayAdapter<String>
{
	/**
	 * Endpoint used by manualPlacesAutoCompleteSearch, which appends the input, key, sensor and
	 * language parameters.
	 */
	public static final String GOOGLE_PLACES_AUTO_COMPLETE = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
	/**
	 * Percent-encoded vertical bar, which separates the two filters inside the components
	 * parameter.
	 */
	static final String VERTICAL_BAR = "%7C";
	/**
	 * Percent-encoded space that replaces literal spaces in built URLs, because HttpGet parses its
	 * string as a URI and a URI does not accept raw spaces.
	 */
	static final String SPACE = "%20";
	public static final String QUERY = "query";
	public static final String GOOGLE_PLACES_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";

	public static final String GOOGLE_REVERSE_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * Type names compared with the types arrays of geocode address components in
	 * manualGeoCodingCall; COUNTRY also names the country filter in the components parameter.
	 */
	public static final String LOCALITY = "locality";
	public static final String COUNTRY = "country";
	/**
	 * Percent-encoded colon that joins each component name to its value in the components filter,
	 * as in country%3AUS.
	 */
	static final String COLON = "%3A";

	public static final String KEY = "key";
	public static final String ROUTE = "route";
	public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
	public static final String POSTAL_CODE = "postal_code";
	
	/**
	 * Suggestions read by getCount and getItem in place of the ArrayAdapter's own storage;
	 * publishResults replaces the list as a whole.
	 */
	private ArrayList<String> resultList;
	
	public int status = 0;

	/**
	 * The resource id goes to ArrayAdapter, which inflates each suggestion row from it; the row
	 * text comes from getItem and so from resultList.
	 */
	public AddressesAutoCompleteAdapter(Context context, int textViewResourceId)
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
		// Builds a new Filter on each call; for each constraint the framework runs
		// performFiltering and then publishResults with its results.
		Filter filter = new Filter()
		{
			// Runs on the Filter's worker thread, so the network call inside autocomplete does not
			// block the UI; showLoading is posted to the UI thread because views may only be
			// changed there.
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				((NewAddressLocation) getContext()).runOnUiThread(new Runnable()
				{
					@Override 
					public void run() 
					{
						if (getContext() instanceof NewAddressLocation)
						{
							((NewAddressLocation) getContext()).showLoading();
						}
					}
				});
				
				// With a null constraint, values stays null and count stays 0, so publishResults
				// keeps the previous list and invalidates the view.
				FilterResults filterResults = new FilterResults();
				Log.v(this.getClass().getName(), "FILTER "+constraint);
				if (constraint != null)
				{
					// Retrieve the autocomplete results; a failed search (null) gives an empty list.
					ArrayList<String> list = autocomplete(constraint.toString());
					if (list == null)
						list = new ArrayList<String>();
					// Assign the data to the FilterResults; publishResults hands it to resultList on
					// the UI thread.
					filterResults.values = list;
					filterResults.count = list.size();
					Log.v(this.getClass().getName(), filterResults.count + " size");
				}
				return filterResults;
			}
			
			// Runs on the UI thread after performFiltering. resultList is replaced only when
			// values is set; a count of zero calls notifyDataSetInvalidated and any other count
			// calls notifyDataSetChanged.
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				if (getContext() instanceof NewAddressLocation)
				{
					((NewAddressLocation) getContext()).hideLoading();
				}
				if (results != null && results.values != null)
				{
					resultList = (ArrayList<String>) results.values;
				}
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
	 * Blocking call that returns the description strings from manualPlacesAutoCompleteSearch. The
	 * cast holds because that method builds an ArrayList, and a null result from a failed request
	 * passes through unchanged.
	 */
	public ArrayList<String> autocomplete(String input)
	{
		return (ArrayList<String>) manualPlacesAutoCompleteSearch(input);
	}
	
	/**
	 * Geocodes a free-text address, restricted by the components parameter to administrative_area
	 * FL and country US, and returns one AddressLoc per street-level result. Returns an empty list
	 * when the status is not OK, such as ZERO_RESULTS, and null when the request or parsing
	 * throws.
	 */
	public static List<AddressLoc> manualGeoCodingCall(String name)
	{
		// The name is URL encoded, so characters such as & or # in it stay part of the address.
		String fetchPath = GOOGLE_REVERSE_GEOCODE_URL + "?"
				+ "address=" + Uri.encode(name)
				+ "&components=administrative_area" + COLON + "FL" + VERTICAL_BAR + COUNTRY + COLON + "US&sensor=true&language=" + Locale.getDefault().getLanguage();
		// Uri.encode already escapes the spaces in the name; this catches any space left in the
		// rest of the path.
		fetchPath = fetchPath.replaceAll(" ", SPACE);
		Log.e("MANUAL GEOCODING", "fetching path : "+fetchPath);
		
		HttpGet httpGet = new HttpGet(fetchPath);
		HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // Decodes the body as UTF-8 and copies it one character at a time into stringBuilder,
            // then parses it as a whole.
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1)
            {
                stringBuilder.append((char) b);
            }

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            
            
            List<AddressLoc> retList = new ArrayList<AddressLoc>();
            // Only an OK status carries results; any other status leaves retList empty.
            if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
            {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                	// proceed starts true and any type other than route or street_address clears
                	// it, so a result typed [route] is kept while one typed [route, political] is
                	// dropped.
                	boolean proceed = true;
                    JSONObject result = results.getJSONObject(i);
                    JSONArray resultTypes = result.getJSONArray("types");
                    // Only street-level results are kept
                    for (int j = 0; j < resultTypes.length(); j ++)
                    {
                    	String resultType = resultTypes.getString(j);
                    	if (resultType.equals("route") || resultType.equals("street_address"))
                    	{
                    		proceed = proceed && true;
                    	}
                    	else
                    	{
                    		proceed = false;
                    	}
                    }
                    if (proceed)
                    {
                    	Log.e("MANUAL GEOCODING", "entry :"+result.toString());
	                    JSONArray addressComponents = result.getJSONArray("address_components");
	                    
	                    // The feature name holds the full formatted address, and the coordinates
	                    // come from geometry.location.
	                    AddressLoc address = new AddressLoc(Locale.getDefault());
	
	                    address.setFeatureName(result.getString("formatted_address"));
	                    JSONObject location;
	                    location = result.getJSONObject("geometry").getJSONObject("location");
	                    address.setLatitude(location.getDouble("lat"));
	                    address.setLongitude(location.getDouble("lng"));
	                  
	                    // A component can list several types, and each matching type fills its
	                    // field; a later component with the same type overwrites an earlier one.
	                    for (int j = 0; j < addressComponents.length(); j++)
	                    {
	                    	JSONObject component = addressComponents.getJSONObject(j);
	                    	
	                        Log.e("ADDRESS COMPONENT", component.toString());
	                        JSONArray types = component.getJSONArray("types");
	                        
	                        for (int k = 0; k < types.length(); k++) {
	                        	String type = types.getString(k);
	                        	if (type.equals(LOCALITY)) {
	                                // The short name goes into cityShort and the long name into
	                                // the locality.
	                                address.cityShort = component.getString("short_name");
	                                address.setLocality(component.getString("long_name"));
	                            }
	                            if (type.equals(ADMINISTRATIVE_LEVEL_1)){
	                            	address.stateShort = component.getString("short_name");
	                                address.setAdminArea(component.getString("long_name"));
	                            }
	                            if (type.equals(POSTAL_CODE)) {
	                                address.setPostalCode(component.getString("short_name"));
	                            }
	                            if(type.equals(COUNTRY)){
	                                address.setCountryName(component.getString("long_name"));
	                                address.countryShort = component.getString("short_name");
	                            }
	                            if(type.equals(ROUTE))
	                            {
	                            	address.setAddressLine(1,component.getString("short_name"));
	                            }
	                        }
	                    }
	                    
	                    retList.add(address);
                    }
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
            // Runs after the return or after any caught exception, and releases the connections of
            // this call's client.
            client.getConnectionManager().shutdown();
        }
        
		// Reached only after one of the exceptions above was caught.
		return null;
	}
	
	

	/**
	 * Runs a Places Text Search for the name and returns one AddressLoc per result, holding its
	 * formatted address and coordinates, with no street-level type check. Like
	 * manualGeoCodingCall, it returns an empty list for a non-OK status and null on a caught
	 * exception.
	 */
	protected static List<AddressLoc> manualPlacesSearch(String name)
	{
		String fetchPath = GOOGLE_PLACES_URL + "?"
				+ QUERY + "=" + Uri.encode(name) + "&"
				+ KEY + "=" + Constants.GOOGLE_PLACES_KEY
				+ "&components=administrative_area" + COLON + "FL" + VERTICAL_BAR + COUNTRY + COLON + "US&sensor=true&language=" + Locale.getDefault().getLanguage();
		fetchPath = fetchPath.replaceAll(" ", SPACE);
		// The logged path holds only the raw query, without the key or the other parameters.
		Log.e("MANUAL PLACES SEARCH", "fetching path : " + GOOGLE_PLACES_URL + "?" + QUERY + "=" + name);
		
		HttpGet httpGet = new HttpGet(fetchPath);
		HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1)
            {
                stringBuilder.append((char) b);
            }

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            
            
            List<AddressLoc> retList = new ArrayList<AddressLoc>();
            Log.e("MANUAL PLACES SEARCH", "result "+stringBuilder);
            if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
            {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    
                    Log.e("MANUAL GEOCODING", "entry :"+result.toString());
                    AddressLoc address = new AddressLoc(Locale.getDefault());
                    address.setFeatureName(result.getString("formatted_address"));
                    JSONObject location;
                    location = result.getJSONObject("geometry").getJSONObject("location");
                    address.setLatitude(location.getDouble("lat"));
                    address.setLongitude(location.getDouble("lng"));
                    
                    retList.add(address);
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
            client.getConnectionManager().shutdown();
        }
        
		return null;
	}
	/**
	 * Fetches autocomplete predictions for the typed text and returns their description strings in
	 * the order the service lists them.
	 */
	protected static List<String> manualPlacesAutoCompleteSearch(String name)
	{
		try
        {
			Log.e("QUERY", "query : "+name);
			// URLEncoder writes spaces as '+', and the next step turns them into %20, so Main St
			// becomes Main%20St. A '+' typed by the user is already %2B and is left alone. If the
			// charset name is not supported, the raw text goes into the URL.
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
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            while ((b = stream.read()) != -1)
            {
                stringBuilder.append((char) b);
            }

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            
            
            List<String> retList = new ArrayList<String>();
            Log.e("MANUAL PLACES SEARCH", "result "+stringBuilder);
            // A status other than OK, such as ZERO_RESULTS, leaves the list empty rather than
            // null.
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
            client.getConnectionManager().shutdown();
        }
        
		// Null here means the request or parsing failed; autocomplete passes it on, and
		// performFiltering turns it into an empty list.
		return null;
	}
}
