// Stand-in for Google Maps' Marker: one marker on a GoogleMap stand-in (see README, "Stand-ins").
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private final LatLng position;
	private final int iconResourceId;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.iconResourceId = options.icon == null ? 0 : options.icon.resourceId;
	}

	public LatLng getPosition() {
		return position;
	}

	/** The drawable that the marker shows, 0 for the default pin. */
	public int getIconResourceId() {
		return iconResourceId;
	}

	public void remove() {
		map.remove(this);
	}
}
