// Stand-in for Google Maps' GoogleMap: keeps the markers, camera, listeners and settings that
// SupportMapFragment draws, and asks the fragment to redraw on every change.
package com.google.android.gms.maps;

import java.util.ArrayList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final SupportMapFragment fragment;
	final ArrayList<Marker> markers = new ArrayList<Marker>();
	final UiSettings uiSettings = new UiSettings();
	LatLng target = new LatLng(0, 0);
	float zoom;
	boolean myLocationEnabled;
	OnMarkerClickListener markerClickListener;
	OnMyLocationButtonClickListener myLocationButtonClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	/**
	 * No location permission is checked here, unlike Google Maps, which throws SecurityException
	 * when this is enabled without fine or coarse location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		fragment.refresh();
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		fragment.refresh();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		fragment.refresh();
		return marker;
	}

	public void clear() {
		markers.clear();
		fragment.refresh();
	}
}
