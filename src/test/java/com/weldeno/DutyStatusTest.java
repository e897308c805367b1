/*
 * Checks DutyStatus for a driver stored off duty: the shown fields, going online through the
 * service, and the alert when no reply comes.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DutyStatusTest extends AppTest {

	@Test
	public void showsDriverAndCarAndGoingOnlineOpensMapView() throws Exception {
		loggedIn(0);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		DutyStatus dutyStatus = follow(DutyStatus.class);
		assertEquals("John", ((TextView) dutyStatus.findViewById(R.id.txtFirstName)).getText().toString());
		assertEquals("TX-4411", ((TextView) dutyStatus.findViewById(R.id.txtCarNumber)).getText().toString());
		assertEquals("Offline", ((TextView) dutyStatus.findViewById(R.id.txtDriverStatus)).getText().toString());
		dutyStatus.findViewById(R.id.imgGoOnline).performClick();
		follow(MapView.class);
		assertEquals(1, dPrefrnce.getdriverStatus());
		// Both the app and the service's driver record now hold the driver as online.
		assertTrue(service.data.getJSONArray("drivers").getJSONObject(0).getBoolean("online"));
	}

	@Test
	public void goingOnlineWithoutAReplyShowsAnAlert() throws Exception {
		loggedIn(0);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		DutyStatus dutyStatus = follow(DutyStatus.class);
		// With the service stopped the request fails, the catch in onResponse shows the alert, and
		// the stored status stays 0.
		service.stop();
		dutyStatus.findViewById(R.id.imgGoOnline).performClick();
		assertDialog("Request failed. Please try again.");
		assertEquals(0, dPrefrnce.getdriverStatus());
	}
}
