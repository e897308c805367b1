// Stand-in for Google Maps' UiSettings: keeps the settings (see README, "Stand-ins").
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true, rotateGesturesEnabled = true, scrollGesturesEnabled = true,
			zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
