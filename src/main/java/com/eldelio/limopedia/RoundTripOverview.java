/*
 * Shows a round-trip booking for review, lets the user edit either leg on other screens, and books
 * both legs with two POST requests to /reservations. onCreate reads every value from the launching
 * intent. Each edit handler forwards the whole current intent to a picker. onActivityResult then
 * makes the returned intent the new source of truth with setIntent and redraws the leg named by
 * startEditing. Confirming posts the outbound leg first, and only its success posts the return
 * leg. After the return leg succeeds, a preference flag is saved, and the preference listener or
 * onResume turns it into a success dialog.
 */
package com.eldelio.limopedia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.base.LimopediaBaseAsyncTask;
import com.eldelio.limopedia.fragments.AddPasswordDialog;
import com.eldelio.limopedia.fragments.ErrorDialog;
import com.eldelio.limopedia.fragments.SuccessDialog;
import com.eldelio.limopedia.objects.Airport;
import com.eldelio.limopedia.objects.Location;
import com.eldelio.limopedia.objects.Reservation;
import com.eldelio.limopedia.objects.User;
import com.eldelio.limopedia.objects.Vehicle;
import com.eldelio.limopedia.utils.SharedPrefUtils;
import com.eldelio.limopedia.utils.TimeUtils;
import com.eldelio.limopedia.utils.Token;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddPasswordDialog.addPasswordCallBack so that a guest who ticks the checkbox can
 * supply a password, which is then sent with both legs. Most fields are views looked up once in
 * initViewStart and initViewReturn. The rest hold each leg's endpoints and the edit state that
 * ties picker results to a leg.
 */
public class RoundTripOverview extends LimopediaBaseActivity implements AddPasswordDialog.addPasswordCallBack {

    /**
     * Outbound endpoints stored as addresses. Which of these and which of the airport pair below
     * get set depends on reservationType. Point-to-point uses both addresses. A from-airport trip
     * uses start_airportFrom with start_addressTo. A to-airport trip uses start_addressFrom with
     * start_airportTo. Each request body reads only the pair its type needs, so the others may
     * stay null.
     */
    Location start_addressFrom, start_addressTo;
    Airport start_airportFrom, start_airportTo;

    /**
     * Return endpoints, filled the mirror way. For a from-airport trip the return runs from
     * return_addressFrom to return_airportTo. For a to-airport trip it runs from
     * return_airportFrom to return_addressTo. Point-to-point uses both addresses.
     */
    Location return_addressFrom, return_addressTo;
    Airport return_airportFrom, return_airportTo;

    TextView edit;
    ImageView start_sourceImage, start_destinationImage;
    ImageView return_sourceImage, return_destinationImage;
    TextView start_sourceName, start_sourceAddress, start_destinationName, start_destinationAddress;
    TextView return_sourceName, return_sourceAddress, return_destinationName, return_destinationAddress;

    TextView start_date, start_time, start_bags, start_passengers, card, start_vehicle, start_airline, start_flightNumber;
    TextView return_date, return_time, return_bags, return_passengers, return_vehicle, return_airline, return_flightNumber;
    /**
     * numberOfHours and tailNumber are shared by both legs. initViewReturn runs after
     * initViewStart and assigns tailNumber again from a return-leg id, so after onCreate
     * tailNumber refers to the return-leg view.
     */
    TextView numberOfHours, totalPrice, tailNumber;

    /**
     * Row containers. vehicleRow, countsRow, cardRow and priceRow are looked up again in
     * initViewReturn with the same ids, so the second lookup yields the same views as the first.
     */
    View start_sourceRow, start_destinationRow, start_dateRow, start_timeRow, countsRow, cardRow, priceRow, vehicleRow, start_airlineRow, start_flightNumberRow;
    View return_sourceRow, return_destinationRow, return_dateRow, return_timeRow, return_airlineRow, return_flightNumberRow;

    /**
     * Set once in onCreate from the ordinal in the intent and never reassigned. It decides which
     * endpoints are shown, which picker each edit handler opens, and which fields go into each
     * request body.
     */
    Reservation.ReservationType reservationType;
    /**
     * Flipped by the action bar edit button. Every change handler returns at once while this is
     * false, so tapping a row opens a picker only in edit mode.
     */
    boolean enableEdit = false;
    /**
     * Assigned only when no user is signed in. A null checkBox therefore means a signed-in user,
     * and confirmReservation then skips the password step.
     */
    CheckBox checkBox;

    /**
     * Stays null until the outbound booking has succeeded once, because outside
     * confirmReservation's own non-null branch it is assigned only in
     * StartReservationAsyncTask.onPostExecuteSuccessUI. confirmReservation relies on this to retry
     * the return leg alone.
     */
    ReturnReservationAsyncTask returnReservationAsyncTask;
    StartReservationAsyncTask startReservationAsyncTask;

    /**
     * Built by initChangeVehicleDialog. Both init methods call that, so the dialog from
     * initViewReturn replaces the one from initViewStart. It is shown after any endpoint result in
     * onActivityResult.
     */
    AlertDialog changeVehicleDialog;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int before being widened to long. It is
     * added to the return pickup time to schedule the rating prompt.
     */
    static final long MILLISECONDS_IN_24_HOURS = 24 * 60 * 60 * 1000;
    /**
     * Kept in a field so the same instance can be unregistered in onPause. SharedPreferences keeps
     * registered listeners only through weak references, so this field is also what keeps the
     * listener alive.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Records which leg the pending picker was opened for: true for outbound, false for return.
     * Both legs use the same request codes for their pickers, so onActivityResult can only route a
     * result by this flag.
     */
    boolean startEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom action bar view is set before the content view. The progress bar here and the
        // edit button later are both looked up inside it.
        actionBar.setCustomView(R.layout.action_bar_activity_overview);
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);
        setContentView(R.layout.activity_overview_round_trip);

        // The extra holds an enum ordinal. A missing extra gives 0, the first constant. A value
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type", 0)];

        // Both init methods look up the views and fill date, time, counts and vehicle. They must
        // run before the switch below, which writes into the name, address and image views they
        // assign.
        initViewStart();
        initViewReturn();

        // The payment card row stays hidden on this screen. changeCard and the request-code-21
        // result can still update the card text view.
        cardRow.setVisibility(View.GONE);

        // Each case reads the endpoint extras for its type and calls toString on them directly, so
        // the launching intent must carry every extra its case reads. Only some icons are changed
        // here. Any image not set in a case keeps the icon the layout declares.
        switch (reservationType) {
            case ROUND_TRIP_POINT_TO_POINT:
                start_addressFrom = (Location) getIntent().getSerializableExtra("start_location_from");
                start_addressTo = (Location) getIntent().getSerializableExtra("start_location_to");

                start_sourceName.setText(start_addressFrom.toString());
                start_sourceAddress.setText(start_addressFrom.getAddressLine1());

                start_destinationName.setText(start_addressTo.toString());
                start_destinationAddress.setText(start_addressTo.getAddressLine1());

                start_destinationImage.setImageResource(R.drawable.ic_overview_address);

                return_addressFrom = (Location) getIntent().getSerializableExtra("return_location_from");
                return_addressTo = (Location) getIntent().getSerializableExtra("return_location_to");

                return_sourceName.setText(return_addressFrom.toString());
                return_sourceAddress.setText(return_addressFrom.getAddressLine1());

                return_destinationName.setText(return_addressTo.toString());
                return_destinationAddress.setText(return_addressTo.getAddressLine1());

                return_destinationImage.setImageResource(R.drawable.ic_overview_address);
                break;
            // The outbound leg runs airport to address and the return leg runs address to airport.
            // Only the outbound leg shows the airline and flight number, and its two rows are made
            // visible here.
            case ROUND_TRIP_FROM_AIRPORT:
                start_airportFrom = (Airport) getIntent().getSerializableExtra("start_airport_from");
                start_addressTo = (Location) getIntent().getSerializableExtra("start_location_to");

                start_sourceName.setText(start_airportFrom.toString());
                start_sourceAddress.setText(start_airportFrom.getFormattedAddress());

                start_destinationName.setText(start_addressTo.toString());
                start_destinationAddress.setText(start_addressTo.getAddressLine1());
                // The labels concatenate the extra directly. If the extra is missing, the label
                // shows the text null after the colon.
                start_airline.setText("Airline: " + getIntent().getStringExtra("start_airline"));
                start_flightNumber.setText("Flight Number: " + getIntent().getStringExtra("start_flight_number"));

                start_airlineRow = findViewById(R.id.overview_airline_row);
                start_airlineRow.setVisibility(View.VISIBLE);
                start_flightNumberRow = findViewById(R.id.overview_flight_number_row);
                start_flightNumberRow.setVisibility(View.VISIBLE);

                start_destinationImage.setImageResource(R.drawable.ic_overview_address);
                start_sourceImage.setImageResource(R.drawable.ic_overview_airport);

                return_airportTo = (Airport) getIntent().getSerializableExtra("return_airport_to");
                return_addressFrom = (Location) getIntent().getSerializableExtra("return_location_from");

                return_sourceName.setText(return_addressFrom.toString());
                return_sourceAddress.setText(return_addressFrom.getAddressLine1());

                return_destinationName.setText(return_airportTo.toString());
                return_destinationAddress.setText(return_airportTo.getFormattedAddress());
                break;
            // Mirror of the from-airport case. The outbound leg runs address to airport. The
            // return leg starts at the airport, so it is the leg that shows the airline and flight
            // number rows.
            case ROUND_TRIP_TO_AIRPORT:
                start_airportTo = (Airport) getIntent().getSerializableExtra("start_airport_to");
                start_addressFrom = (Location) getIntent().getSerializableExtra("start_location_from");

                start_sourceName.setText(start_addressFrom.toString());
                start_sourceAddress.setText(start_addressFrom.getAddressLine1());

                start_destinationName.setText(start_airportTo.toString());
                start_destinationAddress.setText(start_airportTo.getFormattedAddress());

                return_airportFrom = (Airport) getIntent().getSerializableExtra("return_airport_from");
                return_addressTo = (Location) getIntent().getSerializableExtra("return_location_to");

                return_sourceName.setText(return_airportFrom.toString());
                return_sourceAddress.setText(return_airportFrom.getFormattedAddress());

                return_destinationName.setText(return_addressTo.toString());
                return_destinationAddress.setText(return_addressTo.getAddressLine1());

                return_airline.setText("Airline: " + getIntent().getStringExtra("return_airline"));
                return_flightNumber.setText("Flight Number: " + getIntent().getStringExtra("return_flight_number"));

                return_airlineRow = findViewById(R.id.overview_return_airline_row);
                return_airlineRow.setVisibility(View.VISIBLE);
                return_flightNumberRow = findViewById(R.id.overview_return_flight_number_row);
                return_flightNumberRow.setVisibility(View.VISIBLE);

                return_destinationImage.setImageResource(R.drawable.ic_overview_address);
                return_sourceImage.setImageResource(R.drawable.ic_overview_airport);
                break;
        }


        // The edit toggle. The first tap shows the pencil icons of both legs and relabels the
        // button Done. The next tap hides the icons and relabels it Edit. The icon views are
        // looked up again on every tap.
        edit = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                View icEditSource = findViewById(R.id.ic_overview_address_edit_image);
                View icEditDestination = findViewById(R.id.ic_overview_destination_edit_image);
                View icEditDate = findViewById(R.id.ic_overview_date_edit_image);
                View icEditCounts = findViewById(R.id.ic_overview_counts_edit_image);
                View icEditTime = findViewById(R.id.ic_overview_time_edit_image);
                View icEditCard = findViewById(R.id.ic_overview_card_edit_image);
                View icEditVehicle = findViewById(R.id.ic_overview_vehicle_edit_image);
                View icEditHours = findViewById(R.id.ic_overview_number_of_hours_edit_image);
                View icEditTailNumber = findViewById(R.id.ic_overview_tail_number_edit_image);
                View icEditAirline = findViewById(R.id.ic_overview_airline_edit_image);
                View icEditFlightNumber = findViewById(R.id.ic_overview_flight_number_edit_image);

                View icEditSourceReturn = findViewById(R.id.ic_overview_return_address_edit_image);
                View icEditDestinationReturn = findViewById(R.id.ic_overview_return_destination_edit_image);
                View icEditDateReturn = findViewById(R.id.ic_overview_return_date_edit_image);
                View icEditCountsReturn = findViewById(R.id.ic_overview_return_counts_edit_image);
                View icEditTimeReturn = findViewById(R.id.ic_overview_return_time_edit_image);
                View icEditVehicleReturn = findViewById(R.id.ic_overview_return_vehicle_edit_image);
                View icEditHoursReturn = findViewById(R.id.ic_overview_return_number_of_hours_edit_image);
                View icEditAirlineReturn = findViewById(R.id.ic_overview_return_airline_edit_image);
                View icEditFlightNumberReturn = findViewById(R.id.ic_overview_return_flight_number_edit_image);

                // enableEdit is flipped only after this block, so the test sees the state from
                // before the tap.
                if (!enableEdit) {
                    icEditSource.setVisibility(View.VISIBLE);
                    icEditDestination.setVisibility(View.VISIBLE);
                    icEditDate.setVisibility(View.VISIBLE);
                    icEditCounts.setVisibility(View.VISIBLE);
                    icEditTime.setVisibility(View.VISIBLE);
                    icEditVehicle.setVisibility(View.VISIBLE);

                    icEditSourceReturn.setVisibility(View.VISIBLE);
                    icEditDestinationReturn.setVisibility(View.VISIBLE);
                    icEditDateReturn.setVisibility(View.VISIBLE);
                    icEditCountsReturn.setVisibility(View.VISIBLE);
                    icEditTimeReturn.setVisibility(View.VISIBLE);
                    icEditVehicleReturn.setVisibility(View.VISIBLE);

                    icEditHours.setVisibility(View.VISIBLE);
                    icEditTailNumber.setVisibility(View.VISIBLE);
                    icEditAirline.setVisibility(View.VISIBLE);
                    icEditFlightNumber.setVisibility(View.VISIBLE);

                    icEditHoursReturn.setVisibility(View.VISIBLE);
                    icEditAirlineReturn.setVisibility(View.VISIBLE);
                    icEditFlightNumberReturn.setVisibility(View.VISIBLE);
                    edit.setText(R.string.Done);
                } else {
                    icEditSource.setVisibility(View.INVISIBLE);
                    icEditDestination.setVisibility(View.INVISIBLE);
                    icEditDate.setVisibility(View.INVISIBLE);
                    icEditCounts.setVisibility(View.INVISIBLE);
                    icEditTime.setVisibility(View.INVISIBLE);
                    icEditCard.setVisibility(View.INVISIBLE);
                    icEditHours.setVisibility(View.INVISIBLE);
                    icEditSourceReturn.setVisibility(View.INVISIBLE);
                    icEditDestinationReturn.setVisibility(View.INVISIBLE);
                    icEditDateReturn.setVisibility(View.INVISIBLE);
                    icEditCountsReturn.setVisibility(View.INVISIBLE);
                    icEditTimeReturn.setVisibility(View.INVISIBLE);
                    icEditHoursReturn.setVisibility(View.INVISIBLE);
                    icEditVehicle.setVisibility(View.INVISIBLE);
                    icEditVehicleReturn.setVisibility(View.INVISIBLE);
                    icEditAirlineReturn.setVisibility(View.INVISIBLE);
                    icEditFlightNumberReturn.setVisibility(View.INVISIBLE);
                    edit.setText(R.string.Edit);
                }
                enableEdit = !enableEdit;
            }
        });
        // Logs each extra's key together with the class name of its value at verbose level.
        // getClass is called on every value, so each extra present must be non-null.
        Set<String> keys = getIntent().getExtras().keySet();
        for (String key : keys) {
            Object value = getIntent().getExtras().get(key);
            Log.v(TAG, String.format("%s (%s)", key, value.getClass().getName()));
        }
    }

    /**
     * Looks up the outbound views and fills date, time, bags, passengers and vehicle from the
     * start_ extras. The date and time keys use the suffixes 1i to 5i for year, month, day, hour
     * and minute. These are the same keys the request bodies read when booking.
     */
    private void initViewStart() {
        start_sourceRow = findViewById(R.id.overview_source_row);
        start_destinationRow = findViewById(R.id.overview_destination_row);
        vehicleRow = findViewById(R.id.overview_vehicle_row);
        start_dateRow = findViewById(R.id.overview_date_row);
        start_timeRow = findViewById(R.id.overview_time_row);
        countsRow = findViewById(R.id.overview_counts_row);
        cardRow = findViewById(R.id.overview_card_row);
        priceRow = findViewById(R.id.overview_price_row);

        start_date = (TextView) findViewById(R.id.overview_date);
        start_time = (TextView) findViewById(R.id.overview_time);
        start_bags = (TextView) findViewById(R.id.overview_bags_count);
        start_passengers = (TextView) findViewById(R.id.overview_passengers_count);
        card = (TextView) findViewById(R.id.overview_card);
        start_sourceName = (TextView) findViewById(R.id.overview_pick_up_name);
        start_sourceAddress = (TextView) findViewById(R.id.overview_pick_up_address);
        start_destinationName = (TextView) findViewById(R.id.overview_drop_off_name);
        start_destinationAddress = (TextView) findViewById(R.id.overview_drop_off_address);


        start_vehicle = (TextView) findViewById(R.id.overview_car);
        tailNumber = (TextView) findViewById(R.id.overview_tail_number);
        start_airline = (TextView) findViewById(R.id.overview_airline);
        start_flightNumber = (TextView) findViewById(R.id.overview_flight_number);

        start_sourceImage = (ImageView) findViewById(R.id.source_image);
        start_destinationImage = (ImageView) findViewById(R.id.destination_image);

        numberOfHours = (TextView) findViewById(R.id.overview_number_of_hours);
        // The card text and the price row are hidden from the start. initViewReturn repeats both
        // calls on the same views.
        card.setVisibility(View.GONE);

        priceRow.setVisibility(View.GONE);

        // The date is written day-month-year without zero padding. Day 5 of month 3 shows as 5-3-
        // followed by the year. Missing extras each show as 0.
        String dateText = "" + getIntent().getIntExtra("start_reservation_time(3i)", 0);
        dateText += "-" + getIntent().getIntExtra("start_reservation_time(2i)", 0);
        dateText += "-" + getIntent().getIntExtra("start_reservation_time(1i)", 0);
        start_date.setText(dateText);

        // The hour is shown on a 12-hour clock (hours 0 and 12 as 12) with no zero padding, the
        // minutes with two digits. For example, 13:05 shows as "1:05 PM" and 0:30 as "12:30 AM".
        String timeText = "" + ((getIntent().getIntExtra("start_reservation_time(4i)", 0) + 11) % 12 + 1);
        timeText += (getIntent().getIntExtra("start_reservation_time(5i)", 0) < 10 ? ":0" : ":") + getIntent().getIntExtra("start_reservation_time(5i)", 0);
        if (getIntent().getIntExtra("start_reservation_time(4i)", 0) < 12) {
            timeText += " AM";
        } else {
            timeText += " PM";
        }
        start_time.setText(timeText);

        start_bags.setText("" + getIntent().getIntExtra("start_num_bags", 0));

        start_passengers.setText("" + getIntent().getIntExtra("start_num_passengers", 0));

        // getKind is called on the vehicle directly, so the start_vehicle extra must be present.
        // The same key is read again for vehicle_id when the outbound body is built.
        Vehicle v = (Vehicle) getIntent().getSerializableExtra("start_vehicle");
        start_vehicle.setText(v.getKind());

        // Only guests get the checkbox. confirmReservation treats a ticked box as a request to
        // choose a password before booking.
        if (User.getCurrentUser(mContext) == null) {
            checkBox = (CheckBox) findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
        }
        initChangeVehicleDialog();
    }

    /**
     * Return-leg counterpart of initViewStart, reading the return_ extras. The shared rows, card
     * and numberOfHours are looked up again with the same ids. tailNumber is switched to the
     * return-leg tail number view.
     */
    private void initViewReturn() {

        return_sourceRow = findViewById(R.id.overview_return_source_row);
        return_destinationRow = findViewById(R.id.overview_return_destination_row);
        vehicleRow = findViewById(R.id.overview_vehicle_row);
        // The return date and time rows use the outbound ids, so these two fields hold the same
        // views as start_dateRow and start_timeRow.
        return_dateRow = findViewById(R.id.overview_date_row);
        return_timeRow = findViewById(R.id.overview_time_row);
        countsRow = findViewById(R.id.overview_counts_row);
        cardRow = findViewById(R.id.overview_card_row);
        priceRow = findViewById(R.id.overview_price_row);

        return_date = (TextView) findViewById(R.id.overview_return_date);
        return_time = (TextView) findViewById(R.id.overview_return_time);
        return_bags = (TextView) findViewById(R.id.overview_return_bags_count);
        return_passengers = (TextView) findViewById(R.id.overview_return_passengers_count);
        card = (TextView) findViewById(R.id.overview_card);
        return_sourceName = (TextView) findViewById(R.id.overview_return_pick_up_name);
        return_sourceAddress = (TextView) findViewById(R.id.overview_return_pick_up_address);
        return_destinationName = (TextView) findViewById(R.id.overview_return_drop_off_name);
        return_destinationAddress = (TextView) findViewById(R.id.overview_return_drop_off_address);


        return_vehicle = (TextView) findViewById(R.id.overview_return_car);
        tailNumber = (TextView) findViewById(R.id.overview_return_tail_number);
        return_airline = (TextView) findViewById(R.id.overview_return_airline);
        return_flightNumber = (TextView) findViewById(R.id.overview_return_flight_number);

        return_sourceImage = (ImageView) findViewById(R.id.source_return_image);
        return_destinationImage = (ImageView) findViewById(R.id.destination_return_image);

        numberOfHours = (TextView) findViewById(R.id.overview_number_of_hours);
        card.setVisibility(View.GONE);

        priceRow.setVisibility(View.GONE);

        // Uses the same day-month-year and 12-hour formatting as the outbound leg, read from the
        // return_reservation_time keys. For example, hour 18 and minute 7 give (18 + 11) % 12 + 1
        // = 6, then ":07", then PM, so the time shows as 6:07 PM.
        String dateText = "" + getIntent().getIntExtra("return_reservation_time(3i)", 0);
        dateText += "-" + getIntent().getIntExtra("return_reservation_time(2i)", 0);
        dateText += "-" + getIntent().getIntExtra("return_reservation_time(1i)", 0);
        return_date.setText(dateText);

        String timeText = "" + ((getIntent().getIntExtra("return_reservation_time(4i)", 0) + 11) % 12 + 1);
        timeText += (getIntent().getIntExtra("return_reservation_time(5i)", 0) < 10 ? ":0" : ":") + getIntent().getIntExtra("return_reservation_time(5i)", 0);
        if (getIntent().getIntExtra("return_reservation_time(4i)", 0) < 12) {
            timeText += " AM";
        } else {
            timeText += " PM";
        }
        return_time.setText(timeText);

        return_bags.setText("" + getIntent().getIntExtra("return_num_bags", 0));

        return_passengers.setText("" + getIntent().getIntExtra("return_num_passengers", 0));

        Vehicle v = (Vehicle) getIntent().getSerializableExtra("return_vehicle");
        return_vehicle.setText(v.getKind());

        if (User.getCurrentUser(mContext) == null) {
            checkBox = (CheckBox) findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
        }
        initChangeVehicleDialog();
    }

    /**
     * Shows the dialog built by initChangeVehicleDialog. The init methods run in onCreate, so the
     * field is set before any activity result can arrive here.
     */
    private void showChangeVehicleDialog() {
        changeVehicleDialog.show();
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog. Only YES
     * or Ignore closes it.
     */
    private void initChangeVehicleDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Change Car");
        alertDialogBuilder.setMessage("Source or Destination has been changed, It is recommended to reselect the Car!").setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passing null works because both ignore their view; startEditing picks the
                        // leg just edited, whose car is reselected. Nothing happens unless edit mode is on.
                        if (startEditing) changeVehicle(null);
                        else changeVehicleReturn(null);
                    }
                })
                .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        changeVehicleDialog = alertDialogBuilder.create();
    }

    /**
     * Registers a listener that shows the success dialog as soon as the confirmation_dialog key
     * appears while the activity is resumed. It covers a return booking that finishes with the
     * screen in front. onResume covers one that finished while paused.
     */
    private void initShowConfirmationDialogListener() {
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                  String key) {
                // The key is cleared before the dialog is shown so onResume does not show it a
                // second time. The clear itself fires this listener again with the key gone.
                if (key.equals("confirmation_dialog") && prefs.contains(key)) {
                    SharedPrefUtils.clearString(RoundTripOverview.this, "confirmation_dialog");
                    showConfirmationDialog();
                }
            }
        };
        SharedPrefUtils.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Does nothing until onResume has created a listener. After that, it unregisters the most
     * recent one.
     */
    private void removeShowConfirmationDialogListener() {
        if (listener != null)
            SharedPrefUtils.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Each call adds a new SuccessDialog fragment tagged dialog. Callers clear the flag first, so
     * one booking produces one dialog.
     */
    private void showConfirmationDialog() {
        DialogFragment newFragment = SuccessDialog.newInstance(mContext);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Stores the value show under confirmation_dialog. Only the key's presence matters: both the
     * listener and checkShowConfirmationDialogTask test for the key, not its value.
     */
    private void addShowConfirmationDialogTask() {
        SharedPrefUtils.saveString(this, "confirmation_dialog", "show");
    }

    private boolean checkShowConfirmationDialogTask() {
        return SharedPrefUtils.containsKey(this, "confirmation_dialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A booking that finished while the activity was paused leaves the flag set with no
        // listener to see it. The flag is cleared and the dialog shown here.
        if (checkShowConfirmationDialogTask()) {
            SharedPrefUtils.clearString(this, "confirmation_dialog");
            showConfirmationDialog();
        }
        // A new listener is registered on every resume and unregistered in onPause (and
        // onSaveInstanceState), so listener always refers to the latest instance.
        initShowConfirmationDialogListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeShowConfirmationDialogListener();
    }

    /**
     * Once the listener is gone, a flag saved after this point waits in preferences until the next
     * onResume shows the dialog.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        removeShowConfirmationDialogListener();
    }

    /**
     * Each block handles one request code, and only RESULT_OK results are used, so a cancelled
     * picker leaves the screen and the intent unchanged. Every accepted result first replaces the
     * activity's intent with setIntent. Later reads, including both request bodies, then see the
     * returned extras, and any extra the picker did not return is no longer visible.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Airport source, which is the outbound leg of a from-airport trip or the return leg of a
        // to-airport trip. startEditing picks which field and views take the airport_from extra.
        // Any endpoint change then offers to reselect the car.
        if (requestCode == FromToAirport.REQUEST_PICK_AIRPORT_FROM && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                start_airportFrom = (Airport) data.getSerializableExtra("airport_from");
                start_sourceName.setText(start_airportFrom.toString());
                start_sourceAddress.setText(start_airportFrom.getFormattedAddress());
            } else {
                return_airportFrom = (Airport) data.getSerializableExtra("airport_from");
                return_sourceName.setText(return_airportFrom.toString());
                return_sourceAddress.setText(return_airportFrom.getFormattedAddress());
            }
            showChangeVehicleDialog();
        }
        // Airport destination, read from the airport_to extra into the leg chosen by startEditing.
        if (requestCode == FromToAirport.REQUEST_PICK_AIRPORT_TO && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                start_airportTo = (Airport) data.getSerializableExtra("airport_to");
                start_destinationName.setText(start_airportTo.toString());
                start_destinationAddress.setText(start_airportTo.getFormattedAddress());
            } else {
                return_airportTo = (Airport) data.getSerializableExtra("airport_to");
                return_destinationName.setText(return_airportTo.toString());
                return_destinationAddress.setText(return_airportTo.getFormattedAddress());
            }
            showChangeVehicleDialog();
        }

        // Address results arrive under location_from and location_to for both legs. startEditing
        // decides whether the outbound or the return fields take them.
        if (requestCode == FromToAirport.REQUEST_PICK_LOCATION_FROM && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                start_addressFrom = (Location) data.getSerializableExtra("location_from");
                start_sourceName.setText(start_addressFrom.toString());
                start_sourceAddress.setText(start_addressFrom.getAddressLine1());
            } else {
                return_addressFrom = (Location) data.getSerializableExtra("location_from");
                return_sourceName.setText(return_addressFrom.toString());
                return_sourceAddress.setText(return_addressFrom.getAddressLine1());
            }
            showChangeVehicleDialog();
        }
        if (requestCode == FromToAirport.REQUEST_PICK_LOCATION_TO && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                start_addressTo = (Location) data.getSerializableExtra("location_to");
                start_destinationName.setText(start_addressTo.toString());
                start_destinationAddress.setText(start_addressTo.getAddressLine1());
            } else {
                return_addressTo = (Location) data.getSerializableExtra("location_to");
                return_destinationName.setText(return_addressTo.toString());
                return_destinationAddress.setText(return_addressTo.getAddressLine1());
            }
            showChangeVehicleDialog();
        }
        // The date, time and counts screens share one request code, so both legs' date, time and
        // counts are redrawn from the new intent. Only the airport-side leg also shows airline and
        // flight number.
        if (requestCode == PickUpInfo.REQUEST_EDIT_PICK_UP_INFO && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                String dateText = "" + getIntent().getIntExtra("start_reservation_time(3i)", 0);
                dateText += "-" + getIntent().getIntExtra("start_reservation_time(2i)", 0);
                dateText += "-" + getIntent().getIntExtra("start_reservation_time(1i)", 0);
                start_date.setText(dateText);

                String timeText = "" + ((getIntent().getIntExtra("start_reservation_time(4i)", 0) + 11) % 12 + 1);
                timeText += (getIntent().getIntExtra("start_reservation_time(5i)", 0) < 10 ? ":0" : ":") + getIntent().getIntExtra("start_reservation_time(5i)", 0);
                if (getIntent().getIntExtra("start_reservation_time(4i)", 0) < 12) {
                    timeText += " AM";
                } else {
                    timeText += " PM";
                }
                start_time.setText(timeText);

                start_bags.setText("" + getIntent().getIntExtra("start_num_bags", 0));
                start_passengers.setText("" + getIntent().getIntExtra("start_num_passengers", 0));
                switch (reservationType) {
                    case ROUND_TRIP_FROM_AIRPORT:
                        start_airline.setText("Airline: " + getIntent().getStringExtra("start_airline"));
                        start_flightNumber.setText("Flight Number: " + getIntent().getStringExtra("start_flight_number"));
                        break;
                }
            } else {
                String dateText = "" + getIntent().getIntExtra("return_reservation_time(3i)", 0);
                dateText += "-" + getIntent().getIntExtra("return_reservation_time(2i)", 0);
                dateText += "-" + getIntent().getIntExtra("return_reservation_time(1i)", 0);
                return_date.setText(dateText);

                String timeText = "" + ((getIntent().getIntExtra("return_reservation_time(4i)", 0) + 11) % 12 + 1);
                timeText += (getIntent().getIntExtra("return_reservation_time(5i)", 0) < 10 ? ":0" : ":") + getIntent().getIntExtra("return_reservation_time(5i)", 0);
                if (getIntent().getIntExtra("return_reservation_time(4i)", 0) < 12) {
                    timeText += " AM";
                } else {
                    timeText += " PM";
                }
                return_time.setText(timeText);
                return_bags.setText("" + getIntent().getIntExtra("return_num_bags", 0));
                return_passengers.setText("" + getIntent().getIntExtra("return_num_passengers", 0));
                switch (reservationType) {
                    case ROUND_TRIP_TO_AIRPORT:
                        return_airline.setText("Airline: " + getIntent().getStringExtra("return_airline"));
                        return_flightNumber.setText("Flight Number: " + getIntent().getStringExtra("return_flight_number"));
                        break;
                }
            }
            // num_hours defaults to 3 when absent, so the text reads 3 hours. It is redrawn after
            // any pick-up info edit, whichever leg was edited.
            numberOfHours.setText(getIntent().getIntExtra("num_hours", 3) + " hours");
        }
        // The car comes back under start_vehicle or return_vehicle, and the key read follows
        // startEditing. getKind is called directly, so that key must be present in the result.
        if (requestCode == SelectCar.REQUEST_EDIT_VEHICLE && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            if (startEditing) {
                Vehicle v = (Vehicle) data.getSerializableExtra("start_vehicle");
                start_vehicle.setText(v.getKind());
            } else {
                Vehicle v = (Vehicle) data.getSerializableExtra("return_vehicle");
                return_vehicle.setText(v.getKind());
            }
        }
        // 21 is the request code changeCard passes to the card screen. The payment_card_number
        // extra must be present, since its length is read.
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            setIntent(data);
            String s = getIntent().getStringExtra("payment_card_number");
            // Mask all but the last four digits, grouped by four
            String cardText = "";
            // Take a 16-digit number ending 5678. Indices 0 to 11 each add a star, with a space
            // before indices 4 and 8. At index 12, i + 4 >= 16, so a space and the last four are
            // appended, giving **** **** **** 5678. A number of four or fewer digits shows as a
            // space followed by the whole number. An empty one shows nothing.
            for (int i = 0; i < s.length(); i++) {
                if (i + 4 >= s.length()) {
                    cardText += " " + s.substring(i);
                    break;
                }
                if (i != 0 && i % 4 == 0)
                    cardText += " ";
                cardText += "*";
            }
            card.setText(cardText);
        }
        // Logs the extras the same way onCreate does, now from whichever intent setIntent left in
        // place above.
        Set<String> keys = getIntent().getExtras().keySet();
        for (String key : keys) {
            Object value = getIntent().getExtras().get(key);
            Log.v(TAG, String.format("%s (%s)", key, value.getClass().getName()));
        }
    }

    /**
     * A checked checkbox first asks for a password; the booking then starts from the addPassword
     * callback instead of here. Once the outbound leg is booked (the return task exists only
     * then), confirming again books the return leg alone, with the password given before.
     */
    public void confirmReservation(View v) {
        // This check comes first, so once the outbound leg is booked a ticked checkbox no longer
        // reopens the password dialog. A new task object is created each time because an AsyncTask
        // instance can be executed only once.
        if (returnReservationAsyncTask != null) {
            returnReservationAsyncTask = new ReturnReservationAsyncTask(mContext);
            returnReservationAsyncTask.execute();
        }
        else if (checkBox!=null && checkBox.isChecked())
        {
            DialogFragment newFragment = AddPasswordDialog.newInstance("Add a Password", this, mContext);
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
        else {
            startReservationAsyncTask = new StartReservationAsyncTask(mContext);
            startReservationAsyncTask.execute();
        }
    }

    /**
     * Opens the picker for the outbound source and sets startEditing so the result updates the
     * outbound leg. Signed-in users get ExistingAddresses and guests get NewAddressLocation. The
     * whole current intent is forwarded, along with the request type and round_trip_start true.
     */
    public void changeSource(View v) {
        if (enableEdit) {
            startEditing = true;
            switch (reservationType) {
                case ROUND_TRIP_POINT_TO_POINT:
                case ROUND_TRIP_TO_AIRPORT:
                    Intent intent;
                    if (User.getCurrentUser(mContext) != null) {
                        intent = new Intent(mContext, ExistingAddresses.class);
                    } else {
                        intent = new Intent(mContext, NewAddressLocation.class);
                    }
                    intent.putExtras(getIntent());
                    intent.putExtra("reservation_type", reservationType.ordinal());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_FROM);
                    intent.putExtra("round_trip_start", true);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_FROM);
                    break;
                // A from-airport trip starts at the airport, so changing its outbound source opens
                // the airport picker instead of the address pickers.
                case ROUND_TRIP_FROM_AIRPORT:
                    intent = new Intent(mContext, PickAirport.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("reservation_type", reservationType.ordinal());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_FROM);
                    intent.putExtra("round_trip_start", true);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_FROM);
                    break;
            }
        }
    }

    /**
     * The outbound destination is an airport for a to-airport trip and an address otherwise.
     * Unlike changeSource, it does not add reservation_type, so the picker sees only the value
     * already carried in the current intent.
     */
    public void changeDestination(View v) {
        if (enableEdit) {
            Intent intent;
            startEditing = true;
            switch (reservationType) {
                case ROUND_TRIP_POINT_TO_POINT:
                case ROUND_TRIP_FROM_AIRPORT:
                    if (User.getCurrentUser(mContext) != null) {
                        intent = new Intent(mContext, ExistingAddresses.class);
                    } else {
                        intent = new Intent(mContext, NewAddressLocation.class);
                    }
                    intent.putExtras(getIntent());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_TO);
                    intent.putExtra("round_trip_start", true);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_TO);
                    break;
                case ROUND_TRIP_TO_AIRPORT:
                    intent = new Intent(mContext, PickAirport.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_TO);
                    intent.putExtra("round_trip_start", true);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_TO);
                    break;
            }
        }
    }

    /**
     * Date, time and counts all open the same PickUpInfo screen with the same request code and
     * round_trip_start true. The three handlers differ only in which row's tap calls them.
     */
    public void changeDate(View v) {
        if (enableEdit) {
            startEditing = true;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", true);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    public void changeTime(View v) {
        if (enableEdit) {
            startEditing = true;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", true);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    public void changeCounts(View v) {
        if (enableEdit) {
            startEditing = true;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", true);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    /**
     * Opens the card screen with request code 21. startEditing is left alone because there is a
     * single card view, which the result updates directly.
     */
    public void changeCard(View v) {
        if (enableEdit) {
            Intent intent = new Intent(mContext, PaymentDetails.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", 21);
            startActivityForResult(intent, 21);
        }
    }

    /**
     * Also called from the change-car dialog's YES button with a null view. The view parameter is
     * never read.
     */
    public void changeVehicle(View v) {
        if (enableEdit) {
            startEditing = true;
            Intent intent = new Intent(mContext, SelectCar.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", SelectCar.REQUEST_EDIT_VEHICLE);
            intent.putExtra("round_trip_start", true);
            startActivityForResult(intent, SelectCar.REQUEST_EDIT_VEHICLE);
        }
    }

    /**
     * Return-leg counterpart of changeSource. It sets startEditing to false and passes
     * round_trip_start false, so the result lands in the return_ fields.
     */
    public void changeSourceReturn(View v) {
        if (enableEdit) {
            startEditing = false;
            Intent intent;
            switch (reservationType) {
                case ROUND_TRIP_POINT_TO_POINT:
                case ROUND_TRIP_FROM_AIRPORT:
                    if (User.getCurrentUser(mContext) != null) {
                        intent = new Intent(mContext, ExistingAddresses.class);
                    } else {
                        intent = new Intent(mContext, NewAddressLocation.class);
                    }
                    intent.putExtras(getIntent());
                    intent.putExtra("reservation_type", reservationType.ordinal());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_FROM);
                    intent.putExtra("round_trip_start", false);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_FROM);
                    break;
                // For a to-airport trip the return leg starts at the airport, so its source uses
                // the airport picker.
                case ROUND_TRIP_TO_AIRPORT:
                    intent = new Intent(mContext, PickAirport.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("reservation_type", reservationType.ordinal());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_FROM);
                    intent.putExtra("round_trip_start", false);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_FROM);
                    break;
            }
        }
    }

    /**
     * The return destination is an airport only for a from-airport trip. Both other types pick an
     * address, through saved addresses for signed-in users or a new address for guests.
     */
    public void changeDestinationReturn(View v) {
        if (enableEdit) {
            Intent intent;
            startEditing = false;
            switch (reservationType) {
                case ROUND_TRIP_POINT_TO_POINT:
                case ROUND_TRIP_TO_AIRPORT:
                    if (User.getCurrentUser(mContext) != null) {
                        intent = new Intent(mContext, ExistingAddresses.class);
                    } else {
                        intent = new Intent(mContext, NewAddressLocation.class);
                    }
                    intent.putExtras(getIntent());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_LOCATION_TO);
                    intent.putExtra("round_trip_start", false);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_LOCATION_TO);
                    break;
                case ROUND_TRIP_FROM_AIRPORT:
                    intent = new Intent(mContext, PickAirport.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("request_type", FromToAirport.REQUEST_PICK_AIRPORT_TO);
                    intent.putExtra("round_trip_start", false);
                    startActivityForResult(intent, FromToAirport.REQUEST_PICK_AIRPORT_TO);
                    break;
            }
        }
    }

    /**
     * The return date, time and counts handlers pass round_trip_start false. onActivityResult then
     * redraws the return leg from the return_ extras and sets the return airline only for a
     * to-airport trip.
     */
    public void changeDateReturn(View v) {
        if (enableEdit) {
            startEditing = false;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", false);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    public void changeTimeReturn(View v) {
        if (enableEdit) {
            startEditing = false;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", false);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    public void changeCountsReturn(View v) {
        if (enableEdit) {
            startEditing = false;
            Intent intent = new Intent(mContext, PickUpInfo.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
            intent.putExtra("round_trip_start", false);
            startActivityForResult(intent, PickUpInfo.REQUEST_EDIT_PICK_UP_INFO);
        }
    }

    /**
     * Opens the car picker for the return leg. Its result is read from the return_vehicle extra.
     */
    public void changeVehicleReturn(View v) {
        if (enableEdit) {
            startEditing = false;
            Intent intent = new Intent(mContext, SelectCar.class);
            intent.putExtras(getIntent());
            intent.putExtra("request_type", SelectCar.REQUEST_EDIT_VEHICLE);
            intent.putExtra("round_trip_start", false);
            startActivityForResult(intent, SelectCar.REQUEST_EDIT_VEHICLE);
        }
    }

    /**
     * Set by the password callback and never cleared. Both legs' request bodies, and any retry of
     * the return leg, therefore include the same password.
     */
    boolean addPassword = false;
    String password;

    @Override
    public void addPassword(boolean add, String password) {
        addPassword = add;
        this.password = password;
        startReservationAsyncTask = new StartReservationAsyncTask(mContext);
        startReservationAsyncTask.execute();
    }

    /**
     * POSTs the return leg to /reservations. It runs after a successful outbound booking, or on
     * its own when confirmReservation retries it. Its success alone schedules the rating alarm and
     * raises the confirmation flag.
     */
    private class ReturnReservationAsyncTask extends LimopediaBaseAsyncTask {


        public ReturnReservationAsyncTask(Context con) {
            super(con, null, true, LimopediaBaseAsyncTask.RequestType.POST);
            requestURL = "/reservations";
        }

        @Override
        public void addToken() {
            if (User.getCurrentUser(mContext) != null) {
                String token = Token.getToken(mContext);
                request.setHeader("Authorization", "Token token=\"" + token + "\"");
            }
        }

        Reservation reservation;

        @Override
        public String onStatusCreated() {
            try {
                reservation = Reservation.fromJSON(new JSONObject(responseString).getJSONObject("reservation"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onStatusCreated();
        }

        @Override
        protected void doInBackgroundPreExecute() {

            try {
                JSONObject reservationObject = new JSONObject();
                JSONObject body = new JSONObject();
                // Calendar.getInstance starts at the current moment, and set leaves seconds and
                // milliseconds unchanged. The intent month is 1-based, hence month - 1. The fields
                // sent are read back after TimeUtils.changeTimeZoneToServerTimeZone, so they can
                // differ from the extras, and MONTH is made 1-based again with + 1.
                Calendar calendar = Calendar.getInstance();
                int year = getIntent().getIntExtra("return_reservation_time(1i)", 0);
                int month = getIntent().getIntExtra("return_reservation_time(2i)", 0);
                int day = getIntent().getIntExtra("return_reservation_time(3i)", 0);
                int hourOfDay = getIntent().getIntExtra("return_reservation_time(4i)", 0);
                int minute = getIntent().getIntExtra("return_reservation_time(5i)", 0);
                calendar.set(year, month - 1, day, hourOfDay, minute);
                TimeUtils.changeTimeZoneToServerTimeZone(calendar);
                Log.v("TIME GMT", "" + calendar.getTime());
                body.put("reservation_time(1i)", "" + calendar.get(Calendar.YEAR));
                body.put("reservation_time(2i)", "" + (calendar.get(Calendar.MONTH) + 1));
                body.put("reservation_time(3i)", "" + calendar.get(Calendar.DATE));
                body.put("reservation_time(4i)", "" + calendar.get(Calendar.HOUR_OF_DAY));
                body.put("reservation_time(5i)", "" + calendar.get(Calendar.MINUTE));
                body.put("reservation_time_offset", TimeUtils.getTimeZoneOffset(calendar));

                if (addPassword)
                    body.put("user_password", password);
                // An absent personal_info extra gives null. JSONObject.put with a null value
                // removes the key, so that field is simply left out of the body.
                body.put("personal_info_first_name", getIntent().getStringExtra("personal_info_first_name"));
                body.put("personal_info_last_name", getIntent().getStringExtra("personal_info_last_name"));
                body.put("personal_info_email", getIntent().getStringExtra("personal_info_email"));
                body.put("personal_info_phone", getIntent().getStringExtra("personal_info_phone"));
                body.put("personal_info_address", getIntent().getStringExtra("personal_info_address"));
                body.put("personal_info_city", getIntent().getStringExtra("personal_info_city"));
                body.put("personal_info_country", getIntent().getStringExtra("personal_info_country"));
                body.put("personal_info_zip_code", getIntent().getStringExtra("personal_info_zip_code"));

                // Counts and the vehicle id are sent as strings, while round_trip is a JSON
                // boolean.
                body.put("num_passengers", "" + getIntent().getIntExtra("return_num_passengers", 0));
                body.put("num_bags", "" + getIntent().getIntExtra("return_num_bags", 0));
                Vehicle v = (Vehicle) getIntent().getSerializableExtra("return_vehicle");
                body.put("vehicle_id", "" + v.getId());
                body.put("special_instructions", getIntent().getStringExtra("return_special_instructions"));
                body.put("round_trip", true);
                // The return leg runs opposite to the trip type's name. The return of a
                // from-airport round trip goes to the airport and is sent as TO_AIRPORT. The
                // return of a to-airport round trip is sent as FROM_AIRPORT.
                switch (reservationType) {
                    case ROUND_TRIP_POINT_TO_POINT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.POINT_TO_POINT));
                        break;
                    case ROUND_TRIP_FROM_AIRPORT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.TO_AIRPORT));
                        break;
                    case ROUND_TRIP_TO_AIRPORT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.FROM_AIRPORT));
                        break;
                }
                // Address endpoints send the full set of location fields under from_ or to_. An
                // airport endpoint sends only its name, plus the return airline and flight number.
                switch (reservationType) {
                    case ROUND_TRIP_POINT_TO_POINT:
                        body.put("from_country", return_addressFrom.getCountry());
                        body.put("from_state", return_addressFrom.getState());
                        body.put("from_city", return_addressFrom.getCity());
                        body.put("from_address_line_1", return_addressFrom.getAddressLine1());
                        body.put("from_address_line_2", return_addressFrom.getAddressLine2());
                        body.put("from_zip_code", return_addressFrom.getZipCode());
                        body.put("from_latitude", return_addressFrom.getLatitude());
                        body.put("from_longitude", return_addressFrom.getLongitude());
                        body.put("from_name", return_addressFrom.getEstablishment());
                        body.put("from_neighborhood", return_addressFrom.getNeighborhood());
                        body.put("from_area", return_addressFrom.getSublocality());

                        body.put("to_country", return_addressTo.getCountry());
                        body.put("to_state", return_addressTo.getState());
                        body.put("to_city", return_addressTo.getCity());
                        body.put("to_address_line_1", return_addressTo.getAddressLine1());
                        body.put("to_address_line_2", return_addressTo.getAddressLine2());
                        body.put("to_zip_code", return_addressTo.getZipCode());
                        body.put("to_latitude", return_addressTo.getLatitude());
                        body.put("to_longitude", return_addressTo.getLongitude());
                        body.put("to_name", return_addressTo.getEstablishment());
                        body.put("to_area", return_addressTo.getSublocality());
                        body.put("to_neighborhood", return_addressTo.getNeighborhood());
                        break;
                    case ROUND_TRIP_FROM_AIRPORT:
                        body.put("from_country", return_addressFrom.getCountry());
                        body.put("from_state", return_addressFrom.getState());
                        body.put("from_city", return_addressFrom.getCity());
                        body.put("from_address_line_1", return_addressFrom.getAddressLine1());
                        body.put("from_address_line_2", return_addressFrom.getAddressLine2());
                        body.put("from_zip_code", return_addressFrom.getZipCode());
                        body.put("from_latitude", return_addressFrom.getLatitude());
                        body.put("from_longitude", return_addressFrom.getLongitude());
                        body.put("from_name", return_addressFrom.getEstablishment());
                        body.put("from_neighborhood", return_addressFrom.getNeighborhood());
                        body.put("from_area", return_addressFrom.getSublocality());
                        body.put("airport_name", return_airportTo.getName());
                        body.put("airline", getIntent().getStringExtra("return_airline"));
                        body.put("flight_number", getIntent().getStringExtra("return_flight_number"));
                        break;
                    case ROUND_TRIP_TO_AIRPORT:
                        body.put("airline", getIntent().getStringExtra("return_airline"));
                        body.put("flight_number", getIntent().getStringExtra("return_flight_number"));
                        body.put("airport_name", return_airportFrom.getName());

                        body.put("to_country", return_addressTo.getCountry());
                        body.put("to_state", return_addressTo.getState());
                        body.put("to_city", return_addressTo.getCity());
                        body.put("to_address_line_1", return_addressTo.getAddressLine1());
                        body.put("to_address_line_2", return_addressTo.getAddressLine2());
                        body.put("to_zip_code", return_addressTo.getZipCode());
                        body.put("to_latitude", return_addressTo.getLatitude());
                        body.put("to_longitude", return_addressTo.getLongitude());
                        body.put("to_name", return_addressTo.getEstablishment());
                        body.put("to_area", return_addressTo.getSublocality());
                        body.put("to_neighborhood", return_addressTo.getNeighborhood());
                        break;
                }
                reservationObject.put("reservation", body);
                extras = reservationObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressDialog dialog;

        /**
         * Shows an indeterminate progress dialog that onPostExecuteGeneral dismisses.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(mContext, "", "Sending Request", true);

        }

        /**
         * Calls the base handling and hideLoading first, then dismisses the progress dialog opened
         * in onPreExecute.
         */
        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            hideLoading();
            dialog.dismiss();
        }

        /**
         * Expects a JSON array of messages and joins them with newlines, dropping the final
         * newline. For example, ["a","b"] gives a and b on two lines, and an empty array gives an
         * empty string. A body that is not a JSON array is returned as it stands.
         */
        @Override
        public String onStatusUnprocessableEntity() {
            String errorMessage = "";
            try {
                JSONArray arrayOfErrors = new JSONArray(responseString);
                for (int i = 0; i < arrayOfErrors.length(); i++) {
                    errorMessage += arrayOfErrors.getString(i) + "\n";
                }
                if (errorMessage.length() != 0)
                    errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = responseString;
            }
            return errorMessage;
        }

        /**
         * Schedules a RateReceiver broadcast one day after the return pickup, then raises the
         * confirmation flag for the success dialog. The alarm is set only for a signed-in user
         * whose reservation parsed, but the flag is raised on every success.
         */
        @Override
        public void onPostExecuteSuccessUI(String result) {
            super.onPostExecuteSuccessUI(result);
            if (reservation != null && User.getCurrentUser(mContext) != null) {
                // Schedule the rating prompt one day after the return trip
                Intent startIntent = new Intent(mContext, RateReceiver.class);
                startIntent.putExtra("reservation", reservation);
                // The reservation id serves as the request code, so alarms for reservations with
                // different ids get distinct PendingIntents.
                PendingIntent startPIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), reservation.getId(), startIntent, 0);
                Calendar c = Calendar.getInstance();
                // The calendar starts at now and only year through minute are replaced, so seconds
                // come from the current time. A missing month extra defaults to 1, which gives
                // MONTH 0. Unlike the request body, no server time-zone change is applied here.
                c.set(Calendar.YEAR, getIntent().getIntExtra("return_reservation_time(1i)", 0));
                c.set(Calendar.MONTH, getIntent().getIntExtra("return_reservation_time(2i)", 1) - 1);
                c.set(Calendar.DATE, getIntent().getIntExtra("return_reservation_time(3i)", 0));
                c.set(Calendar.HOUR_OF_DAY, getIntent().getIntExtra("return_reservation_time(4i)", 0));
                c.set(Calendar.MINUTE, getIntent().getIntExtra("return_reservation_time(5i)", 0));
                AlarmManager alarmManager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
                // AlarmManager.RTC uses wall-clock time and does not wake the device. The
                // broadcast is set for the pickup time plus 86,400,000 ms.
                alarmManager.set(AlarmManager.RTC, c.getTimeInMillis() + MILLISECONDS_IN_24_HOURS, startPIntent);
            }
            addShowConfirmationDialogTask();
        }

        /**
         * Shows the failure text in an ErrorDialog. returnReservationAsyncTask stays set, so the
         * next confirm retries only the return leg.
         */
        @Override
        public void onPostExecuteFailUI(String result) {
            DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!", result);
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * POSTs the outbound leg. Its request mirrors the return task but reads the start_ extras and
     * the outbound endpoint fields, and on success it chains straight into the return booking.
     */
    private class StartReservationAsyncTask extends LimopediaBaseAsyncTask {


        public StartReservationAsyncTask(Context con) {
            super(con, null, true, LimopediaBaseAsyncTask.RequestType.POST);
            requestURL = "/reservations";
        }

        /**
         * Same header rule as the return task: a token header only when a user is signed in.
         */
        @Override
        public void addToken() {
            if (User.getCurrentUser(mContext) != null) {
                String token = Token.getToken(mContext);
                request.setHeader("Authorization", "Token token=\"" + token + "\"");
            }
        }

        Reservation reservation;

        @Override
        public String onStatusCreated() {
            try {
                reservation = Reservation.fromJSON(new JSONObject(responseString).getJSONObject("reservation"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.onStatusCreated();
        }

        /**
         * Uses the same time conversion and body layout as the return task, built from the start_
         * extras and the outbound endpoints. Edits applied in onActivityResult are therefore
         * included.
         */
        @Override
        protected void doInBackgroundPreExecute() {

            try {
                JSONObject reservationObject = new JSONObject();
                JSONObject body = new JSONObject();
                Calendar calendar = Calendar.getInstance();
                int year = getIntent().getIntExtra("start_reservation_time(1i)", 0);
                int month = getIntent().getIntExtra("start_reservation_time(2i)", 0);
                int day = getIntent().getIntExtra("start_reservation_time(3i)", 0);
                int hourOfDay = getIntent().getIntExtra("start_reservation_time(4i)", 0);
                int minute = getIntent().getIntExtra("start_reservation_time(5i)", 0);
                calendar.set(year, month - 1, day, hourOfDay, minute);
                TimeUtils.changeTimeZoneToServerTimeZone(calendar);
                Log.v("TIME GMT", "" + calendar.getTime());
                body.put("reservation_time(1i)", "" + calendar.get(Calendar.YEAR));
                body.put("reservation_time(2i)", "" + (calendar.get(Calendar.MONTH) + 1));
                body.put("reservation_time(3i)", "" + calendar.get(Calendar.DATE));
                body.put("reservation_time(4i)", "" + calendar.get(Calendar.HOUR_OF_DAY));
                body.put("reservation_time(5i)", "" + calendar.get(Calendar.MINUTE));
                body.put("reservation_time_offset", TimeUtils.getTimeZoneOffset(calendar));

                if (addPassword)
                    body.put("user_password", password);
                body.put("personal_info_first_name", getIntent().getStringExtra("personal_info_first_name"));
                body.put("personal_info_last_name", getIntent().getStringExtra("personal_info_last_name"));
                body.put("personal_info_email", getIntent().getStringExtra("personal_info_email"));
                body.put("personal_info_phone", getIntent().getStringExtra("personal_info_phone"));
                body.put("personal_info_address", getIntent().getStringExtra("personal_info_address"));
                body.put("personal_info_city", getIntent().getStringExtra("personal_info_city"));
                body.put("personal_info_country", getIntent().getStringExtra("personal_info_country"));
                body.put("personal_info_zip_code", getIntent().getStringExtra("personal_info_zip_code"));

                body.put("num_passengers", "" + getIntent().getIntExtra("start_num_passengers", 0));
                body.put("num_bags", "" + getIntent().getIntExtra("start_num_bags", 0));
                Vehicle v = (Vehicle) getIntent().getSerializableExtra("start_vehicle");
                body.put("vehicle_id", "" + v.getId());
                body.put("special_instructions", getIntent().getStringExtra("start_special_instructions"));
                body.put("round_trip", true);
                // The outbound leg's type matches the trip's name. The outbound of a from-airport
                // round trip is FROM_AIRPORT, and that of a to-airport one is TO_AIRPORT.
                switch (reservationType) {
                    case ROUND_TRIP_POINT_TO_POINT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.POINT_TO_POINT));
                        break;
                    case ROUND_TRIP_FROM_AIRPORT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.FROM_AIRPORT));
                        break;
                    case ROUND_TRIP_TO_AIRPORT:
                        body.put("reservation_type", Reservation.reservationTypeToString(Reservation.ReservationType.TO_AIRPORT));
                        break;
                }
                // For each type, the airport side contributes only airport_name, airline and
                // flight_number. The address side fills the from_ or to_ location fields.
                switch (reservationType) {
                    case ROUND_TRIP_POINT_TO_POINT:
                        body.put("from_country", start_addressFrom.getCountry());
                        body.put("from_state", start_addressFrom.getState());
                        body.put("from_city", start_addressFrom.getCity());
                        body.put("from_address_line_1", start_addressFrom.getAddressLine1());
                        body.put("from_address_line_2", start_addressFrom.getAddressLine2());
                        body.put("from_zip_code", start_addressFrom.getZipCode());
                        body.put("from_latitude", start_addressFrom.getLatitude());
                        body.put("from_longitude", start_addressFrom.getLongitude());
                        body.put("from_name", start_addressFrom.getEstablishment());
                        body.put("from_neighborhood", start_addressFrom.getNeighborhood());
                        body.put("from_area", start_addressFrom.getSublocality());

                        body.put("to_country", start_addressTo.getCountry());
                        body.put("to_state", start_addressTo.getState());
                        body.put("to_city", start_addressTo.getCity());
                        body.put("to_address_line_1", start_addressTo.getAddressLine1());
                        body.put("to_address_line_2", start_addressTo.getAddressLine2());
                        body.put("to_zip_code", start_addressTo.getZipCode());
                        body.put("to_latitude", start_addressTo.getLatitude());
                        body.put("to_longitude", start_addressTo.getLongitude());
                        body.put("to_name", start_addressTo.getEstablishment());
                        body.put("to_area", start_addressTo.getSublocality());
                        body.put("to_neighborhood", start_addressTo.getNeighborhood());
                        break;
                    // Leaving the airport: the airport name and the start airline and flight
                    // number describe the source, and start_addressTo gives the to_ fields.
                    case ROUND_TRIP_FROM_AIRPORT:
                        body.put("airline", getIntent().getStringExtra("start_airline"));
                        body.put("flight_number", getIntent().getStringExtra("start_flight_number"));
                        body.put("airport_name", start_airportFrom.getName());

                        body.put("to_country", start_addressTo.getCountry());
                        body.put("to_state", start_addressTo.getState());
                        body.put("to_city", start_addressTo.getCity());
                        body.put("to_address_line_1", start_addressTo.getAddressLine1());
                        body.put("to_address_line_2", start_addressTo.getAddressLine2());
                        body.put("to_zip_code", start_addressTo.getZipCode());
                        body.put("to_latitude", start_addressTo.getLatitude());
                        body.put("to_longitude", start_addressTo.getLongitude());
                        body.put("to_name", start_addressTo.getEstablishment());
                        body.put("to_area", start_addressTo.getSublocality());
                        body.put("to_neighborhood", start_addressTo.getNeighborhood());
                        break;
                    case ROUND_TRIP_TO_AIRPORT:
                        body.put("from_country", start_addressFrom.getCountry());
                        body.put("from_state", start_addressFrom.getState());
                        body.put("from_city", start_addressFrom.getCity());
                        body.put("from_address_line_1", start_addressFrom.getAddressLine1());
                        body.put("from_address_line_2", start_addressFrom.getAddressLine2());
                        body.put("from_zip_code", start_addressFrom.getZipCode());
                        body.put("from_latitude", start_addressFrom.getLatitude());
                        body.put("from_longitude", start_addressFrom.getLongitude());
                        body.put("from_name", start_addressFrom.getEstablishment());
                        body.put("from_neighborhood", start_addressFrom.getNeighborhood());
                        body.put("from_area", start_addressFrom.getSublocality());
                        body.put("airport_name", start_airportTo.getName());
                        body.put("airline", getIntent().getStringExtra("start_airline"));
                        body.put("flight_number", getIntent().getStringExtra("start_flight_number"));
                        break;
                }
                reservationObject.put("reservation", body);
                extras = reservationObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(mContext, "", "Sending Request", true);

        }

        @Override
        public void onPostExecuteGeneral(String result) {
            super.onPostExecuteGeneral(result);
            hideLoading();
            dialog.dismiss();
        }

        /**
         * Same message joining as the return task's handler: newline-separated array entries, or
         * the raw body when it is not a JSON array.
         */
        @Override
        public String onStatusUnprocessableEntity() {
            String errorMessage = "";
            try {
                JSONArray arrayOfErrors = new JSONArray(responseString);
                for (int i = 0; i < arrayOfErrors.length(); i++) {
                    errorMessage += arrayOfErrors.getString(i) + "\n";
                }
                if (errorMessage.length() != 0)
                    errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = responseString;
            }
            return errorMessage;
        }

        /**
         * Raises no confirmation flag and sets no alarm; both wait for the return leg. A fresh
         * return task is created here because each AsyncTask instance can run only once.
         */
        @Override
        public void onPostExecuteSuccessUI(String result) {
            super.onPostExecuteSuccessUI(result);
            // The outbound leg is booked; now book the return leg
            returnReservationAsyncTask = new ReturnReservationAsyncTask(mContext);
            returnReservationAsyncTask.execute();
        }

        /**
         * Nothing chains on after a failure. returnReservationAsyncTask keeps its earlier value,
         * which is null before any outbound success, so the next confirm starts again from the
         * outbound leg.
         */
        @Override
        public void onPostExecuteFailUI(String result) {
            DialogFragment newFragment = ErrorDialog.newInstance("Please fix the following errors!", result);
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

}
