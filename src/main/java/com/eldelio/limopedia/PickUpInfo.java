/*
 * Collects the pick-up date, time, passenger and bag counts, hours and type-specific text fields
 * for one leg of a reservation, then passes them on as intent extras. onCreate reads the
 * reservation type and round-trip leg from the launching intent and shows only the fields that
 * type needs. In edit mode it also pre-fills every value from extras. The picker callbacks
 * onDateSet and onTimeSet write into the shared day, month, year, hours and minutes fields and
 * mark them picked. next() then checks the input, copies all incoming extras into a new intent and
 * adds this screen's values under plain, start_ or return_ keys. It either starts the next screen
 * with that intent or returns it as the result.
 */
package com.eldelio.limopedia;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.fragments.DatePickerFragment;
import com.eldelio.limopedia.fragments.TimePickerFragment;
import com.eldelio.limopedia.objects.Reservation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both picker listener interfaces because selectDate and selectTime hand this activity
 * to the picker fragments, and the chosen values are stored by onDateSet and onTimeSet below.
 */
public class PickUpInfo extends LimopediaBaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
    /**
     * date and time show formatted text, and the counters show the numeric fields as strings.
     * hoursCounter is assigned only for BY_THE_HOUR in onCreate and stays null for every other
     * type.
     */
    TextView time, date, bagsCounter, passengersCounter, hoursCounter;
    /**
     * Each of these is bound in onCreate only for the reservation types (and round-trip legs) that
     * show it, and stays null otherwise.
     */
    EditText privateJetTailNumber, airline, flightNumber, specialInstructions;

    /**
     * Formats a date as full weekday name, full month name, two-digit day and four-digit year in
     * the device locale. Both the edit-mode pre-fill and onDateSet use it.
     */
    static final DateFormat dateFormat = new SimpleDateFormat("EEEE MMMM dd, yyyy", Locale.getDefault());
    /**
     * month is kept 1-based, which is what onDateSet stores and what the (2i) extras carry, so
     * every Calendar call subtracts 1. These defaults stay in place until a date is picked or read
     * from extras, and selectTime passes them on as they are.
     */
    int day = 4;
    int month = 2;
    int year = 2050;
    /**
     * hours runs 0..23 as delivered by TimePicker, and minutes runs 0..59. Both are sent out
     * unchanged under the (4i) and (5i) keys.
     */
    int minutes = 0;
    int hours = 0;
    public static int ADD_HOURS = 2;
    /**
     * numberOfPassengers stays within 1..20 and numberOfBags within 0..20 through the increase and
     * decrease buttons. Values read from edit-mode extras are taken as they are.
     */
    int numberOfPassengers = 1;
    int numberOfBags = 0;
    /**
     * Replaced in onCreate by the min_num_hours resource before anything reads it, and again by
     * extras in edit mode.
     */
    int numberOfHours = 3;
    /**
     * next() refuses to go on until both flags are true. They are set by the picker callbacks or
     * by the edit-mode pre-fill.
     */
    boolean datePicked = false;
    boolean timePicked = false;
    Reservation.ReservationType reservationType;
    /**
     * Extra name and value that together mark edit mode. onCreate tests them to pre-fill the form,
     * and next() tests them to return a result instead of starting a new screen.
     */
    public final static String REQUEST_TYPE = "request_type";
    public final static int REQUEST_EDIT_PICK_UP_INFO = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom action bar view has to be set before its progress bar can be looked up inside
        // it. actionBar and actionBarPB are inherited from the base activity.
        actionBar.setCustomView(R.layout.action_bar_activity_pick_up_info);
        actionBarPB = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_progressBar);

        // Has to come before the findViewById calls that follow, which would otherwise find no
        // views.
        setContentView(R.layout.activity_pick_up_info);
        numberOfHours = getResources().getInteger(R.integer.min_num_hours);
        time = (TextView) findViewById(R.id.pick_up_info_time);
        date = (TextView) findViewById(R.id.pick_up_info_date);
        bagsCounter = (TextView) findViewById(R.id.passengers_info_bags_picker_counter);
        passengersCounter = (TextView) findViewById(R.id.passengers_info_passengers_picker_counter);
        // The extra is an ordinal index into the enum. A missing extra selects the first constant,
        // and an int outside the enum's range throws ArrayIndexOutOfBoundsException.
        reservationType = Reservation.ReservationType.values()[getIntent().getIntExtra("reservation_type", 0)];
        specialInstructions = (EditText) findViewById(R.id.pick_up_info_special_instructions_et);

        // Makes visible only the fields each type needs and binds the matching references. Every
        // later use of airline, flightNumber, privateJetTailNumber and hoursCounter sits behind
        // the same type and leg test, so null references are never read.
        switch (reservationType){
            case BY_THE_HOUR :{
                findViewById(R.id.hours_picker_wraper).setVisibility(View.VISIBLE);
                findViewById(R.id.bags_passengers_wraper).setVisibility(View.GONE);
                hoursCounter = (TextView) findViewById(R.id.passengers_info_hours_picker_counter);
                break;
            }
            case FROM_PRIVATE_JET_AIRPORT : {
                privateJetTailNumber = (EditText) findViewById(R.id.pick_up_info_private_jet_tail_number);
                privateJetTailNumber.setVisibility(View.VISIBLE);
                break;
            }
            case TO_AIRPORT : {
                // airline fields for airport drop-offs only in certain build flavors
                switch ("alphafleet"){
                    case "gammacars" :
                    case "betashuttle" :{
                        airline = (EditText) findViewById(R.id.pick_up_info_airline);
                        flightNumber = (EditText) findViewById(R.id.pick_up_info_flight_number);
                        airline.setVisibility(View.VISIBLE);
                        flightNumber.setVisibility(View.VISIBLE);
                        break;
                    }
                    default : {
                        break;
                    }
                }
                break;
            }
            case FROM_AIRPORT : {
                airline = (EditText) findViewById(R.id.pick_up_info_airline);
                flightNumber = (EditText) findViewById(R.id.pick_up_info_flight_number);
                airline.setVisibility(View.VISIBLE);
                flightNumber.setVisibility(View.VISIBLE);
                break;
            }
            case POINT_TO_POINT: {
                findViewById(R.id.pick_up_info_special_instructions_text).setVisibility(View.VISIBLE);
                specialInstructions.setVisibility(View.VISIBLE);
                break;
            }
            case ROUND_TRIP_POINT_TO_POINT:{
                // round_trip_start defaults to true, so the outbound leg is the one that relabels
                // the button. A later step copies the extras with the flag set to false for the
                // return leg.
                if(getIntent().getBooleanExtra("round_trip_start", true)){
                    ((Button)findViewById(R.id.pick_up_info_find_my_ride)).setText("Book return trip");
                }
                findViewById(R.id.pick_up_info_special_instructions_text).setVisibility(View.VISIBLE);
                specialInstructions.setVisibility(View.VISIBLE);
                break;
            }
            // The flight fields belong to the outbound leg here, while ROUND_TRIP_TO_AIRPORT binds
            // them only on the return leg. The pre-fill and the validation in next() test the same
            // leg condition.
            case ROUND_TRIP_FROM_AIRPORT:{
                if(getIntent().getBooleanExtra("round_trip_start", true)){
                    ((Button) findViewById(R.id.pick_up_info_find_my_ride)).setText("Book return trip");
                    airline = (EditText) findViewById(R.id.pick_up_info_airline);
                    flightNumber = (EditText) findViewById(R.id.pick_up_info_flight_number);
                    airline.setVisibility(View.VISIBLE);
                    flightNumber.setVisibility(View.VISIBLE);
                }
                break;
            }
            case ROUND_TRIP_TO_AIRPORT:{
                if(getIntent().getBooleanExtra("round_trip_start", true)){
                    ((Button)findViewById(R.id.pick_up_info_find_my_ride)).setText("Book return trip");
                } else{
                    airline = (EditText) findViewById(R.id.pick_up_info_airline);
                    flightNumber = (EditText) findViewById(R.id.pick_up_info_flight_number);
                    airline.setVisibility(View.VISIBLE);
                    flightNumber.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // Writes each incoming extra, its value and its runtime class to the verbose log.
        Set<String>keys=getIntent().getExtras().keySet();
        for (String key : keys)
        {
            Object value=getIntent().getExtras().get(key);
            Log.v(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
        }

        // Edit mode needs the extra to be present and to equal REQUEST_EDIT_PICK_UP_INFO. The -1
        // default can never match.
        if (getIntent().hasExtra(REQUEST_TYPE) && getIntent().getIntExtra(REQUEST_TYPE, -1) == REQUEST_EDIT_PICK_UP_INFO) {

            ((Button)findViewById(R.id.pick_up_info_find_my_ride)).setText(R.string.Done);

            // The three round-trip types read their values from keys prefixed start_ or return_,
            // and every other type uses plain keys.
            boolean roundTrip = false;
            switch (reservationType){
                case ROUND_TRIP_FROM_AIRPORT:{
                    roundTrip = true;
                    break;
                }
                case ROUND_TRIP_POINT_TO_POINT:{
                    roundTrip = true;
                    break;
                }
                case ROUND_TRIP_TO_AIRPORT:{
                    roundTrip = true;
                    break;
                }
            }

            if(roundTrip) {
                if (getIntent().getBooleanExtra("round_trip_start", true)) {

                    // The suffixes (1i) to (5i) map to year, month, day, hour and minute, matching
                    // the writes in next(). Any missing extra reads as 0.
                    day = getIntent().getIntExtra("start_reservation_time(3i)", 0);
                    month = getIntent().getIntExtra("start_reservation_time(2i)", 0);
                    year = getIntent().getIntExtra("start_reservation_time(1i)", 0);
                    minutes = getIntent().getIntExtra("start_reservation_time(5i)", 0);
                    hours = getIntent().getIntExtra("start_reservation_time(4i)", 0);
                    numberOfPassengers = getIntent().getIntExtra("start_num_passengers", 0);
                    numberOfBags = getIntent().getIntExtra("start_num_bags", 0);
                    numberOfHours = getIntent().getIntExtra("start_num_hours", 0);

                } else {
                    day = getIntent().getIntExtra("return_reservation_time(3i)", 0);
                    month = getIntent().getIntExtra("return_reservation_time(2i)", 0);
                    year = getIntent().getIntExtra("return_reservation_time(1i)", 0);
                    minutes = getIntent().getIntExtra("return_reservation_time(5i)", 0);
                    hours = getIntent().getIntExtra("return_reservation_time(4i)", 0);
                    numberOfPassengers = getIntent().getIntExtra("return_num_passengers", 0);
                    numberOfBags = getIntent().getIntExtra("return_num_bags", 0);
                    numberOfHours = getIntent().getIntExtra("return_num_hours", 0);
                }
            }else {
                day = getIntent().getIntExtra("reservation_time(3i)", 0);
                month = getIntent().getIntExtra("reservation_time(2i)", 0);
                year = getIntent().getIntExtra("reservation_time(1i)", 0);
                minutes = getIntent().getIntExtra("reservation_time(5i)", 0);
                hours = getIntent().getIntExtra("reservation_time(4i)", 0);
                numberOfPassengers = getIntent().getIntExtra("num_passengers", 0);
                numberOfBags = getIntent().getIntExtra("num_bags", 0);
                numberOfHours = getIntent().getIntExtra("num_hours", 0);
            }

            // Pre-filled values count as picked, so next() does not ask for the date and time
            // again during an edit.
            datePicked = true;
            timePicked = true;

            // Concatenating with "" makes a String. Passing the int straight to setText would be
            // taken as a string resource id.
            passengersCounter.setText("" + numberOfPassengers);
            bagsCounter.setText("" + numberOfBags);

            switch (reservationType){
                case BY_THE_HOUR:{
                    // Only BY_THE_HOUR binds hoursCounter, so this is the only branch that may
                    // touch it.
                    hoursCounter.setText("" + numberOfHours);
                    break;
                }
                case FROM_PRIVATE_JET_AIRPORT:{
                    privateJetTailNumber.setText(getIntent().getStringExtra("tail_number"));
                    break;
                }
                case TO_AIRPORT : {
                    // airline fields for airport drop-offs only in certain build flavors
                    switch ("alphafleet"){
                        case "gammacars" :
                        case "betashuttle" :{
                            airline.setText(getIntent().getStringExtra("airline"));
                            flightNumber.setText(getIntent().getStringExtra("flight_number"));
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                    break;
                }
                case FROM_AIRPORT:{
                    airline.setText(getIntent().getStringExtra("airline"));
                    flightNumber.setText(getIntent().getStringExtra("flight_number"));
                    break;
                }
                case POINT_TO_POINT:{
                    // next() adds special_instructions only when the text is non-empty, so an
                    // absent key leaves the field blank.
                    if(getIntent().hasExtra("special_instructions")){
                        specialInstructions.setText(getIntent().getStringExtra("special_instructions"));
                    }
                    break;
                }
                case ROUND_TRIP_POINT_TO_POINT:{
                    if(getIntent().getBooleanExtra("round_trip_start", true)){
                        if(getIntent().hasExtra("start_special_instructions")){
                            specialInstructions.setText(getIntent().getStringExtra("start_special_instructions"));
                        }
                    } else{
                        if(getIntent().hasExtra("return_special_instructions")){
                            specialInstructions.setText(getIntent().getStringExtra("return_special_instructions"));
                        }
                    }
                    break;
                }
                case ROUND_TRIP_FROM_AIRPORT:{
                    if(getIntent().getBooleanExtra("round_trip_start", true)){
                        airline.setText(getIntent().getStringExtra("start_airline"));
                        flightNumber.setText(getIntent().getStringExtra("start_flight_number"));
                    }
                    break;
                }
                case ROUND_TRIP_TO_AIRPORT:{
                    if(!getIntent().getBooleanExtra("round_trip_start", true)){
                        airline.setText(getIntent().getStringExtra("return_airline"));
                        flightNumber.setText(getIntent().getStringExtra("return_flight_number"));
                    }
                    break;
                }
            }

            // Calendar months are 0-based while month is 1-based. For example, month 2 becomes
            // index 1, which is February. The time-of-day fields keep the current clock, but the
            // pattern prints only the date.
            Calendar c = Calendar.getInstance();
            c.set(year, month-1, day);
            date.setText(dateFormat.format(c.getTime()));

            String timeText;

            // The time is shown as 12-hour with zero padding. Hour 0 shows "12", hour 13 with
            // minute 5 gives "01:05 PM", and hour 12 gives "12:00 PM".
            int hour12 = (hours + 11) % 12 + 1;
            // Pads the 12-hour value to two digits, for example 9 becomes "09".
            if (hour12 < 10)
                timeText = "0" + hour12;
            else
                timeText = "" + hour12;
            if (minutes < 10)
                timeText += ":0" + minutes;
            else
                timeText += ":" + minutes;
            if (hours < 12)
                timeText += " AM";
            else
                timeText += " PM";

            time.setText(timeText);
        }
    }

    /**
     * The static flag stops a second picker from opening while one is already up. This method only
     * sets it, so the picker opens again only after other code sets the flag back to false.
     */
    public void selectDate (View v) {
        if(!DatePickerFragment.flag){
            DatePickerFragment.flag = true;
            DatePickerFragment datePickerFragment = new DatePickerFragment(this);
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    public void selectTime (View v) {
        if(!TimePickerFragment.flag){
            TimePickerFragment.flag = true;
            // Hands the current date fields to the time picker, with month still 1-based.
            TimePickerFragment timePickerFragment = new TimePickerFragment(this,year,month,day);
            timePickerFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Checks run in order: date, then time, then the type's required text. The first failure shows
     * a toast and returns without navigating. A field holding only spaces still counts as filled.
     */
    public void next(View v){
        if(!datePicked){
            Toast.makeText(mContext, "Pick Date before proceeding!", Toast.LENGTH_LONG).show();
        }else if(!timePicked){
            Toast.makeText(mContext, "Pick Time before proceeding!", Toast.LENGTH_LONG).show();
        }else {
            switch (reservationType) {
                case FROM_PRIVATE_JET_AIRPORT : {
                    if(privateJetTailNumber.getText().toString().length() == 0){
                        Toast.makeText(mContext, "Enter Private Jet Tail Number!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case TO_AIRPORT : {
                    // airline fields for airport drop-offs only in certain build flavors
                    switch ("alphafleet"){
                        case "gammacars" :
                        case "betashuttle" :{
                            if(airline.getText().toString().length() == 0){
                                Toast.makeText(mContext, "Enter Airline!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            if(flightNumber.getText().toString().length() == 0){
                                Toast.makeText(mContext, "Enter Flight Number!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                    break;
                }
                case FROM_AIRPORT : {
                    if(airline.getText().toString().length() == 0){
                        Toast.makeText(mContext, "Enter Airline!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(flightNumber.getText().toString().length() == 0){
                        Toast.makeText(mContext, "Enter Flight Number!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case ROUND_TRIP_FROM_AIRPORT : {
                    // Only the outbound leg of ROUND_TRIP_FROM_AIRPORT shows the flight fields, so
                    // only that leg requires them.
                    if(getIntent().getBooleanExtra("round_trip_start", true)) {
                        if (airline.getText().toString().length() == 0) {
                            Toast.makeText(mContext, "Enter Airline!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (flightNumber.getText().toString().length() == 0) {
                            Toast.makeText(mContext, "Enter Flight Number!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                }
                case ROUND_TRIP_TO_AIRPORT : {
                    if(!getIntent().getBooleanExtra("round_trip_start", true)) {
                        if (airline.getText().toString().length() == 0) {
                            Toast.makeText(mContext, "Enter Airline!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (flightNumber.getText().toString().length() == 0) {
                            Toast.makeText(mContext, "Enter Flight Number!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    break;
                }
            }

            // Round-trip types need prefixed keys and a leg-dependent next screen.
            boolean roundTrip = false;

            switch (reservationType){
                case ROUND_TRIP_FROM_AIRPORT : {
                    roundTrip = true;
                    break;
                }
                case ROUND_TRIP_TO_AIRPORT : {
                    roundTrip = true;
                    break;
                }
                case ROUND_TRIP_POINT_TO_POINT:{
                    roundTrip = true;
                    break;
                }
            }

            Intent intent;

            if(roundTrip){
                if(getIntent().getBooleanExtra("round_trip_start", true)){
                    // The outbound leg of a round trip continues to FromToAirport. The return leg
                    // and all single trips go to SelectCar.
                    intent = new Intent(mContext, FromToAirport.class);
                    // Copies every extra received so far, so values from earlier screens travel
                    // on. The putExtra calls after it overwrite any keys with the same name.
                    intent.putExtras(getIntent());
                    // This marks the copy, not this activity's own intent, as the return leg. Every
                    // later step then inherits round_trip_start=false, so the next PickUpInfo in
                    // the chain fills the return_ keys instead of overwriting the start_ ones,
                    // while this screen stays the outbound leg when the user comes back to it.
                    intent.putExtra("round_trip_start", false);
                    // These are the same (1i) to (5i) year, month, day, hour and minute keys that
                    // onCreate reads back in edit mode.
                    intent.putExtra("start_reservation_time(1i)", year);
                    intent.putExtra("start_reservation_time(2i)", month);
                    intent.putExtra("start_reservation_time(3i)", day);
                    intent.putExtra("start_reservation_time(4i)", hours);
                    intent.putExtra("start_reservation_time(5i)", minutes);
                    intent.putExtra("start_num_passengers", numberOfPassengers);
                    intent.putExtra("start_num_bags", numberOfBags);
                    switch (reservationType){
                        case ROUND_TRIP_FROM_AIRPORT : {
                            intent.putExtra("start_airline", airline.getText().toString());
                            intent.putExtra("start_flight_number", flightNumber.getText().toString());
                            break;
                        }
                        case ROUND_TRIP_POINT_TO_POINT:{
                            // Instructions are added only when non-empty, so an absent key means
                            // there are none.
                            if(specialInstructions.getText().toString().length() != 0){
                                intent.putExtra("start_special_instructions", specialInstructions.getText().toString());
                            }
                            break;
                        }
                    }
                } else{
                    intent = new Intent(mContext, SelectCar.class);
                    intent.putExtras(getIntent());
                    // The return leg writes the return_ keys. The start_ values copied from the
                    // incoming extras are left as they were.
                    intent.putExtra("return_reservation_time(1i)",year);
                    intent.putExtra("return_reservation_time(2i)",month);
                    intent.putExtra("return_reservation_time(3i)",day);
                    intent.putExtra("return_reservation_time(4i)",hours);
                    intent.putExtra("return_reservation_time(5i)",minutes);
                    intent.putExtra("return_num_passengers",numberOfPassengers);
                    intent.putExtra("return_num_bags",numberOfBags);
                    switch (reservationType){
                        case ROUND_TRIP_TO_AIRPORT : {
                            intent.putExtra("return_airline", airline.getText().toString());
                            intent.putExtra("return_flight_number", flightNumber.getText().toString());
                            break;
                        }
                        case ROUND_TRIP_POINT_TO_POINT:{
                            if(specialInstructions.getText().toString().length() != 0){
                                intent.putExtra("return_special_instructions", specialInstructions.getText().toString());
                            }
                            break;
                        }
                    }
                }
            }else {
                intent = new Intent(mContext, SelectCar.class);
                // Single trips write plain keys on top of the copied extras.
                intent.putExtras(getIntent());
                intent.putExtra("reservation_time(1i)", year);
                intent.putExtra("reservation_time(2i)", month);
                intent.putExtra("reservation_time(3i)", day);
                intent.putExtra("reservation_time(4i)", hours);
                intent.putExtra("reservation_time(5i)", minutes);
                intent.putExtra("num_passengers", numberOfPassengers);
                intent.putExtra("num_bags", numberOfBags);

                switch (reservationType) {
                    case TO_AIRPORT: {
                        // airline fields for airport drop-offs only in certain build flavors
                        switch ("alphafleet"){
                            case "gammacars" :
                            case "betashuttle": {
                                intent.putExtra("airline", airline.getText().toString());
                                intent.putExtra("flight_number", flightNumber.getText().toString());
                                break;
                            }
                            default : {
                                break;
                            }
                        }
                        break;
                    }
                    case FROM_AIRPORT: {
                        intent.putExtra("airline", airline.getText().toString());
                        intent.putExtra("flight_number", flightNumber.getText().toString());
                        break;
                    }
                    case BY_THE_HOUR: {
                        // num_hours is sent only for BY_THE_HOUR, the only type that shows the
                        // hours counter.
                        intent.putExtra("num_hours", numberOfHours);
                        break;
                    }
                    case FROM_PRIVATE_JET_AIRPORT: {
                        intent.putExtra("tail_number", privateJetTailNumber.getText().toString());
                        break;
                    }
                    case POINT_TO_POINT:{
                        // As with the round-trip keys, an empty instruction text leaves the key
                        // absent.
                        if (specialInstructions.getText().toString().length() != 0){
                            intent.putExtra("special_instructions", specialInstructions.getText().toString());
                        }
                        break;
                    }
                }
            }

            // In edit mode the fully built intent goes back to the caller as the result with all
            // its extras, and this screen closes. Otherwise the next screen starts and this one
            // stays on the back stack.
            if (getIntent().hasExtra(REQUEST_TYPE) && getIntent().getIntExtra(REQUEST_TYPE, -1) == REQUEST_EDIT_PICK_UP_INFO) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Taps past 20 passengers are ignored.
     */
    public void increasePassengersCount(View v){
        if(numberOfPassengers < 20) {
            numberOfPassengers++;
            passengersCounter.setText("" + numberOfPassengers);
        }
    }

    public void decreasePassengersCount(View v){
        // At least one passenger is kept, so taps at 1 do nothing.
        if(numberOfPassengers > 1) {
            numberOfPassengers--;
            passengersCounter.setText("" + numberOfPassengers);
        }
    }

    /**
     * Bags are capped at 20, and the decrease method stops at 0.
     */
    public void increaseBagsCount(View v){
        if(numberOfBags < 20) {
            numberOfBags++;
            bagsCounter.setText("" + numberOfBags);
        }
    }

    public void decreaseBagsCount(View v){
        if(numberOfBags > 0) {
            numberOfBags--;
            bagsCounter.setText("" + numberOfBags);
        }
    }

    /**
     * No upper bound is checked, so each tap adds one hour.
     */
    public void increaseHoursCount(View v){
        numberOfHours++;
        hoursCounter.setText("" + numberOfHours);
    }

    public void decreaseHoursCount(View v){
        // The lower bound is the same min_num_hours resource used in onCreate, and it is read
        // again on every tap.
        if(numberOfHours > getResources().getInteger(R.integer.min_num_hours)) {
            numberOfHours--;
            hoursCounter.setText("" + numberOfHours);
        }
    }

    /**
     * DatePicker gives a 0-based monthOfYear, which is stored as 1-based. For example, 0 becomes
     * month 1.
     */
    @Override
    public void onDateSet(DatePicker arg0, int year, int monthOfYear,
                          int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear + 1;
        this.day = dayOfMonth;
        Calendar c = Calendar.getInstance();
        // Here Calendar receives the raw monthOfYear, since both of them count from 0.
        c.set(year, monthOfYear, dayOfMonth);
        date.setText(dateFormat.format(c.getTime()));
        datePicked = true;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        hours = hour;
        minutes = minute;

        String timeText;

        // Maps 0..23 onto 1..12. For example, hour 23 gives (23 + 11) % 12 + 1 = 11, and with
        // minute 59 the text becomes "11:59 PM".
        int hour12 = (hour + 11) % 12 + 1;
        if (hour12 < 10)
            timeText = "0" + hour12;
        else
            timeText = "" + hour12;
        if (minute < 10)
            timeText += ":0" + minute;
        else
            timeText += ":" + minute;
        // Hours 0..11 are AM and 12..23 are PM.
        if (hour < 12)
            timeText += " AM";
        else
            timeText += " PM";

        time.setText(timeText);
        timePicked = true;
    }
}
