// Stand-in for Google Maps' BitmapDescriptorFactory (see README, "Stand-ins").
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
