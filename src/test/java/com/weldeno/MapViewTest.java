/*
 * Checks MapView for a driver on duty: the driver panel, markers for nearby online drivers and for
 * the driver's own fix, the GPS-off alert, restoring a trip the service reports in progress, the
 * full-address panel, and opening the waybill. markers renders each map marker as its latitude,
 * longitude and icon resource id in hex, so whole marker sets compare as strings.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MapViewTest extends AppTest {

	static List<String> markers(MapView mapView) {
		List<String> markers = new ArrayList<String>();
		for (Marker marker : mapView.mMap.getMarkers()) {
			markers.add(marker.getPosition().latitude + "," + marker.getPosition().longitude + " "
					+ Integer.toHexString(marker.getIconResourceId()));
		}
		return markers;
	}

	@Test
	public void showsDriverNearbyOnlineDriversAndOwnMarkerAtTheLastFix() throws Exception {
		// A fix before MapView opens, so a last known position exists from the start.
		gpsFix(39.7817, -89.6501);
		MapView mapView = openMapView();
		// The driver panel joins the names with two spaces.
		assertEquals("John  Carter", text(mapView.findViewById(R.id.txtDriverFullName)));
		assertEquals("Lincoln Town Car", text(mapView.findViewById(R.id.txtCarNam)));
		assertEquals("TX-4411", text(mapView.findViewById(R.id.txtCarNumb)));
		// Nearby drivers arrive from the service asynchronously, so the test waits for the first
		// one.
		waitFor(() -> markers(mapView).contains("39.785,-89.645 7f020085"));
		gpsFix(39.7820, -89.6510);
		// The direction pin recentres on the latest fix: the driver's own marker, the last entry,
		// sits at 39.782,-89.651, and so does the camera.
		mapView.findViewById(R.id.imgMapPinDirection).performClick();
		// Ana and Ben are online near by; Carl is offline, Dana far away, Eve inactive.
		assertEquals("[39.785,-89.645 7f020085, 39.779,-89.655 7f020085, 39.782,-89.651 7f020087]",
				markers(mapView).toString());
		assertEquals(39.782, mapView.mMap.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void gpsOffShowsItsAlert() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openMapView();
		assertDialog("GPS is Not Enabled");
	}

	@Test
	public void restoresTheTripInProgress() throws Exception {
		// Booking 101 marked arrived in the service's data makes the trip check report a trip in
		// progress.
		booking(101).put("status", "arrived");
		MapView mapView = openMapView();
		// An arrived trip shows start-trip and cancel, hides the duty-status button, and stores
		// the booking and rider ids.
		waitFor(() -> mapView.findViewById(R.id.imgBtnStartTrip).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.btnCancelTrip).getVisibility());
		assertEquals(View.GONE, mapView.findViewById(R.id.btnDutyStatusMapView).getVisibility());
		assertEquals(101, dPrefrnce.getBookingId());
		assertEquals(55, dPrefrnce.getRiderId());
	}

	@Test
	public void magnifiersShowTheFullAddressesAndTheCrossClosesThem() throws Exception {
		booking(101).put("status", "accepted");
		MapView mapView = openMapView();
		waitFor(() -> text(mapView.findViewById(R.id.txtRiderFullName)).equals("Mary"));
		// The pickup magnifier opens the address panel with the pickup address.
		mapView.findViewById(R.id.imgRiderPickupMagnify).performClick();
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.llFullAddressZoomLocation).getVisibility());
		assertEquals("12 Main St, Springfield, IL 62701", text(mapView.findViewById(R.id.txtRiderFullAddressZoom)));
		// The drop-off magnifier reuses the open panel, changing its title and address.
		mapView.findViewById(R.id.imgRiderDropoffMagnify).performClick();
		assertEquals("drop off address", text(mapView.findViewById(R.id.txtRiderFullAddressZoomTitle)));
		assertEquals("Abraham Lincoln Capital Airport, 1200 Capital Airport Dr, Springfield, IL 62707",
				text(mapView.findViewById(R.id.txtRiderFullAddressZoom)));
		mapView.findViewById(R.id.imgBtnFullAddressZoomCancel).performClick();
		assertEquals(View.GONE, mapView.findViewById(R.id.llFullAddressZoomLocation).getVisibility());
	}

	@Test
	public void infoPinOpensTheWaybill() throws Exception {
		booking(101).put("status", "accepted");
		MapView mapView = openMapView();
		// WayBill asks for trip details only when a booking id is stored, so the test waits for
		// MapView to store 101 first.
		waitFor(() -> dPrefrnce.getBookingId() == 101);
		mapView.findViewById(R.id.imgMapPinInfo).performClick();
		WayBill wayBill = follow(WayBill.class);
		waitFor(() -> text(wayBill.findViewById(R.id.txtTripCarPassengerView)).equals("Mary Lane"));
		assertEquals("John Carter", text(wayBill.findViewById(R.id.txtDriverNameWaybill)));
		assertEquals("TX-4411", text(wayBill.findViewById(R.id.txtLicencePlate)));
		assertEquals("Lincoln Town Car", text(wayBill.findViewById(R.id.txttaxiType)));
		assertEquals("12 Main St, Springfield, IL 62701", text(wayBill.findViewById(R.id.txtpicLoc)));
		// Only the drop-off address is checked as non-empty, not for its exact text.
		assertFalse(text(wayBill.findViewById(R.id.txtToViewAddress)).isEmpty());
	}
}
