/*
 * Row view for one reservation: it shows the destination city, or the airport name when no city is
 * set, and the reservation time in a fixed pattern. Only the (Context, int) constructor inflates
 * the row layout, so bindData finds its two TextViews only on instances built that way.
 */
package com.eldelio.limopedia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.Reservation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReservationItemView extends RelativeLayout {
	Context mContext;
	/**
	 * Static, so every row shares it. The pattern gives a 12-hour clock with an AM/PM marker, then
	 * the full weekday and month names, in the device locale.
	 */
	final static DateFormat dateFormat = new SimpleDateFormat(
			"hh:mm a, EEEE MMMM dd, yyyy", Locale.getDefault());

	public ReservationItemView(Context context) {
		super(context);
	}

	public ReservationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReservationItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReservationItemView(Context context, int width) {
		this(context);
		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reservation_item_view, this);
	}

	public void bindData(Reservation reservation) {
		TextView reservation1 = (TextView) findViewById(R.id.reservation_1);
		TextView reservation2 = (TextView) findViewById(R.id.reservation_2);
		if (reservation.getToCity() != null)
			reservation1.setText(reservation.getToCity() + " ");
		else
			reservation1.setText(reservation.getAirportName() + " ");
		reservation2.setText(dateFormat.format(reservation
				.getReservationTime().getTime()));
	}
}
