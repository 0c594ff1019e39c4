/*
 * Lets the user choose an address on a Google map and hands it to the next step of a booking flow.
 * Typed or suggested text goes to a Places text search in GetGooglePlacesTask, which drops a
 * marker for each hit and then reverse geocodes the first hit with GetLatLngLocationInfo. A
 * successful reverse geocode fills newAddress and shows the "use" view; tapping that view, or
 * clicking a marker lying on newAddress, routes the address by login state and the incoming
 * extras. The activity fields map, newAddress, getGooglePlacesTask, getLocationInfo and
 * checkingPinDialog are shared by the tasks and the click handlers on the UI thread. The location
 * client is created and connected in onStart, and disconnected in onStop.
 */
package com.eldelio.limopedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.eldelio.limopedia.adapter.AddressesAutoCompleteAdapter;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;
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

/**
 * The activity passes itself to the map as the marker-click and my-location listeners, and to
 * LocationClient as both connection callback objects, so every callback below runs on this one
 * instance.
 */
public class NewAddressLocation extends LimopediaBaseActivity implements
        GoogleMap.OnMarkerClickListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener {

    static final LatLng FLORIDA = new LatLng(27.8333, -81.7170);

    /**
     * Request code for CreateNewAddress. onActivityResult matches it to pass that screen's result
     * back to this activity's own caller.
     */
    public static final int REQUEST_CREATE_NEW_ADDRESS = 7;
    AutoCompleteTextView searchField;

    TextView activityTitleTV;
    TextView useTextView;
    GoogleMap map;
    /**
     * Created in GetLatLngLocationInfo.onPreExecute. It is closed either by that task's
     * onPostExecute or by the code that cancels the task. AsyncTask.execute runs onPreExecute
     * synchronously on the UI thread, so the dialog exists once getLocationInfo has been executed.
     */
    ProgressDialog checkingPinDialog;
    AddressesAutoCompleteAdapter adapter;

    SupportMapFragment mapFragment;

    static final int STARTING_ZOOM_LEVEL = 16;

    /**
     * The zoom level for every camera move in this activity: on connect, on the my-location
     * button, after a search and after a reverse geocode.
     */
    static final int STREET_VIEW_ZOOM_LEVEL = 16;


    /**
     * The most recent text search. It is kept so that a new search can cancel it and close its
     * dialog before starting.
     */
    GetGooglePlacesTask getGooglePlacesTask;

    /**
     * The most recent reverse geocode task. Marker clicks, the my-location button and finished
     * searches each cancel it before starting a new one.
     */
    GetLatLngLocationInfo getLocationInfo;

    /**
     * Null until a reverse geocode passes the completeness check in onPostExecute. After that it
     * holds the latest accepted address. A failed lookup leaves the previous value in place.
     */
    com.eldelio.limopedia.objects.Location newAddress;

    /**
     * Replaced with a new client on every onStart. It is null only before the first onStart.
     */
    LocationClient mLocationClient;
    /**
     * Caches the last value read by getCurrentLocation, null included.
     */
    protected Location mCurrentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom action bar view must be set before the lookups below read their children from
        // it.
        actionBar.setCustomView(R.layout.action_bar_activity_pick_up_location);
        setContentView(R.layout.activity_pick_up_location);

        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);

        activityTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_activity_reservation_title);
        useTextView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_activity_pick_up_location_info_use);

        searchField = (AutoCompleteTextView) findViewById(R.id.search_bar_auto_complete_tv);

        Crashlytics.log("ENTERED NewAddressLocation OnCreate");

        // The "request_type" extra decides which title is shown and, later, whether the picked
        // location is returned as "location_from" or "location_to". A missing extra gives -1,
        // which falls to the generic new-address title, and neither key is set on the returned
        // intent.
        switch (getIntent().getIntExtra("request_type", -1)) {
            case FromToAirport.REQUEST_PICK_LOCATION_FROM:
                activityTitleTV.setText(R.string.Pick_up);
                Crashlytics.log("TYPE: REQUEST_PICK_LOCATION_FROM");
                break;
            case FromToAirport.REQUEST_PICK_LOCATION_TO:
                activityTitleTV.setText(R.string.drop_off);
                searchField.setHint("Enter Drop off Location");
                Crashlytics.log("TYPE: REQUEST_PICK_LOCATION_TO");
                break;
            default:
                activityTitleTV.setText(R.string.new_address);
                Crashlytics.log("TYPE: OTHER");
                break;
        }

        adapter = new AddressesAutoCompleteAdapter(this, R.layout.autocomplete_item_view);
        searchField.setAdapter(adapter);

        //This calls the places API text search method.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a query. Any other action returns
                // false, so the widget keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (getGooglePlacesTask != null) {
                        getGooglePlacesTask.cancel(true);
                        getGooglePlacesTask.dialog.dismiss();
                    }
                    getGooglePlacesTask = new GetGooglePlacesTask();
                    getGooglePlacesTask.execute(searchField.getText().toString());
                    // Hides the soft keyboard so the map and its result markers can be seen while
                    // the search runs.
                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });
        // listener of dropdown item selection
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position,
                                    final long id) {
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // As in the editor action path, the old task's dialog is dismissed here: a cancelled
                // task never runs its onPostExecute, which would otherwise close it.
                if(getGooglePlacesTask!=null){
                    getGooglePlacesTask.cancel(true);
                    getGooglePlacesTask.dialog.dismiss();
                }
                getGooglePlacesTask = new GetGooglePlacesTask();
                // The chosen suggestion string is used as a text search query, so picking a
                // suggestion runs the same path as typing and pressing search.
                getGooglePlacesTask.execute(adapter.getItem(position));
            }
        });
        // The adapter is asked for suggestions only once at least four characters have been typed.
        searchField.setThreshold(4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
        mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Can be null when the map is not available. Every later use of map in this class is
        // guarded by a null check.
        map = mapFragment.getMap();
        // Transparent region required over the map
        ViewGroup mapHost = (ViewGroup) findViewById(R.id.mapHost);
        mapHost.requestTransparentRegion(mapHost);
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setOnMarkerClickListener(this);
            // Enables the my-location layer and its button. A button click is handled by
            // onMyLocationButtonClick.
            map.setMyLocationEnabled(true);

            map.setOnMyLocationButtonClickListener(this);
        }

    }

    /**
     * Forwards CreateNewAddress's result data unchanged as this activity's result, then finishes.
     * A cancelled result or any other request code leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE_NEW_ADDRESS
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Clears the search text. It has the View-parameter signature used by layout onClick handlers.
     */
    public void cancelFilter(View view) {
        {
            searchField.setText("");
        }

    }

    /**
     * activeLoads is the base class's count of pending loads. The "use" view returns only when
     * that count has dropped to zero or below.
     */
    @Override
    public synchronized void hideLoading() {
        super.hideLoading();
        if (activeLoads <= 0) {
            useTextView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Hides the "use" view while at least one load is pending, so it cannot be tapped mid-load.
     */
    @Override
    public synchronized void showLoading() {
        super.showLoading();

        if (activeLoads > 0) {
            useTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles two kinds of click. A click on a marker within 0.001 degrees of newAddress in both
     * latitude and longitude confirms that address. Example: newAddress at (10.0000, 20.0000) and
     * a marker at (10.0004, 19.9997) differ by 0.0004 and 0.0003, so the click confirms; a marker
     * at (10.0020, 20.0000) starts a new lookup. Returning true consumes the click, so the map's
     * default camera move and info window do not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Crashlytics.log("ON MARKER CLICKED");

        if (newAddress != null
                && Math.abs(marker.getPosition().latitude
                - newAddress.getLatitude()) < 0.001
                && Math.abs(marker.getPosition().longitude
                - newAddress.getLongitude()) < 0.001) {
            // If they clicked twice
            Crashlytics.log("MARKER DOUBLE CLICKED CLICKED");

            // If a user is logged in, send them to enter more details about
            // their address
            if (User.getCurrentUser(mContext) != null) {
                // Logged-in users go on to CreateNewAddress with all of this activity's extras
                // plus the address. Its RESULT_OK comes back through onActivityResult.
                Intent createAddressIntent = new Intent(mContext,
                        CreateNewAddress.class);
                createAddressIntent.putExtras(getIntent());
                createAddressIntent.putExtra("location",
                        this.newAddress);
                Crashlytics.log("LOGGED IN USER GOING TO CreateNewAddress");
                startActivityForResult(createAddressIntent, REQUEST_CREATE_NEW_ADDRESS);
            } else {
                Crashlytics.log("USER NOT LOGGED IN");

                // With a "num_passengers" extra, the address is returned directly under the key
                // chosen by request_type. A request_type that matches neither case returns the
                // copied extras with no location key.
                if (getIntent().hasExtra("num_passengers")) {
                    Intent ret = new Intent();
                    ret.putExtras(getIntent());
                    switch (getIntent().getIntExtra("request_type", -1)) {
                        case FromToAirport.REQUEST_PICK_LOCATION_FROM:
                            ret.putExtra(
                                    "location_from",
                                    newAddress);
                            break;
                        case FromToAirport.REQUEST_PICK_LOCATION_TO:
                            ret.putExtra(
                                    "location_to",
                                    newAddress);
                            break;
                    }
                    setResult(RESULT_OK, ret);
                    finish();
                }

                // Else if it was a private jet request
                else if (getIntent().getIntExtra(
                        "reservation_type", -1) == Reservation.ReservationType.FROM_PRIVATE_JET_AIRPORT
                        .ordinal()) {
                    // For the private jet reservation types, the next screen is started directly
                    // and this activity is not finished, so it stays on the back stack.
                    Intent pickUpInfo = new Intent(mContext,
                            PickUpInfo.class);
                    pickUpInfo.putExtras(getIntent());
                    pickUpInfo
                            .putExtra("location_to",
                                    newAddress);
                    mContext.startActivity(pickUpInfo);

                } else if (getIntent().getIntExtra(
                        "reservation_type", -1) == Reservation.ReservationType.TO_PRIVATE_JET_AIRPORT
                        .ordinal()) {
                    Intent pickAirport = new Intent(mContext,
                            PickAirport.class);
                    pickAirport.putExtras(getIntent());
                    pickAirport
                            .putExtra("location_from",
                                    newAddress);
                    mContext.startActivity(pickAirport);
                }

                // Else it was a normal location picker request
                else {
                    Intent ret = new Intent();
                    ret.putExtras(getIntent());
                    switch (getIntent().getIntExtra("request_type", -1)) {
                        case FromToAirport.REQUEST_PICK_LOCATION_FROM:
                            ret.putExtra(
                                    "location_from",
                                    newAddress);

                            break;
                        case FromToAirport.REQUEST_PICK_LOCATION_TO:
                            ret.putExtra(
                                    "location_to",
                                    newAddress);

                            break;
                    }

                    setResult(RESULT_OK, ret);
                    finish();
                }
            }

        } else {
            // This is a single click, and thus we need to verify that the
            // marker is a valid address. To do so, we hit Google's API
            if (getLocationInfo != null) {
                getLocationInfo.cancel(true);
                checkingPinDialog.dismiss();
            }
            // A plain click reverse geocodes the marker's position. The task's onPreExecute clears
            // the map, so the earlier search markers are removed until the task places its own
            // marker.
            getLocationInfo = new GetLatLngLocationInfo();
            getLocationInfo.execute(marker.getPosition());
        }
        return true;
    }

    /**
     * Pairs with onStart. Each visible period gets its own client, which is connected on start and
     * disconnected on stop.
     */
    @Override
    protected void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    /**
     * The location client is built here rather than in onCreate, so a fresh client is connected
     * each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mLocationClient = new LocationClient(this, this, this);

        // Connect the client.
        mLocationClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Only moves the camera to the last known fix. It places no marker and starts no lookup, so
     * newAddress is unchanged.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // On connection to Location Services, center map on the current location
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location,
                        STREET_VIEW_ZOOM_LEVEL));
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Reads the client's last fix and also stores it in mCurrentLocation. An IllegalStateException
     * from the client is turned into null, so callers only need a null check.
     */
    public Location getCurrentLocation() {
        // The last known fix may be null, for example when no fix has been taken yet or the client
        // has not connected yet. Callers check for null before using it.
        try {
            mCurrentLocation = mLocationClient.getLastLocation();
        } catch (IllegalStateException e) {
            mCurrentLocation = null;
        }
        return mCurrentLocation;
    }

    /**
     * Returning false, when there is no client or no fix, lets the map run its own default action
     * for the button. Otherwise it centres the camera on the fix and reverse geocodes it as if a
     * marker there had been clicked, then returns true to suppress the default action.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        Crashlytics.log("ON MY LOCATION BUTTON CLICKED");
        // On clicking the location button
        if(mLocationClient == null){
            Log.v("onMyLocationButtonClick", "Location client is null");
            return false;
        }
        Location currentLocation = getCurrentLocation();
        if (currentLocation == null) {
            Log.v("onMyLocationButtonClick", "Location is null");
            return false;
        }

        // We want to instantiate a geo searcher for the current location

        // First we cancel any previously existing geo search tasks
        if (getLocationInfo != null) {
            getLocationInfo.cancel(true);
            checkingPinDialog.dismiss();
        }
        // Then we instantiate that class and point it at the current location.
        getLocationInfo = new GetLatLngLocationInfo();
        // The same point is used both for the camera move and for the reverse geocode, so the
        // marker the task adds lands at the centre of the view.
        LatLng currLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        Crashlytics.log("GO TO POINT: " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());

        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng,
                    STREET_VIEW_ZOOM_LEVEL));
        }

        getLocationInfo.execute(currLatLng);

        return true;
    }


    /**
     * Runs a Places text search off the UI thread. The hits are handed over through
     * returnResultList rather than the String result, which is always null. AsyncTask makes the
     * field written in doInBackground visible to onPostExecute.
     */
    public class GetGooglePlacesTask extends
            AsyncTask<String, Void, String> {
        public static final String GOOGLE_PLACES_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";
        public static final String GOOGLE_REVERSE_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
        public static final String GOOGLE_PLACES_AUTO_COMPLETE = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String LOCALITY = "locality";
        public static final String POSTAL_CODE = "postal_code";
        public static final String COUNTRY = "country";
        public static final String ROUTE = "route";
        public static final String QUERY = "query";
        public static final String KEY = "key";

        /**
         * Percent-encoded "|", ":" and space, used to build the query string by hand.
         */
        static final String VERTICAL_BAR = "%7C";
        static final String COLON = "%3A";
        static final String SPACE = "%20";

        ProgressDialog dialog;
        List<Address> returnResultList;

        /**
         * A modal, indeterminate dialog that blocks input while the search runs. onPostExecute
         * closes it, and code that cancels the task closes it because onPostExecute then never
         * runs.
         */
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(mContext, "",
                    "Loading Results", true);

        }

        /**
         * Only the first query string is searched. Any further parameters are ignored.
         */
        @Override
        protected String doInBackground(String... params) {
            returnResultList = manualPlacesSearch(params[0]);
            return null;
        }

        /**
         * Returns one Address per hit, with its feature name set to the formatted address and its
         * latitude and longitude taken from geometry.location. The list is empty when the status
         * is not "OK", for example when there are no results. The method returns null on network
         * or JSON errors, and onPostExecute treats both empty and null as no hits.
         */
        protected List<Address> manualPlacesSearch(String query) {
            try {
                Log.v("QUERY", "query : " + query);
                // On Android the default charset is UTF-8. URLEncoder turns spaces into "+", so
                // "12 Main St" becomes "12+Main+St". The next step then makes it "12%20Main%20St".
                // If encoding throws, the raw query is used unchanged.
                query = URLEncoder.encode(query, Charset.defaultCharset()
                        .displayName());
                Log.v("QUERY", "query : " + query);

                query = query.replaceAll("\\+", "%20");
                Log.v("QUERY", "query : " + query);

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Results are restricted to Florida in the US through the components filter,
            // "administrative_area:FL|country:US" in encoded form. The language parameter is given
            // the device's language code.
            String path = GOOGLE_PLACES_URL + "?" + QUERY + "=" + query + "&"
                    + KEY + "=" + Constants.GOOGLE_PLACES_KEY
                    + "&components=administrative_area" + COLON + "FL" + VERTICAL_BAR + COUNTRY + COLON +"US" + "&" +
                    "sensor=true"
                    + "&language=" + Locale.getDefault().getLanguage();
            Log.v("MANUAL PLACES SEARCH", "fetching path : " + path);
            HttpGet httpGet = new HttpGet(path);
            httpGet.setHeader("Accept", "text/html;charset=UTF-8");
            httpGet.setHeader("Accept-Charset", "ISO-8859-1");
            HttpClient client = new DefaultHttpClient();
            StringBuilder builder = new StringBuilder();
            try {
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                // The body is decoded as UTF-8 regardless of the request headers.
                Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                // The body is read one UTF-8 character at a time.
                while ((b = stream.read()) != -1) {
                    builder.append((char) b);
                }
                // A missing "status" or "results" key, or a missing geometry in any hit, throws
                // JSONException. The whole search then yields null rather than a partial list.
                JSONObject jsonObject = new JSONObject(builder.toString());
                List<Address> retList = new ArrayList<Address>();
                Log.v("MANUAL PLACES SEARCH", "result " + builder);

                if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        Log.v("MANUAL GEOCODING", "entry :" +result.toString());
                        Address addr = new Address(Locale.getDefault());
                        // The formatted address becomes the feature name, which onPostExecute uses
                        // as the marker title.
                        addr.setFeatureName(result.getString("formatted_address"));
                        JSONObject geometry = result.getJSONObject("geometry");
                        JSONObject location = geometry.getJSONObject("location");
                        addr.setLatitude(location.getDouble("lat"));
                        addr.setLongitude(location.getDouble("lng"));
                        retList.add(addr);
                    }
                }
                return retList;

            } catch (ClientProtocolException e) {
                Log.e("MANUAL GEOCODING",
                        "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Log.e("MANUAL GEOCODING",
                        "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Log.e("MANUAL GEOCODING",
                        "Error parsing Google geocode webservice response.", e);
            } finally {
                // Runs on every path, including after the return value of the success path has
                // been computed, so each call's client is shut down.
                client.getConnectionManager().shutdown();
            }
            return null;

        }

        /**
         * Replaces all markers with one per hit and shows each info window. The map displays one
         * info window at a time, so only the last one stays open. With at least one hit, it then
         * centres on the first hit and reverse geocodes it. That lookup's onPreExecute clears the
         * map again at once, so only its own marker remains.
         */
        @Override
        protected void onPostExecute(String result) {



            if (map != null) {
                map.clear();
            }
            if (returnResultList != null) {
                for (Address singleAddress : returnResultList) {
                    final LatLng point = new LatLng(
                            singleAddress.getLatitude(), singleAddress
                            .getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions()
                            .title(singleAddress.getFeatureName()).position(
                                    point);
                    if (map != null) {
                        Marker newMarker = map.addMarker(markerOptions);
                        newMarker.showInfoWindow();
                    }
                }
            }

            // An empty or null result skips the camera move and the lookup. The map stays cleared
            // and only the dialog is closed.
            if (returnResultList != null && !returnResultList.isEmpty()) {
                final LatLng point = new LatLng(returnResultList.get(0)
                        .getLatitude(), returnResultList.get(0).getLongitude());
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point,
                            STREET_VIEW_ZOOM_LEVEL));
                }
                // Cancelling the previous lookup and closing its dialog first keeps one "Checking
                // Place" dialog open at most.
                if (getLocationInfo != null) {
                    getLocationInfo.cancel(true);
                    checkingPinDialog.dismiss();
                }
                getLocationInfo = new GetLatLngLocationInfo();
                getLocationInfo.execute(point);
            }
            dialog.dismiss();

        }
    }

    /**
     * Reverse geocodes one point and, on the UI thread, turns the response into newAddress if
     * enough parts were found. The string fields gather the first value seen for each component
     * type across all results. An AsyncTask runs only once, so each lookup starts with these
     * fields empty.
     */
    public class GetLatLngLocationInfo extends
            AsyncTask<LatLng, Void, String> {
        public static final String ADMINISTRATIVE_LEVEL_1 = "administrative_area_level_1";
        public static final String LOCALITY = "locality";
        public static final String POSTAL_CODE = "postal_code";
        public static final String COUNTRY = "country";
        public static final String ROUTE = "route";
        public static final String ESTABLISHMENT = "establishment";
        public static final String NEIGHBORHOOD = "neighborhood";
        public static final String SUBLOCALITY = "sublocality";


        /**
         * An empty string means "not found yet". Each field is filled only while it is still
         * empty, so the first match wins.
         */
        String cityShort = "", cityLong = "";
        String stateShort = "", stateLong = "";
        String address = "", zipCode = "", countryShort = "", countryLong = "";
        String establishment = "";
        String neighborhood =  "";
        String sublocality = "";
        /**
         * Set at the start of the background call and read in onPostExecute to position the marker
         * and the address.
         */
        LatLng point;

        @Override
        protected String doInBackground(LatLng... params) {
            manualGeoCodingCall(params[0]);
            return null;
        }

        /**
         * Fills the component fields from the geocode response and returns nothing.
         * Double.toString always writes a dot as the decimal separator, for example 28.5 becomes
         * "28.5", whatever the device locale. The language parameter follows the device language,
         * so the returned names are localised.
         */
        protected void manualGeoCodingCall(LatLng point) {
            this.point = point;
            String path = String
                    .format(Locale.ENGLISH,
                            "https://maps.googleapis.com/maps/api/geocode/json" + "?latlng="
                                    + Double.toString(point.latitude) + ","
                                    + Double.toString(point.longitude)
                                    + "&sensor=true" + "&language="
                                    + Locale.getDefault().getLanguage(),
                            point.latitude, point.longitude);
            Log.v("MANUAL GEOCODING", "fetching path : " + path);
            HttpGet httpGet = new HttpGet(path);
            httpGet.setHeader("Accept", "text/html;charset=UTF-8");
            httpGet.setHeader("Accept-Charset", "ISO-8859-1");
            HttpClient client = new DefaultHttpClient();
            StringBuilder builder = new StringBuilder();
            try {
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                while ((b = stream.read()) != -1) {
                    builder.append((char) b);
                }
                JSONObject jsonObject = new JSONObject(builder.toString());

                // Results are scanned in response order. If result 0 lists locality A and result 1
                // lists locality B, cityShort and cityLong keep A's names.
                if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        // A missing or JSON-null formatted_address is skipped. A result without
                        // address_components throws JSONException, which ends the parse but keeps
                        // the fields already filled, and onPostExecute still runs with them.
                        if (!result.isNull("formatted_address")) {
                            String formatted_address = result.getString("formatted_address");
                            if (address.equals("")) {
                                address = formatted_address;
                            }
                        }
                        JSONArray addressComponents = result
                                .getJSONArray("address_components");
                        for (int j = 0; j < addressComponents.length(); j++) {
                            JSONObject addressComponent = addressComponents
                                    .getJSONObject(j);
                            JSONArray typesArray = addressComponent
                                    .getJSONArray("types");
                            for (int k = 0; k < typesArray.length(); k++) {
                                String type = typesArray.getString(k);
                                if (type.equals(LOCALITY)) {
                                    String cityShortTemp = addressComponent
                                            .getString("short_name");
                                    // The long name is copied only together with the short name,
                                    // so both always come from the same component. The state and
                                    // country pairs follow the same rule.
                                    if (cityShort.equals("")) {
                                        cityShort = cityShortTemp;
                                        cityLong = addressComponent
                                                .getString("long_name");
                                    }
                                }
                                if (type.equals(ADMINISTRATIVE_LEVEL_1)) {
                                    String stateShortTemp = addressComponent
                                            .getString("short_name");
                                    if (stateShort.equals("")) {
                                        stateShort = stateShortTemp;
                                        stateLong = addressComponent
                                                .getString("long_name");
                                    }
                                }
                                if (type.equals(POSTAL_CODE)) {
                                    String zipCodeTemp = addressComponent
                                            .getString("short_name");
                                    if (zipCode.equals("")) {
                                        zipCode = zipCodeTemp;
                                    }
                                }
                                if (type.equals(COUNTRY)) {
                                    String countryLongTemp = addressComponent
                                            .getString("long_name");
                                    if (countryShort.equals("")) {
                                        countryShort = addressComponent
                                                .getString("short_name");
                                        countryLong = addressComponent
                                                .getString("long_name");
                                    }
                                }
                                if(type.equals(ESTABLISHMENT)){
                                    String establishmentTemp = addressComponent.getString("long_name");
                                    if(establishment.equals("")){
                                        establishment = addressComponent
                                                .getString("long_name");
                                    }

                                }
                                if(type.equals(SUBLOCALITY)){
                                    String sublocalityTemp = addressComponent.getString("long_name");
                                    if(sublocality.equals("")){
                                        sublocality = addressComponent
                                                .getString("long_name");
                                    }

                                }
                                if(type.equals(NEIGHBORHOOD)){
                                    String neighborhoodTemp = addressComponent.getString("long_name");
                                    if(neighborhood.equals("")){
                                        neighborhood = addressComponent
                                                .getString("long_name");
                                    }

                                }
                            }
                        }
                        Log.v("CITY AND STATE", address + ", "
                                + cityLong + ", " + stateLong + " " + zipCode
                                + ", " + countryLong);
                    }
                }
            } catch (ClientProtocolException e) {
                Log.e("MANUAL GEOCODING",
                        "Error calling Google geocode webservice.", e);
            } catch (IOException e) {
                Log.e("MANUAL GEOCODING",
                        "Error calling Google geocode webservice.", e);
            } catch (JSONException e) {
                Log.e("MANUAL GEOCODING",
                        "Error parsing Google geocode webservice response.", e);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides the "use" view while the point is checked. onPostExecute shows it again on
            // both outcomes.
            useTextView.setVisibility(View.GONE);
            checkingPinDialog = ProgressDialog.show(mContext, "",
                    "Checking Place", true);
            // Clears every marker, including search hits, so that only this lookup's marker
            // remains when it succeeds.
            if (map != null) {
                map.clear();
            }
        }

        /**
         * Example: a response with a formatted address, state "FL" and country "US" but no
         * locality sets cityShort and cityLong to the state names. It then passes the check, and
         * zipCode becomes "00000" if no postal code was found. A missing state leaves both city
         * and state empty and fails.
         */
        @Override
        protected void onPostExecute(String result) {
            String title = "";
            if (cityShort.length() == 0) {
                cityShort = stateShort;
                cityLong = stateLong;
            }
            // Address, city, state and country are required. The postal code is not required.
            if (countryShort.length() != 0 && cityShort.length() != 0
                    && stateShort.length() != 0 && address.length() != 0) {
                if (zipCode.length() == 0) {
                    zipCode = "00000";
                }
                // A new object is built only on success. The old newAddress stays in place on
                // failure, so marker clicks and the "use" view still refer to the last accepted
                // address.
                newAddress = new com.eldelio.limopedia.objects.Location();
                newAddress.setAddressLine1(address);
                newAddress.setState(stateLong);
                newAddress.setStateShort(stateShort);
                newAddress.setZipCode(zipCode);
                newAddress.setLatitude(point.latitude);
                newAddress.setLongitude(point.longitude);
                newAddress.setCity(cityLong);
                newAddress.setCityShort(cityShort);
                newAddress.setCountry(countryLong);
                newAddress.setCountryShort(countryShort);
                newAddress.setEstablishment(establishment);
                newAddress.setNeighborhood(neighborhood);
                newAddress.setSublocality(sublocality);

                Log.v("FIELDS", "ALL FOUND");
                Log.v("ADDRESS", address + " ");
                Log.v("STATELONG", stateLong + " ");
                Log.v("STATE SHORT", stateShort + " ");
                Log.v("ZIPCODE", zipCode + " ");
                Log.v("LAT", point.latitude + " ");
                Log.v("LONG", point.longitude + " ");
                Log.v("CITY LONG", cityLong + " ");
                Log.v("CITY SHORT", cityShort + " ");
                Log.v("COUNTRY LONG", countryLong + " ");
                Log.v("COUNTRY SHORT", countryShort + " ");
                Log.v("ESTABLISHMENT", establishment + " ");
                Log.v("SUBLOCALITY", sublocality + " ");
                Log.v("NEIGHBORHOOD", neighborhood + " ");

                // The title follows the pattern "line1, cityShort, stateShort countryShort".
                title = newAddress.getAddressLine1() + ", "
                        + newAddress.getCityShort() + ", "
                        + newAddress.getStateShort() + " "
                        + newAddress.getCountryShort();
                // This local point is built from newAddress, so it holds the same coordinates as
                // the field point.
                LatLng point = new LatLng(newAddress.getLatitude(),
                        newAddress.getLongitude());

                if (map != null) {
                    Marker newMarker = map
                            .addMarker(new MarkerOptions().title(title)
                                    .position(point));
                    newMarker.showInfoWindow();
                }
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point,
                            STREET_VIEW_ZOOM_LEVEL));
                }

                useTextView.setVisibility(View.VISIBLE);

                // The listener is replaced on every success. It reads newAddress when tapped, so
                // it always acts on the latest accepted address and follows the same routing as a
                // confirming marker click.
                useTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            // If a user is logged in, send them to enter more details about
                            // their address
                            if (User.getCurrentUser(mContext) != null) {
                                // Copies every extra this activity received, so request_type and
                                // the reservation data reach CreateNewAddress together with the
                                // address.
                                Intent createAddressIntent = new Intent(mContext,
                                        CreateNewAddress.class);
                                createAddressIntent.putExtras(getIntent());
                                createAddressIntent.putExtra("location",
                                        NewAddressLocation.this.newAddress);
                                startActivityForResult(createAddressIntent, REQUEST_CREATE_NEW_ADDRESS);
                            }
                            else {
                                if (getIntent().hasExtra("num_passengers")) {
                                    Intent ret = new Intent();
                                    ret.putExtras(getIntent());
                                    switch (getIntent().getIntExtra("request_type", -1)) {
                                        case FromToAirport.REQUEST_PICK_LOCATION_FROM:
                                            ret.putExtra(
                                                    "location_from",
                                                    newAddress);

                                            break;
                                        case FromToAirport.REQUEST_PICK_LOCATION_TO:
                                            ret.putExtra(
                                                    "location_to",
                                                    newAddress);

                                            break;
                                    }
                                    setResult(RESULT_OK, ret);
                                    finish();
                                }

                                // Else if it was a private jet request
                                else if (getIntent().getIntExtra(
                                        "reservation_type", -1) == Reservation.ReservationType.FROM_PRIVATE_JET_AIRPORT
                                        .ordinal()) {
                                    Intent pickUpInfo = new Intent(mContext,
                                            PickUpInfo.class);
                                    pickUpInfo.putExtras(getIntent());
                                    pickUpInfo
                                            .putExtra("location_to",
                                                    newAddress);
                                    mContext.startActivity(pickUpInfo);

                                } else if (getIntent().getIntExtra(
                                        "reservation_type", -1) == Reservation.ReservationType.TO_PRIVATE_JET_AIRPORT
                                        .ordinal()) {
                                    Intent pickAirport = new Intent(mContext,
                                            PickAirport.class);
                                    pickAirport.putExtras(getIntent());
                                    pickAirport
                                            .putExtra("location_from",
                                                    newAddress);
                                    mContext.startActivity(pickAirport);
                                }

                                // Else it was a normal location picker request
                                else {
                                    Intent ret = new Intent();
                                    ret.putExtras(getIntent());
                                    switch (getIntent().getIntExtra("request_type", -1)) {
                                        case FromToAirport.REQUEST_PICK_LOCATION_FROM:
                                            ret.putExtra(
                                                    "location_from",
                                                    newAddress);

                                            break;
                                        case FromToAirport.REQUEST_PICK_LOCATION_TO:
                                            ret.putExtra(
                                                    "location_to",
                                                    newAddress);

                                            break;
                                    }

                                    setResult(RESULT_OK, ret);
                                    finish();
                                }
                            }

                    }

                });

            } else {
                // The failure path logs every gathered part, so the missing required part can be
                // seen in the log.
                Log.v("FIELDS", "NOT ALL FOUND");
                Log.v("ADDRESS", address + " ");
                Log.v("STATELONG", stateLong + " ");
                Log.v("STATE SHORT", stateShort + " ");
                Log.v("ZIPCODE", zipCode + " ");
                Log.v("LAT", point.latitude + " ");
                Log.v("LONG", point.longitude + " ");
                Log.v("CITY LONG", cityLong + " ");
                Log.v("CITY SHORT", cityShort + " ");
                Log.v("COUNTRY LONG", countryLong + " ");
                Log.v("COUNTRY SHORT", countryShort + " ");
                Log.v("ESTABLISHMENT", establishment + " ");
                Log.v("SUBLOCALITY", sublocality + " ");
                Log.v("NEIGHBORHOOD", neighborhood + " ");
                useTextView.setVisibility(View.VISIBLE);


                // The user sees this message, the map stays cleared, and newAddress keeps its
                // previous value.
                Toast.makeText(mContext, "The location is not supported",
                        Toast.LENGTH_LONG).show();
            }

            // The dialog is dismissed in both branches. If the task is cancelled, this method does
            // not run, so the code that cancels it dismisses the dialog.
            checkingPinDialog.dismiss();

        }
    }

}
