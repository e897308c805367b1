/*
 * Pushes bookings to a driver on duty and checks MapView and the booking records of the test web
 * service: a request's countdown, rider and tone, accepting it with a tap, letting it lapse, a
 * rider cancel, forced logout, deactivation, and pushes that arrive while MapView is not in front.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTest {

	@Test
	public void requestShowsCountdownAndRiderAndATapAcceptsIt() throws Exception {
		MapView mapView = requested();
		// Still above 20 just after the push, so the countdown has barely started.
		assertTrue(Integer.parseInt(text(mapView.findViewById(R.id.txtCountDownTimer))) > 20);
		assertEquals("Lane", text(mapView.findViewById(R.id.txtkeepname)));
		// Then the time to the pickup: 1.2 miles at 20 mph is 0.06 hours, 3.6 minutes, shown as 4
		// min.
		assertEquals("217-555-0102", text(mapView.findViewById(R.id.txtRiderPhoneNum)));
		// John is 1.2 miles from the pickup, at 20 mph.
		assertEquals("4 min", text(mapView.findViewById(R.id.txtDriverExpectedTime)));
		// A tap on the countdown panel accepts; the reply is asynchronous, so the test waits for
		// the arriving-now button before reading the booking.
		mapView.findViewById(R.id.llCountDownTimerLayout).performClick();
		waitFor(() -> mapView.findViewById(R.id.imgBtnArrivingNow).getVisibility() == View.VISIBLE);
		assertEquals("accepted", booking(101).getString("status"));
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.btnCancelTrip).getVisibility());
	}

	@Test
	public void requestLeftAloneForThirtySecondsIsCancelled() throws Exception {
		MapView mapView = requested();
		// One jump of 31 seconds on the main looper's clock carries the countdown past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> booking(101).getString("status").equals("cancelled"));
		// The cancel reaches the service with afterAccepting "0".
		assertEquals("0", booking(101).getString("afterAccepting"));
		assertEquals(View.GONE, mapView.findViewById(R.id.llCountDownTimerLayout).getVisibility());
	}

	@Test
	public void riderCancelClearsTheBookingAndForceLogoutLogsOut() throws Exception {
		MapView mapView = requested();
		push("{\"message\":\"cancel\"}");
		// The cancel push clears the stored booking and brings back the driver panel.
		assertDialog("Rider cancelled the Trip.");
		assertEquals(0, dPrefrnce.getBookingId());
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.rlDriverDetails).getVisibility());
		// A second push, forcelogout, returns to LaunchScreen, clears the driver id and sends
		// driverLogout.
		push("{\"message\":\"forcelogout\"}");
		follow(LaunchScreen.class);
		assertEquals("", dPrefrnce.getDriverId());
		assertTrue(service.requests.contains("driverLogout"));
	}

	@Test
	public void forceLogoutWhileTheToneRingsStopsIt() throws Exception {
		MapView mapView = requested();
		push("{\"message\":\"forcelogout\"}");
		follow(LaunchScreen.class);
		// END is the state ShadowMediaPlayer reaches after release, so the tone's player must be
		// released, not only stopped.
		waitFor(() -> shadowOf(mapView.player).getState() == ShadowMediaPlayer.State.END);
	}

	@Test
	public void deactivatedDriverIsLoggedOutAfterTheAlert() throws Exception {
		service.data.getJSONArray("drivers").getJSONObject(0).put("active", false);
		MapView mapView = openMapView();
		assertDialog("You have been deactivated due to multiple cancelations. Please contact Acme Cabs.");
		// The logout waits for the alert's Done button.
		click(dialog(), R.id.btnDone);
		follow(LaunchScreen.class);
		assertEquals("", dPrefrnce.getDriverId());
	}

	@Test
	public void pushWhileAwayOpensMapViewWhichChecksTheBookingFirst() throws Exception {
		loggedIn(1);
		// No screen is open and AppTest marked MapView as not in front, so GcmBroadcastReceiver
		// starts MapView with the push's extras.
		push("{\"bookingId\":101}");
		MapView mapView = follow(MapView.class);
		waitFor(() -> text(mapView.findViewById(R.id.txtRiderFullName)).equals("Mary"));
		assertTrue(service.requests.indexOf("checkBookingValidity") < service.requests.indexOf("BookingRequestDetail"));
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.llCountDownTimerLayout).getVisibility());
		// Back from another screen, the push is not handled again.
		controller.pause().stop().restart().start().resume();
		// The second resume's trip check is answered, yet the booking is not checked a second
		// time.
		tripChecked(2);
		assertEquals(1, Collections.frequency(service.requests, "checkBookingValidity"));
	}

	@Test
	public void expiredPushWhileAwayShowsTheServiceMessage() throws Exception {
		loggedIn(1);
		// Booking 102 fails the validity check, so only the service's message appears and no
		// countdown.
		push("{\"bookingId\":102}");
		MapView mapView = follow(MapView.class);
		waitFor(() -> "This booking is no longer available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, mapView.findViewById(R.id.llCountDownTimerLayout).getVisibility());
	}
}
