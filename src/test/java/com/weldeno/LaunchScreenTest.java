/*
 * Checks where LaunchScreen leads: nowhere without a network, to Login for a new driver after
 * storing a GCM id, to DutyStatus or MapView by stored duty status, and through a fare-update
 * alert first when the service lists one.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LaunchScreenTest extends AppTest {

	@Test
	public void offlineLaunchSaysSoAndGoesNowhere() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
		// Ten seconds on the main looper's clock pass, and still no request was sent and no
		// activity started.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertTrue(service.requests.isEmpty());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newDriverRegistersWithGcmAndGoesToLogin() throws Exception {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		follow(Login.class);
		assertTrue(dPrefrnce.getGcm().startsWith("standin-"));
		// The fare-update check is the only request a new driver's launch sends.
		assertEquals("[isFareUpdateDriver]", service.requests.toString());
	}

	@Test
	public void loggedInDriverGoesToDutyStatusOrOnDutyToMapView() throws Exception {
		loggedIn(0);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		follow(DutyStatus.class);
		// Only the stored status changes between the two launches, and it alone picks the next
		// screen.
		dPrefrnce.setdriverStatus(1);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		follow(MapView.class);
	}

	@Test
	public void fareUpdateAlertOffersTheUpgradeOrGoesOn() throws Exception {
		service.data.getJSONObject("settings").getJSONArray("fareUpdates").put(new JSONObject()
				.put("deviceType", "2").put("message", "New fares: update the app.")
				.put("UpgradePath", "https://partner.service.example/apps/torodriver.apk"));
		Robolectric.buildActivity(LaunchScreen.class).setup();
		// OK opens the upgrade path in an ACTION_VIEW intent.
		click(assertDialog("New fares: update the app."), R.id.dialog_ok_btn);
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals("https://partner.service.example/apps/torodriver.apk", upgrade.getDataString());

		Robolectric.buildActivity(LaunchScreen.class).setup();
		// Cancel only closes the alert; the launch then carries on to Login.
		click(assertDialog("New fares: update the app."), R.id.dialog_cancel_btn);
		assertFalse(dialog().isShowing());
		follow(Login.class);
	}
}
