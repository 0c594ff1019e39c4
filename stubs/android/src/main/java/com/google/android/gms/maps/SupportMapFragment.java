// Stand-in for Google Maps' SupportMapFragment: instead of map tiles it shows a plain panel with
// the camera target, one tappable label per marker and, when enabled, a "My location" button.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinearLayout panel;

	// Redraws once the current batch of changes is done, so showInfoWindow after addMarker is seen.
	private final Runnable render = new Runnable() {
		@Override
		public void run() {
			panel.removeAllViews();
			TextView caption = new TextView(getActivity());
			caption.setText("Map: " + map.target.latitude + ", " + map.target.longitude
					+ " (zoom " + map.zoom + ")");
			panel.addView(caption);
			for (final Marker marker : map.markers) {
				Button label = new Button(getActivity());
				label.setText(marker.isInfoWindowShown() ? marker.getTitle() : "Marker");
				label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores the result and throws when no listener is set; Google Maps then
						// opens the info window and centres the marker.
						map.markerClickListener.onMarkerClick(marker);
					}
				});
				panel.addView(label);
			}
			if (map.myLocationEnabled) {
				Button myLocation = new Button(getActivity());
				myLocation.setText("My location");
				myLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						map.myLocationButtonClickListener.onMyLocationButtonClick();
					}
				});
				panel.addView(myLocation);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
		render.run();
		return panel;
	}

	public GoogleMap getMap() {
		return map;
	}

	void refresh() {
		handler.removeCallbacks(render);
		handler.post(render);
	}
}
