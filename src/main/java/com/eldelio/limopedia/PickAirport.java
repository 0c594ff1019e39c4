/*
 * Lets the user search for an airport by text and then returns or forwards the chosen airport with
 * its address details. Each edit filters the adapter's current airports, and when the filter
 * leaves nothing visible, GetGooglePlacesTask queries the Google Places text search for airports
 * and refills the adapter. Tapping a row runs GetLatLngLocationInfo, which reverse-geocodes the
 * airport's coordinates with the Google Geocoding API and fills in city, state, country and
 * related fields. If country, city and state are all found, it either opens a follow-up screen for
 * private-jet flows or sets RESULT_OK with the airport and finishes. Both tasks are kept in fields
 * so onDestroy can cancel them.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.utils.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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

public class PickAirport extends LimopediaBaseActivity implements TextWatcher, Filter.FilterListener {

	EditText searchAirportET;
	ListView airportsList;
	ArrayAdapter<Airport> adapter;
	TextView activityTitleTV;

    /**
     * The newest search task. onFilterComplete cancels it before starting another, so a cancelled
     * search runs onCancelled instead of onPostExecute and cannot refill the adapter after it has
     * been replaced.
     */
    GetGooglePlacesTask getGooglePlacesTask;
    /**
     * The lookup started by the most recent tap. onDestroy uses it to cancel the task and dismiss
     * its dialog.
     */
    GetLatLngLocationInfo getLatLngLocationInfo;
    Reservation.ReservationType reservationType;

	/**
	 * Set from reservationType in onCreate and passed to Airport.getListOfAirports when search
	 * results are turned into adapter items.
	 */
	boolean privateJet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        actionBar.setCustomView(R.layout.action_bar_activity_to_airport);
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);

        activityTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_activity_reservation_title);

        // request_type picks the title: pick-from shows pick-up and pick-to shows drop-off. Any
        // other value leaves the layout's default title.
        switch (getIntent().getIntExtra("request_type", -1)){
            case FromToAirport.REQUEST_PICK_AIRPORT_FROM:
                activityTitleTV.setText(R.string.Pick_up);
                break;
            case FromToAirport.REQUEST_PICK_AIRPORT_TO:
                activityTitleTV.setText(R.string.drop_off);
                break;
        }

        // reservation_type must be a valid ReservationType ordinal. A missing extra gives 0, which
        // selects the first constant.
        reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type", 0)];
        // Types other than these four leave privateJet at its initial false.
        switch (reservationType){
            case FROM_PRIVATE_JET_AIRPORT:
            case TO_PRIVATE_JET_AIRPORT:
                privateJet = true;
                break;
            case FROM_AIRPORT:
            case TO_AIRPORT:
                privateJet = false;
                break;
        }

		// The layout must be set before initView, because initView looks up its views by id.
		setContentView(R.layout.activity_pick_airport);
		initView();
	}
	@Override
	protected void onDestroy() {
        // Cancelling the search makes onCancelled run instead of onPostExecute, so the adapter is
        // not touched after destroy and the loading indicator is hidden. Cancelling the airport
        // lookup keeps its onPostExecute from starting screens after destroy, so its dialog is
        // dismissed here.
        if (getGooglePlacesTask != null)getGooglePlacesTask.cancel(true);
        if (getLatLngLocationInfo != null) {
            getLatLngLocationInfo.cancel(true);
            // The dialog is never null here, because AsyncTask.execute runs onPreExecute on the
            // calling thread before it returns.
            getLatLngLocationInfo.dialog.dismiss();
        }

		super.onDestroy();
	}

	private void initView() {
		searchAirportET = (EditText)findViewById(R.id.pick_airport_search_et);
		airportsList = (ListView)findViewById(R.id.pick_airport_list);

		searchAirportET.addTextChangedListener(this);

		// The adapter starts empty and only gets items from search results. So the first
		// keystroke's filter finds nothing and triggers a network search.
		adapter = new ArrayAdapter<Airport>(mContext, R.layout.pick_airport_item_view);
		airportsList.setAdapter(adapter);

		airportsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                // Each tap builds a new task, since an AsyncTask instance can be executed only
                // once. The airport under the tapped row is handed to doInBackground.
                getLatLngLocationInfo = new GetLatLngLocationInfo();
                getLatLngLocationInfo.execute(adapter.getItem(position));

			}
		});
		// The empty view is shown whenever the adapter has no visible items, including before the
		// first search and after a filter that matches nothing.
		airportsList.setEmptyView(findViewById(R.id.airports_empty));

		Log.v("SIZE", ""+adapter.getCount());
	}

	/**
	 * Clearing the text fires onTextChanged with an empty string. That filter shows every loaded
	 * airport, and if none are loaded, onFilterComplete starts a search with an empty query.
	 */
	public void cancelSearch(View v) {
		searchAirportET.setText("");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The adapter is created in initView, which runs after setContentView in onCreate.
		if(adapter!=null){
			// Filtering runs off the UI thread and reports back through onFilterComplete on this
			// activity.
			adapter.getFilter().filter(s, this);
		}
	}

	@Override
	public void onFilterComplete(int count) {
		// Only a filter that leaves no visible items goes to the network. The query is read from
		// the EditText when the filter completes, so it is the current text and may be newer than
		// the text that was filtered.
		if (adapter.isEmpty()) {
            if (getGooglePlacesTask != null)getGooglePlacesTask.cancel(true);

            getGooglePlacesTask = new GetGooglePlacesTask();
            getGooglePlacesTask.execute(searchAirportET.getText().toString());

		}
	}

    /**
     * Reverse-geocodes one airport. doInBackground fills the name fields, and onPostExecute reads
     * them on the UI thread to decide whether to return or forward the airport.
     */
    public class GetLatLngLocationInfo extends AsyncTask<Airport, Void, String> {
        Airport airport;
        /**
         * An empty string means "not found yet". The parser stores a value only while its field is
         * still empty, so the first match wins.
         */
        String cityShort = "";
        String cityLong = "";
        LatLng point;
        String stateShort = "";
        String stateLong = "";
        String countryShort = "";
        String zipCode = "";
        String countryLong = "";
        String establishment = "";
        String neighborhood = "";
        String sublocality = "";

        public static final String NEIGHBORHOOD = "neighborhood";
        public static final String SUBLOCALITY = "sublocality";
        public static final String ESTABLISHMENT = "establishment";
        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String ROUTE = "route";
        public static final String LOCALITY = "locality";
        public static final String COUNTRY = "country";
        public static final String POSTAL_CODE = "postal_code";
        ProgressDialog dialog;

        @Override
        protected String doInBackground(Airport... airports) {
            // Only the first argument is used, and it is kept so onPostExecute can fill in and
            // pass along the same Airport object.
            airport = airports[0];
            manualGeoCodingCall(airports[0]);
            return null;
        }

        /**
         * Builds the geocode URL from the airport's coordinates and the device language, then
         * reads the body one char at a time as UTF-8. It walks results, then address_components,
         * then types. On a network or JSON error it only logs, leaving the fields empty, which
         * onPostExecute treats as not found.
         */
        protected void manualGeoCodingCall(Airport airport) {
            point = new LatLng(airport.getLatitude(), airport.getLongitude());
            String path = String.format(Locale.ENGLISH,
                    "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Double.toString(point.latitude) + "," + Double.toString(point.longitude) +
                            "&sensor=true" + "&language=" + Locale.getDefault().getLanguage(), point.latitude, point.longitude);
            Log.e("MANUAL GEOCODING", "fetching path : " + path);
            HttpGet httpGet = new HttpGet(path);
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();
            try {
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                // Any status other than OK leaves every field empty.
                if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject res = results.getJSONObject(i);
                        JSONArray addressComponents = res.getJSONArray("address_components");
                        for (int j = 0; j < addressComponents.length(); j++) {
                            JSONObject addressComponent = addressComponents.getJSONObject(j);
                            JSONArray types = addressComponent.getJSONArray("types");
                            for (int k = 0; k < types.length(); k++) {
                                String type = types.getString(k);
                                String shortName, longName;
                                // Because the first match is kept across all results, earlier
                                // results take precedence. For example, if results[0] has no
                                // locality but results[1] has one, the city comes from results[1].
                                // If both have one, results[0] wins.
                                if (type.equals(LOCALITY)) {
                                    shortName = addressComponent.getString("short_name");
                                    if (cityShort.equals("")) {
                                        cityShort = shortName;
                                        cityLong = addressComponent.getString("long_name");
                                    }
                                }
                                if (type.equals(ADMINISTRATIVE_LEVEL_1)) {
                                    shortName = addressComponent.getString("short_name");
                                    if (stateShort.equals("")) {
                                        stateShort = shortName;
                                        stateLong = addressComponent.getString("long_name");
                                    }
                                }
                                if (type.equals(COUNTRY)) {
                                    shortName = addressComponent.getString("short_name");
                                    if (countryShort.equals("")) {
                                        countryShort = shortName;
                                        countryLong = addressComponent.getString("long_name");
                                    }
                                }
                                // The postal code keeps only its short_name.
                                if (type.equals(POSTAL_CODE)) {
                                    shortName = addressComponent.getString("short_name");
                                    if (zipCode.equals(""))
                                        zipCode = shortName;

                                }
                                // Establishment, sublocality and neighborhood keep only their
                                // long_name.
                                if (type.equals(ESTABLISHMENT)) {
                                    longName = addressComponent.getString("long_name");
                                    if (establishment.equals(""))
                                        establishment = addressComponent.getString("long_name");

                                }
                                if (type.equals(SUBLOCALITY)) {
                                    longName = addressComponent.getString("long_name");
                                    if (sublocality.equals(""))
                                        sublocality = addressComponent.getString("long_name");

                                }
                                if (type.equals(NEIGHBORHOOD)) {
                                    longName = addressComponent.getString("long_name");
                                    if (neighborhood.equals(""))
                                        neighborhood = addressComponent.getString("long_name");

                                }
                            }
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Log.e("MANUAL GEOCODING", "Error parsing Google geocode webservice response.", e);
            } finally {
                // Shutting down in finally releases the client's connections on success and on
                // every caught failure.
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and is dismissed on every path through onPostExecute, or in
            // onDestroy when the lookup is cancelled.
            dialog = ProgressDialog.show(mContext, "", "Fetching Airport Info.", true);
        }
        @Override
        protected void onPostExecute(String result) {

            // When no locality was found, the state names stand in for the city. A result with a
            // state and a country but no locality therefore still passes the check below.
            if (cityShort.length() == 0) {
                cityShort = stateShort;
                cityLong = stateLong;
            }
            // All three short names must be present. Otherwise the activity stays open, nothing is
            // returned, and the values are only logged before the dialog is dismissed at the end.
            if (countryShort.length() != 0 && cityShort.length() != 0 && stateShort.length() != 0) {

                airport.setState(stateLong);
                airport.setStateShort(stateShort);
                airport.setCity(cityLong);
                airport.setCityShort(cityShort);
                airport.setCountry(countryLong);
                airport.setCountryShort(countryShort);
                airport.setEstablishment(establishment);
                airport.setNeighborhood(neighborhood);
                airport.setSublocality(sublocality);
                airport.setZipCode(zipCode);

                // When the launching intent has no "num_passengers" extra, private-jet
                // reservations move forward to a new screen instead of returning a result. Those
                // paths copy all incoming extras and do not finish this activity.
                if (!getIntent().hasExtra("num_passengers")){
                    if (getIntent().getIntExtra("reservation_type", -1) == Reservation.ReservationType.FROM_PRIVATE_JET_AIRPORT.ordinal()) {
                        // A signed-in user goes to the saved-address list, and anyone else goes to
                        // new-address entry. Both get the airport as "airport_from".
                        if (User.getCurrentUser(mContext) != null){
                            Intent intent = new Intent(mContext, ExistingAddresses.class);
                            intent.putExtras(getIntent());
                            intent.putExtra("airport_from", airport);
                            startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(mContext, NewAddressLocation.class);
                            intent.putExtras(getIntent());
                            intent.putExtra("airport_from", airport);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                        return;
                    }
                    else if (getIntent().getIntExtra("reservation_type", -1) == Reservation.ReservationType.TO_PRIVATE_JET_AIRPORT.ordinal()) {
                    // A drop-off at a private-jet airport goes on to pickup info with the airport
                    // as "airport_to".
                    Intent intent = new Intent(mContext, PickUpInfo.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("airport_to", airport);
                    startActivity(intent);
                    dialog.dismiss();
                    return;}
                }
                // Every other case returns to the caller with the incoming extras plus the
                // airport.
                Intent resultIntent = new Intent();
                resultIntent.putExtras(getIntent());
                // A pick-from request returns the airport as "airport_from" and a pick-to request as
                // "airport_to". Any other value returns RESULT_OK with only the copied extras.
                switch (getIntent().getIntExtra("request_type", -1)){
                    case FromToAirport.REQUEST_PICK_AIRPORT_FROM:
                        resultIntent.putExtra("airport_from", airport);
                        break;
                    case FromToAirport.REQUEST_PICK_AIRPORT_TO:
                        resultIntent.putExtra("airport_to", airport);
                        break;
                }
                setResult(RESULT_OK, resultIntent);
                finish();

            }else{
                // Reached only when country, city or state is still empty after the city fallback.
                Log.v("ADDRESS", countryShort + "ee");
                Log.v("ADDRESS", cityShort + "ee");
                Log.v("ADDRESS", stateShort + "ee");
                Log.v("ESTABLISHMENT", establishment + " ");
                Log.v("SUBLOCALITY", sublocality + " ");
                Log.v("NEIGHBORHOOD", neighborhood + " ");
            }

            Log.v("ADDRESS", countryShort + "ee");
            Log.v("ADDRESS", cityShort + "ee");
            Log.v("ADDRESS", stateShort + "ee");
            Log.v("ESTABLISHMENT", establishment + " ");
            Log.v("SUBLOCALITY", sublocality + " ");
            Log.v("NEIGHBORHOOD", neighborhood + " ");
            // This dismiss covers the RESULT_OK path and the not-found path. The two forwarding
            // branches dismiss before their early return.
            dialog.dismiss();
        }
    }

    /**
     * Searches Google Places for airports matching the typed text. The filtered matches are stored
     * in airports on the worker thread and copied into the adapter in onPostExecute.
     */
    public class GetGooglePlacesTask extends AsyncTask<String, Void, String> {
        public static final String GOOGLE_REVERSE_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
        public static final String GOOGLE_PLACES_AUTO_COMPLETE = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        public static final String GOOGLE_PLACES_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";
        public static final String KEY = "key";
        public static final String QUERY = "query";

        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String ROUTE = "route";
        public static final String LOCALITY = "locality";
        public static final String COUNTRY = "country";
        public static final String POSTAL_CODE = "postal_code";

        static final String SPACE = "%20";

        /**
         * Stays null unless the response status is OK. onPostExecute leaves the current list
         * unchanged when it is null.
         */
        List<Airport> airports;

        @Override
        protected String doInBackground(String... strings) {

            manualPlacesSearch(strings[0]);
            return null;
        }

        protected void manualPlacesSearch(String query) {
            try {
                // URLEncoder turns spaces into "+", which are then replaced with %20. For example,
                // "san jose" becomes "san+jose" and then "san%20jose". If the charset is
                // unsupported, the query is sent unencoded.
                query = URLEncoder.encode(query, Charset.defaultCharset().displayName());
                query = query.replaceAll("\\+", SPACE);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The request carries the encoded query, the Places key, the device language and an
            // airport type filter.
            String path = new StringBuilder().append(GOOGLE_PLACES_URL)
                    .append("?")
                    .append(QUERY).append("=").append(query)
                    .append("&").append(KEY).append("=").append(Constants.GOOGLE_PLACES_KEY)
                    .append("&sensor=true")
                    .append("&language=").append(Locale.getDefault().getLanguage())
                    .append("&types=airport")
                    .toString();

            // the API key is left out of the logged path
            Log.e("MANUAL PLACES SEARCH", "fetching path : " + GOOGLE_PLACES_URL + "?" + QUERY + "=" + query);
            HttpGet httpGet = new HttpGet(path);
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();
            try {
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                Log.e("MANUAL PLACES SEARCH", "result " + stringBuilder);
                if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    JSONArray finalResults = new JSONArray();
                    Log.v("results size", results.length() + " ");

                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        JSONArray typeJsonArray = result.getJSONArray("types");
                        // only results whose first type is "airport" are kept
                        if (typeJsonArray.length() > 0 && typeJsonArray.getString(0).equals("airport"))
                            finalResults.put(results.getJSONObject(i));
                    }
                    // The filtered JSON and the privateJet flag from onCreate are handed to
                    // Airport.getListOfAirports.
                    airports = Airport.getListOfAirports(finalResults, privateJet);

                    Log.v("airports", airports.size() + " ");
                }

            } catch (ClientProtocolException e) {
                Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Log.e("MANUAL GEOCODING", "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Log.e("MANUAL GEOCODING", "Error parsing Google geocode webservice response.", e);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator stays visible until onPostExecute or onCancelled hides it.
            showLoading();

        }

        @Override
        protected void onPostExecute(String result) {
            hideLoading();
            if (airports != null) {
                // clear and add go to the adapter's full item list. Filtering with "" afterwards
                // makes every new item visible, instead of keeping the empty filtered view left by
                // the keystroke that started this search.
                adapter.clear();
                for (Airport airport : airports) {
                    adapter.add(airport);
                }
                // No listener is passed, so this filter does not call onFilterComplete and cannot
                // start another search.
                adapter.getFilter().filter("");
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled tasks skip onPostExecute, so the indicator is hidden here instead, both
            // when a newer search replaces this one and when the activity is destroyed.
            hideLoading();
            super.onCancelled();
        }
    }
}
