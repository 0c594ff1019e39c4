/*
 * Asks the server for prices for the trip described by the incoming extras and shows them so the
 * user can pick a car. handlePricing reads the reservation type and fills the pricing request with
 * origin and destination fields, taken from either an Airport or a Location extra. It then runs
 * GetPricingsAsyncTask against /pricings/find. A non-empty result fills vehiclesList with prices,
 * and a tap either returns the chosen vehicle (edit mode, code 13) or moves on to PassengersInfo.
 * An empty result starts GetVehiclesAsyncTask instead, which lists /vehicles; both tasks write
 * into the shared vehiclesList.
 */
package com.eldelio.limopedia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.eldelio.limopedia.adapter.PricingsListAdapter;
import com.eldelio.limopedia.adapter.VehiclesListAdapter;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Pricing;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.Vehicle;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCar extends LimopediaBaseActivity {

    public static final String REQUEST_TYPE = "request_type";
    /**
     * When request_type carries this value, a tap on a price hands the choice back through
     * setResult instead of starting PassengersInfo.
     */
    public static final int REQUEST_EDIT_VEHICLE = 13;

    ListView vehiclesList;

    /**
     * Of each pair, only the member the reservation type calls for is filled; the other stays
     * null.
     */
    Reservation.ReservationType reservationType;
    Airport airportFrom, airportTo;
    Location locationFrom, locationTo;
    GetPricingsAsyncTask getPricingsAsyncTask;
    GetVehiclesAsyncTask getVehiclesAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setCustomView(R.layout.action_bar_activity_select_car);
        // Read from the custom action bar view set just above, so these two lines must stay in
        // this order.
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
        setContentView(R.layout.activity_select_car);

        vehiclesList = (ListView) findViewById(R.id.vehicles_list);

        handlePricing();

        // Logs every incoming extra at verbose level with its key, value and runtime class;
        // getExtras() must be non-null at this point.
        Set<String> keys = getIntent().getExtras().keySet();
        for (String key : keys) {
            Object value = getIntent().getExtras().get(key);
            Log.v(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
        }
    }

    private void handlePricing() {
        // The int extra is an ordinal into ReservationType.values(). A missing extra gives 0, the
        // first constant, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type", 0)];

        // The task is created before the switches so that both can add parameters to the same
        // request.
        getPricingsAsyncTask = new GetPricingsAsyncTask(this);

        // Origin: airport types read "airport_from" and the other listed types read
        // "location_from". A type not listed here, such as BY_THE_HOUR, adds no from_ parameters.
        switch (reservationType) {
            case FROM_AIRPORT:
            case FROM_PRIVATE_JET_AIRPORT:
                airportFrom = (Airport) getIntent().getSerializableExtra("airport_from");
                // The "" + prefix turns each value into a string, and a null becomes the text
                // "null". Country, state and city are therefore always sent, while the optional
                // fields below are sent only when non-empty.
                getPricingsAsyncTask.addParameter("from_country", "" + airportFrom.getCountry());
                getPricingsAsyncTask.addParameter("from_state", "" + airportFrom.getState());
                getPricingsAsyncTask.addParameter("from_city", "" + airportFrom.getCity());
                if (!TextUtils.isEmpty(airportFrom.getZipCode()))
                    getPricingsAsyncTask.addParameter("from_zip_code", "" + airportFrom.getZipCode());
                if (!TextUtils.isEmpty(airportFrom.getEstablishment()))
                    getPricingsAsyncTask.addParameter("from_name", "" + airportFrom.getEstablishment());
                if (!TextUtils.isEmpty(airportFrom.getSublocality()))
                    getPricingsAsyncTask.addParameter("from_area", "" + airportFrom.getSublocality());
                if (!TextUtils.isEmpty(airportFrom.getNeighborhood()))
                    getPricingsAsyncTask.addParameter("from_neighborhood", "" + airportFrom.getNeighborhood());
                // Coordinates are sent in their string form; for example, 40.64 becomes "40.64".
                getPricingsAsyncTask.addParameter("from_latitude", "" + airportFrom.getLatitude());
                getPricingsAsyncTask.addParameter("from_longitude", "" + airportFrom.getLongitude());
                break;
            case TO_AIRPORT:
            case TO_PRIVATE_JET_AIRPORT:
            case POINT_TO_POINT:
                locationFrom = (Location) getIntent().getSerializableExtra("location_from");
                getPricingsAsyncTask.addParameter("from_country", "" + locationFrom.getCountry());
                getPricingsAsyncTask.addParameter("from_state", "" + locationFrom.getState());
                getPricingsAsyncTask.addParameter("from_city", "" + locationFrom.getCity());
                if (!TextUtils.isEmpty(locationFrom.getZipCode()))
                    getPricingsAsyncTask.addParameter("from_zip_code", "" + locationFrom.getZipCode());
                if (!TextUtils.isEmpty(locationFrom.getEstablishment()))
                    getPricingsAsyncTask.addParameter("from_name", "" + locationFrom.getEstablishment());
                if (!TextUtils.isEmpty(locationFrom.getSublocality()))
                    getPricingsAsyncTask.addParameter("from_area", "" + locationFrom.getSublocality());
                if (!TextUtils.isEmpty(locationFrom.getNeighborhood()))
                    getPricingsAsyncTask.addParameter("from_neighborhood", "" + locationFrom.getNeighborhood());
                getPricingsAsyncTask.addParameter("from_latitude", "" + locationFrom.getLatitude());
                getPricingsAsyncTask.addParameter("from_longitude", "" + locationFrom.getLongitude());
                break;
        }

        // The destination mirrors the origin. A POINT_TO_POINT trip sends two Location extras,
        // FROM_AIRPORT sends an Airport origin with a Location destination, and TO_AIRPORT sends
        // the reverse.
        switch (reservationType) {
            case FROM_AIRPORT:
            case FROM_PRIVATE_JET_AIRPORT:
            case POINT_TO_POINT:
                locationTo = (Location) getIntent().getSerializableExtra("location_to");
                getPricingsAsyncTask.addParameter("to_country", "" + locationTo.getCountry());
                getPricingsAsyncTask.addParameter("to_state", "" + locationTo.getState());
                getPricingsAsyncTask.addParameter("to_city", "" + locationTo.getCity());
                if (!TextUtils.isEmpty(locationTo.getZipCode()))
                    getPricingsAsyncTask.addParameter("to_zip_code", "" + locationTo.getZipCode());
                if (!TextUtils.isEmpty(locationTo.getEstablishment()))
                    getPricingsAsyncTask.addParameter("to_name", "" + locationTo.getEstablishment());
                if (!TextUtils.isEmpty(locationTo.getSublocality()))
                    getPricingsAsyncTask.addParameter("to_area", "" + locationTo.getSublocality());
                if (!TextUtils.isEmpty(locationTo.getNeighborhood()))
                    getPricingsAsyncTask.addParameter("to_neighborhood", "" + locationTo.getNeighborhood());
                getPricingsAsyncTask.addParameter("to_latitude", "" + locationTo.getLatitude());
                getPricingsAsyncTask.addParameter("to_longitude", "" + locationTo.getLongitude());
                break;
            case TO_AIRPORT:
            case TO_PRIVATE_JET_AIRPORT:
                airportTo = (Airport) getIntent().getSerializableExtra("airport_to");
                getPricingsAsyncTask.addParameter("to_country", "" + airportTo.getCountry());
                getPricingsAsyncTask.addParameter("to_state", "" + airportTo.getState());
                getPricingsAsyncTask.addParameter("to_city", "" + airportTo.getCity());
                if (!TextUtils.isEmpty(airportTo.getZipCode()))
                    getPricingsAsyncTask.addParameter("to_zip_code", "" + airportTo.getZipCode());
                if (!TextUtils.isEmpty(airportTo.getEstablishment()))
                    getPricingsAsyncTask.addParameter("to_name", "" + airportTo.getEstablishment());
                if (!TextUtils.isEmpty(airportTo.getSublocality()))
                    getPricingsAsyncTask.addParameter("to_area", "" + airportTo.getSublocality());
                if (!TextUtils.isEmpty(airportTo.getNeighborhood()))
                    getPricingsAsyncTask.addParameter("to_neighborhood", "" + airportTo.getNeighborhood());
                getPricingsAsyncTask.addParameter("to_latitude", "" + airportTo.getLatitude());
                getPricingsAsyncTask.addParameter("to_longitude", "" + airportTo.getLongitude());
                break;
        }

        // Only BY_THE_HOUR starts the vehicles request here, and it is built with showHourlyRate
        // true.
        switch (reservationType) {
            case BY_THE_HOUR:
                getVehiclesAsyncTask = new GetVehiclesAsyncTask(this, true);
                getVehiclesAsyncTask.execute();
                break;
        }

        // The task was created above, so this holds for every type; for BY_THE_HOUR the pricing
        // request goes out with no from_ or to_ fields.
        if (getPricingsAsyncTask != null) {
            getPricingsAsyncTask.addParameter("reservation_type", Reservation.reservationTypeToString(reservationType));
            // A missing num_passengers extra yields 0, which is sent as "0".
            getPricingsAsyncTask.addParameter("num_passengers", getIntent().getExtras().getInt("num_passengers") + "");
            getPricingsAsyncTask.execute();
        }
    }

    /**
     * A GET request to /pricings/find whose query parameters are filled by handlePricing. The
     * response is parsed in onStatusOK, and the list is shown in onPostExecuteSuccessUI.
     */
    private class GetPricingsAsyncTask extends LimopediaBaseAsyncTask {
        public GetPricingsAsyncTask(Context con) {
            super(con, null, false, RequestType.GET);
            requestURL = "/pricings/find";
        }

        /**
         * Starts empty, so if new JSONObject throws in onStatusOK the list stays empty and the
         * success callback takes the fallback path.
         */
        ArrayList<Pricing> pricings = new ArrayList<>();
        PricingsListAdapter adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            // Pairs with the showLoading call in onPreExecute.
            hideLoading();
        }

        @Override
        public String onStatusOK() {
            try {
                // Parsing happens here, and the result is kept in the field for
                // onPostExecuteSuccessUI to read.
                JSONObject pricingsObject = new JSONObject(responseString);
                pricings = Pricing.getListOfPricing(pricingsObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onStatusOK();
        }

        @Override
        public void onPostExecuteSuccessUI(String result) {
            super.onPostExecuteSuccessUI(result);
            // An empty list, whether from no matches or a failed parse, switches to the plain
            // vehicles list.
            if (!pricings.isEmpty()) {
                adapter = new PricingsListAdapter(mContext);
                adapter.addAll(pricings);
                vehiclesList.setAdapter(adapter);
                vehiclesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Copies every incoming extra, so PassengersInfo (or the caller in edit
                        // mode) gets the full trip together with the chosen vehicle and price.
                        Intent data = new Intent(mContext, PassengersInfo.class);
                        data.putExtras(getIntent());
                        data.putExtra("vehicle", adapter.getItem(position).getVehicle());
                        // A round trip keeps a car per leg: the flow's pick serves both, an edit only its leg.
                        if (!getIntent().hasExtra(Vehicle.START_VEHICLE) || getIntent().getBooleanExtra("round_trip_start", true)) data.putExtra(Vehicle.START_VEHICLE, adapter.getItem(position).getVehicle());
                        if (!getIntent().hasExtra(Vehicle.RETURN_VEHICLE) || !getIntent().getBooleanExtra("round_trip_start", true)) data.putExtra(Vehicle.RETURN_VEHICLE, adapter.getItem(position).getVehicle());
                        data.putExtra("price", adapter.getItem(position).getPrice());

                        // In edit mode the filled intent goes back to the caller with RESULT_OK
                        // and this screen closes; otherwise the flow moves forward and this screen
                        // stays on the back stack.
                        if (getIntent().hasExtra(REQUEST_TYPE) && getIntent().getIntExtra(REQUEST_TYPE, -1) == REQUEST_EDIT_VEHICLE) {
                            setResult(RESULT_OK, data);
                            finish();
                        } else startActivity(data);
                    }
                });
            } else {
                // no pricing found, fall back to the plain vehicles list
                getVehiclesAsyncTask = new GetVehiclesAsyncTask(mContext, false);
                // Replaces any earlier getVehiclesAsyncTask reference; this task is built with
                // showHourlyRate false.
                getVehiclesAsyncTask.execute();
            }
        }

        /**
         * Left empty, so a failed pricing request shows no list and starts no fallback.
         */
        @Override
        public void onPostExecuteFailUI(String result) {
        }
    }

    /**
     * A GET request to /vehicles that fills vehiclesList with a VehiclesListAdapter and sets no
     * item click listener of its own.
     */
    private class GetVehiclesAsyncTask extends LimopediaBaseAsyncTask {
        boolean showHourlyRate = false;

        public GetVehiclesAsyncTask(Context con, boolean showHourlyRate) {
            super(con, null, false, RequestType.GET);
            requestURL = "/vehicles";
            this.showHourlyRate = showHourlyRate;
        }

        ArrayList<Vehicle> vehicles;
        VehiclesListAdapter adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            hideLoading();
        }

        @Override
        public String onStatusOK() {
            try {
                JSONObject vehiclesObject = new JSONObject(responseString);
                // If parsing throws, vehicles keeps its prior value, which is null on a fresh
                // task, and the UI callback passes that value to addAll.
                vehicles = Vehicle.getListOfVehicles(vehiclesObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onStatusOK();
        }

        @Override
        public void onPostExecuteSuccessUI(String result) {
            super.onPostExecuteSuccessUI(result);
            // Replaces whatever adapter the list held before, including a pricing adapter set by
            // GetPricingsAsyncTask.
            adapter = new VehiclesListAdapter(mContext, false, 0);
            adapter.addAll(vehicles);
            vehiclesList.setAdapter(adapter);
        }

        @Override
        public void onPostExecuteFailUI(String result) {
        }
    }
}
