/*
 * Drives Login from LaunchScreen: the input checks and their alerts, a good login that stores the
 * driver and taxi and opens DutyStatus, a refused login, and an app version the service turns
 * away. logIn fills both fields and taps the login button; each test then waits on the alert,
 * toast or screen that follows.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	Login openLogin() throws Exception {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		return follow(Login.class);
	}

	void logIn(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.edtUsername)).setText(email);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void eachInputCheckShowsItsAlertAndSendsNothing() throws Exception {
		Login login = openLogin();
		// Each attempt fails one check: empty email, empty password, an invalid address, and, with
		// no active network, valid input; each shows its own alert.
		logIn(login, "", "secret1");
		assertDialog("Enter EmailId");
		logIn(login, "john.carter@toro.example", "");
		assertDialog("Enter Password.");
		logIn(login, "john.carter", "secret1");
		assertDialog("Enter Valid EmailId.");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logIn(login, "john.carter@toro.example", "secret1");
		assertDialog("Check Internet Connection.");
		// None of the four attempts sent a request; only the launch's fare-update check reached
		// the service.
		assertEquals("[isFareUpdateDriver]", service.requests.toString());
	}

	@Test
	public void goodLoginStoresDriverAndTaxiAndOpensDutyStatus() throws Exception {
		logIn(openLogin(), "john.carter@toro.example", "secret1");
		DutyStatus dutyStatus = follow(DutyStatus.class);
		assertEquals("Welcome John.", ShadowToast.getTextOfLatestToast());
		assertEquals("7", dPrefrnce.getDriverId());
		assertEquals("TX-4411", dPrefrnce.getTaxiNumber());
		assertEquals("3", dPrefrnce.getTaxiType());
		// The GCM id stored at launch is sent with the login and saved on the driver's record.
		assertEquals(dPrefrnce.getGcm(), service.data.getJSONArray("drivers").getJSONObject(0).getString("gcmId"));
		assertEquals("Carter", ((TextView) dutyStatus.findViewById(R.id.txtLastName)).getText().toString());
		assertEquals("Lincoln Town Car", ((TextView) dutyStatus.findViewById(R.id.txtCarModel)).getText().toString());
	}

	@Test
	public void refusedLoginShowsTheMessageAndEnablesLoginAgain() throws Exception {
		Login login = openLogin();
		logIn(login, "john.carter@toro.example", "wrong");
		assertDialog("Invalid email or password.");
		// The button is usable again after the refusal, and no driver id was stored.
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertEquals("", dPrefrnce.getDriverId());
	}

	@Test
	public void outdatedAppIsAskedToUpdate() throws Exception {
		// With the installed version name set to 0.9, the login ends in a request to update to
		// 1.0.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.weldeno").versionName = "0.9";
		logIn(openLogin(), "john.carter@toro.example", "secret1");
		// This prompt is a platform AlertDialog, read through ShadowAlertDialog instead of the
		// app's alert layout that assertDialog reads.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please update Toro Driver to version 1.0.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", dPrefrnce.getDriverId());
	}
}
