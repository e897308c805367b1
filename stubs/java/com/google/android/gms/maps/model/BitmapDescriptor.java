// Stand-in for Google Maps' BitmapDescriptor: names the drawable of a marker (see README, "Stand-ins").
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
