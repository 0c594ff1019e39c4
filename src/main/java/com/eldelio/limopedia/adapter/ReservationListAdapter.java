/*
 * Supplies rows of reservations, each showing a destination and the reservation time. The
 * destination is the target city when one is set, and otherwise the airport name. The adapter owns
 * its entries, which callers fill through clear and addAll; only addAll refreshes the view.
 */
package com.eldelio.limopedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.Reservation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReservationListAdapter extends BaseAdapter {

    ArrayList<Reservation> mEntries;
    Context mContext;

    /**
     * Shared by every instance and built with the default locale at class load; it prints the
     * clock time with AM or PM, then the weekday, the month name, the day and the year.
     */
    final static DateFormat dateFormat = new SimpleDateFormat("hh:mm a, EEEE MMMM dd, yyyy", Locale.getDefault());

    public ReservationListAdapter(Context context) {
        mEntries = new ArrayList<Reservation>();
        mContext = context;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Reservation getItem(int index) {
        return mEntries.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Reservation reservation = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.reservation_item_view, null);
        }

        TextView reservation1 = (TextView) convertView.findViewById(R.id.reservation_1);
        TextView reservation2 = (TextView) convertView.findViewById(R.id.reservation_2);


        // The airport name is used whenever the city is null, and either name gets a trailing
        // space.
        if ( reservation.getToCity() != null) {
            reservation1.setText(reservation.getToCity() + " ");
        }
        else{
            reservation1.setText(reservation.getAirportName() + " ");
        }
            reservation2.setText(dateFormat.format(reservation.getReservationTime().getTime()));

        return convertView;
    }

    /**
     * Empties the entries without notifying the view, so follow it with addAll.
     */
    public void clear() {
        mEntries.clear();
    }

    public void addAll(ArrayList<Reservation> reservationsList) {
        // Appends to the existing entries and then refreshes the list view.
        mEntries.addAll(reservationsList);
        notifyDataSetChanged();
    }

}
