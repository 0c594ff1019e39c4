// Stand-in for Google Maps' Marker: a marker added to the map, with its info window state.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String title;
	private final LatLng position;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		title = options.getTitle();
		position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Unlike Google Maps, showing one does not hide another marker's window.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
