/*
 * Supplies rows of vehicles for choosing a car, each with its kind, its passenger count, a
 * "Choose" button and an optional image from the server. Tapping Choose builds an intent for the
 * passenger info screen that copies every extra of the hosting activity's intent and adds the
 * chosen vehicle, marking it as the start or return vehicle of a round trip. When the host screen
 * was opened to edit a vehicle, that intent becomes its result and the screen closes; otherwise
 * the passenger info screen is started. The context must be an Activity, because it is cast for
 * resizing, intent access and finishing.
 */
package com.eldelio.limopedia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldelio.limopedia.PassengersInfo;
import com.eldelio.limopedia.R;
import com.eldelio.limopedia.SelectCar;
import com.eldelio.limopedia.objects.Vehicle;
import com.eldelio.limopedia.utils.UIUtils;

import java.util.ArrayList;

public class VehiclesListAdapter extends BaseAdapter {

    ArrayList<Vehicle> mEntries;
    Context mContext;
    ImageLoader imageLoader;
    public final String SERVER_URL;
    int numberOfHours;
    boolean showHourlyRate;

    AlertDialog callDialog;

    public VehiclesListAdapter(Context context, boolean showHourlyRate, int numberOfHours) {
        mEntries = new ArrayList<Vehicle>();
        imageLoader = ImageLoader.getInstance();
        mContext = context;
        this.showHourlyRate = showHourlyRate;
        this.numberOfHours = numberOfHours;
        SERVER_URL = mContext.getString(R.string.app_company_api_url);
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Vehicle getItem(int index) {
        return mEntries.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Vehicle vehicle = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sizing happens only when the row is inflated, based on whether the first vehicle
            // bound to it has a usable image URL.
            convertView = inflater.inflate(R.layout.select_car_no_price_item_view, null);

            if (vehicle.getImage() != null && vehicle.getImage ().getUrl() != null && !vehicle.getImage ().getUrl().equals("null")) {
                UIUtils.resizePercentageHeightView(convertView.findViewById(R.id.select_car_item_car_image_view),(Activity)mContext);
            } else {
                UIUtils.resizePercentageHeightView(convertView.findViewById(R.id.select_car_item_car_text_wraper),(Activity)mContext);
           }
        }

        TextView car1 = (TextView) convertView.findViewById(R.id.car1);
        TextView car2 = (TextView) convertView.findViewById(R.id.car2);
        TextView price = (TextView) convertView.findViewById(R.id.select_car_item_price);
        ImageView carImageView = (ImageView) convertView.findViewById(R.id.select_car_item_car_image_view);

        car1.setText(vehicle.getKind());
        // The price slot serves as the choose button because this layout shows no price.
        price.setText("Choose");
        car2.setText(getNumberOfPassengersText(vehicle));

        // A new listener is set on every bind and replaces the one from a recycled row, so a click
        // always acts on this row's vehicle.
        price.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(mContext, PassengersInfo.class);
                // Copies every extra of the current screen's intent, so trip details gathered
                // earlier travel forward.
                i.putExtras(((Activity) mContext).getIntent());
                i.putExtra("vehicle", vehicle);
                // A round trip keeps a car per leg: the flow's pick serves both, an edit only its leg.
                Intent current = ((Activity) mContext).getIntent();
                // The start vehicle is set when none exists yet, or when round_trip_start is true
                // or absent. For example, editing the return leg (round_trip_start false) while a
                // start vehicle exists keeps the start vehicle that was copied from the current
                // intent.
                if (!current.hasExtra(Vehicle.START_VEHICLE) || current.getBooleanExtra("round_trip_start", true)) i.putExtra(Vehicle.START_VEHICLE, vehicle);
                // The return vehicle is set when none exists yet, or when round_trip_start is
                // false. If the flag is absent and a return vehicle exists, the copied one stays.
                if (!current.hasExtra(Vehicle.RETURN_VEHICLE) || !current.getBooleanExtra("round_trip_start", true)) i.putExtra(Vehicle.RETURN_VEHICLE, vehicle);
                // An edit-vehicle request expects the chosen vehicle back as a result
                if(((Activity) mContext).getIntent().hasExtra("request_type")
                        && (((Activity) mContext).getIntent().getIntExtra("request_type", -1) == SelectCar.REQUEST_EDIT_VEHICLE)) {
                    ((Activity) mContext).setResult(Activity.RESULT_OK, i);
                    ((Activity) mContext).finish();
                } else {
                    // Otherwise the passenger info screen is opened on top of this one.
                    mContext.startActivity(i);
                }
            }
        });

        // Reset to white first so a recycled row does not flash the previous vehicle's picture.
        carImageView.setImageResource(android.R.color.white);
        if (vehicle.getImage()  != null && vehicle.getImage ().getUrl() != null && !vehicle.getImage ().getUrl().equals("null")) {
            // a recycled row may have hidden the image view
            carImageView.setVisibility(View.VISIBLE);
            // The image URL is the server base URL followed by the vehicle's relative path.
            imageLoader.displayImage(SERVER_URL+vehicle.getImage ().getUrl(), carImageView);
        } else {
            carImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Empties the entries without notifying the view, so follow it with addAll.
     */
    public void clear() {
        mEntries.clear();
    }

    public void addAll(ArrayList<Vehicle> vehiclesList) {
        mEntries.addAll(vehiclesList);
        notifyDataSetChanged();
    }

    /**
     * Maps the passenger count to a label: 0 gives an empty label, 1 gives "1 Passenger", and 6
     * gives "6 Passengers". Any other value, negatives included, takes the plural branch.
     */
    private String getNumberOfPassengersText(Vehicle vehicle) {
        String result = "";
        switch (vehicle.getNumPassengers()) {
            case 0:
                result = "";
                break;
            case 1:
                result = "1 Passenger";
                break;
            default:
                result = vehicle.getNumPassengers() + " Passengers";
                break;
        }
        return result;
    }

}
