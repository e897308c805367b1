// Stand-in for Google Maps' SupportMapFragment: MapView names the type only (see README, "Stand-ins").
package com.google.android.gms.maps;

public class SupportMapFragment {
}
