/*
 * Runs LocationService as MapView starts it and feeds it GPS fixes: during a started trip each fix
 * is sent and adds trip miles, off duty without a booking fixes are neither sent nor stored, and
 * on duty a position is sent every five minutes, once even when the service is started twice.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationServiceTest extends AppTest {

	void fixAfterFiveSeconds(double latitude, double longitude) {
		// Moves the main looper's clock five seconds so each fix comes later than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		gpsFix(latitude, longitude);
	}

	@Test
	public void reportsEachFixAddsTripMilesAndEveryFiveMinutesThePosition() throws Exception {
		openMapView();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		JSONObject driver = service.data.getJSONArray("drivers").getJSONObject(0);

		// During a started trip: no miles from the first fix, then the miles between fixes, at most 1 a fix.
		booking(101).put("status", "started");
		dPrefrnce.setBookingId(101);
		dPrefrnce.setTripStatus(true);
		fixAfterFiveSeconds(39.7990, -89.6440);
		waitFor(() -> driver.getDouble("latitude") == 39.7990);
		assertEquals(39.7990f, dPrefrnce.getLatitude(), 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> i.getBooleanExtra("updateDriverLoc", false)));
		assertEquals(0, booking(101).getDouble("miles"), 0);
		fixAfterFiveSeconds(39.8062, -89.6440);
		waitFor(() -> driver.getDouble("latitude") == 39.8062);
		// 0.0072 degrees of latitude, from 39.7990 to 39.8062, is about 0.497 miles.
		assertEquals(0.497, booking(101).getDouble("miles"), 0.005);
		fixAfterFiveSeconds(39.9000, -89.6440);
		waitFor(() -> driver.getDouble("latitude") == 39.9);
		// 0.0938 degrees more is about 6.5 miles, but one fix adds at most 1, so the total is
		// 0.497 + 1.
		assertEquals(1.497, booking(101).getDouble("miles"), 0.005);

		// Off duty with no booking: nothing is reported.
		dPrefrnce.setBookingId(0);
		dPrefrnce.setdriverStatus(0);
		int sent = Collections.frequency(service.requests, "latLongUpdateWithDistance");
		fixAfterFiveSeconds(39.7000, -89.6440);
		// Gives a background request time to reach the service before the count is compared.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent, Collections.frequency(service.requests, "latLongUpdateWithDistance"));
		// The 39.7 fix was not stored either; the latitude is still the 39.9 of the last trip fix.
		assertEquals(39.9f, dPrefrnce.getLatitude(), 0);

		// On duty: the last known position every five minutes.
		dPrefrnce.setdriverStatus(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// The five-minute report sends 39.7, the fix that was neither sent nor stored while off
		// duty.
		waitFor(() -> driver.getDouble("latitude") == 39.7);
		assertTrue(service.requests.contains("latLongUpdateNew"));
	}

	@Test
	public void startedAgainStillReportsThePositionOnceEveryFiveMinutes() throws Exception {
		openMapView();
		Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1).startCommand(0, 2);
		gpsFix(39.7990, -89.6440);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> service.requests.contains("latLongUpdateNew"));
		// Time for a second report from the second start to arrive, if one were sent.
		Thread.sleep(500);
		assertEquals(1, Collections.frequency(service.requests, "latLongUpdateNew"));
	}
}
