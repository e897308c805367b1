package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.weldeno.utility.ToroDriverSharedPreferences;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import webservice.DriverWebService;

// Runs the app under Robolectric against the replacement of the driver web service.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	DriverWebService service;
	Application app;
	ToroDriverSharedPreferences dPrefrnce;
	/**
	 * The last activity started by follow(), kept so a test can drive its lifecycle.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void startService() throws Exception {
		// Each test gets a fresh service, so changes a test makes to its data don't carry over.
		service = new DriverWebService();
		app = RuntimeEnvironment.getApplication();
		dPrefrnce = new ToroDriverSharedPreferences(app);
		// A new run of the app: no MapView in front yet.
		ToroDriverMainApplication.activityPaused();
		// What a device's decoder would report for the alert tone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.weldeno/" + R.raw.fare_alert),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Lets the app run, its clock moving on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 15 s of wall time. Each round sleeps 10 ms so background requests can
		// finish, then moves the main clock 100 ms so posted timers fire.
		for (long end = System.currentTimeMillis() + 15000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits until the app starts the activity, and starts it from the app's intent. */
	<T extends Activity> T follow(final Class<T> activity) throws Exception {
		waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			// Any other activity at the head of the queue is discarded so the wanted one can come
			// up next.
			if (next != null && !activity.getName().equals(next.getComponent().getClassName())) {
				shadowOf(app).getNextStartedActivity();
			}
			return next != null && activity.getName().equals(next.getComponent().getClassName());
		});
		System.out.println("Started " + activity.getSimpleName());
		// Building from the app's own intent keeps its extras, such as a pushed booking.
		ActivityController<T> started = Robolectric.buildActivity(activity, shadowOf(app).getNextStartedActivity());
		controller = started;
		return started.setup().get();
	}

	/** A driver who logged in before, on duty or not. */
	void loggedIn(int driverStatus) {
		// A GCM id is already stored, as after an earlier registration.
		dPrefrnce.setGcm("registered-before");
		dPrefrnce.setDriverId("7");
		dPrefrnce.setFirstName("John");
		dPrefrnce.setLastname("Carter");
		dPrefrnce.setTaxiModel("Lincoln Town Car");
		dPrefrnce.setTaxiNumber("TX-4411");
		dPrefrnce.setTaxiType("3");
		// 0 sends launch to DutyStatus and 1 to MapView.
		dPrefrnce.setdriverStatus(driverStatus);
	}

	/** Opens MapView as LaunchScreen does for a driver on duty. */
	MapView openMapView() throws Exception {
		loggedIn(1);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		MapView mapView = follow(MapView.class);
		tripChecked(1);
		return mapView;
	}

	/** Waits until MapView's check of the trip in progress, made on each resume, is answered this often. */
	void tripChecked(int times) throws Exception {
		// The count covers every check since the test began. No AsyncTask may still be running, so
		// the last reply has been handled.
		waitFor(() -> Collections.frequency(service.requests, "checkTrip") >= times
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// Runs the UI work the reply posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MapView in front, a booking pushed, its rider's details shown and its tone playing. */
	MapView requested() throws Exception {
		MapView mapView = openMapView();
		push("{\"bookingId\":101}");
		// The countdown is visible as soon as the push is handled, before the rider details
		// arrive.
		assertEquals(View.VISIBLE, mapView.findViewById(R.id.llCountDownTimerLayout).getVisibility());
		waitFor(() -> text(mapView.findViewById(R.id.txtRiderFullName)).equals("Mary"));
		waitFor(() -> mapView.player != null && mapView.player.isPlaying());
		return mapView;
	}

	/** A GPS fix, as the device's LocationManager reports it. */
	void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** A push, as GCM delivers it. */
	void push(String extraData) {
		// The action and category GCM delivers with, so GcmBroadcastReceiver gets it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.weldeno")
				.putExtra("extraData", extraData));
		shadowOf(Looper.getMainLooper()).idle();
	}

	JSONObject booking(int id) throws Exception {
		// Bookings are matched by id as a string.
		return DriverWebService.find(service.data.getJSONArray("bookings"), "id", String.valueOf(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the app's alert (the alert_dialog_box layout) with this message. */
	static Dialog assertDialog(String message) throws Exception {
		try {
			waitFor(() -> dialog() != null && dialog().isShowing() && message.equals(dialogMessage()));
		} catch (AssertionError e) {
			assertEquals(message, dialog() == null ? null : dialogMessage());
		}
		return dialog();
	}

	static String dialogMessage() {
		// Only dialogs built on the alert_dialog_box layout have this view. A platform AlertDialog
		// does not.
		return ((TextView) dialog().findViewById(R.id.dialog_message_text)).getText().toString();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
