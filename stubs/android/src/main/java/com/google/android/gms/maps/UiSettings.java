// Stand-in for Google Maps' UiSettings: the map's on-screen control flags.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;

	/**
	 * Only stored; no zoom buttons are drawn, unlike Google Maps.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
