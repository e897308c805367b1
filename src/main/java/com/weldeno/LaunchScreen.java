/*
 * Launch activity that clears stored booking state, makes sure a push registration id exists and
 * then uses a repeating timer on the main thread to decide which screen the driver lands on. The
 * timer has two phases, tracked by the stored fare-update flag. While the flag is empty, it asks
 * the server whether an app update is required, and onResponse sets the flag and reposts the
 * timer. Once the flag is set, it clears it and routes on connectivity, stored driver id, stored
 * registration id and driver status. A required update instead shows a Yes/No dialog, and only No
 * resumes the routing.
 */
package com.weldeno;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldeno.utility.CheckInternetConnectivity;
import com.weldeno.utility.MyLocation;
import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.UtilsSingleton;
import com.weldeno.utility.XmlListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LaunchScreen extends Activity implements LocationListener, XmlListener{
	Context context;
	static final String TAG = "TORODRIVER";
	ToroDriverSharedPreferences dPrefrnce;
	String strGcmRegId;
	Handler mHandler;
	protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	double preLat =0.0,preLng=0.0;
	MyLocation myLocation;
	MyLocation.LocationResult locationResultObj;
	SharedPreferences prefs;
	Handler customHandler;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        dPrefrnce = new ToroDriverSharedPreferences(LaunchScreen.this);
        // Booking, rider and trip state are reset on every launch, so the routing below starts
        // with no open booking or active trip in preferences.
        dPrefrnce.setBookingId(0);
		dPrefrnce.setRiderId(0);
		dPrefrnce.setTripStatus(false);
		// Without a connection only a toast appears and the timer is never posted, so this
		// instance does no routing.
		if(!CheckInternetConnectivity.checkinternetconnection(LaunchScreen.this))
			showDialog("", "");
		else
		{
			context = getApplicationContext();
			gcm = GoogleCloudMessaging.getInstance(this);
			// An empty id, either never stored or stored under another app version, triggers a
			// fresh registration in the background.
			strGcmRegId = getRegistrationId(context);
			if (strGcmRegId.isEmpty()) {
				registerInBackground();
			}
			
			customHandler = new Handler();
			// First tick after one second; from then on the runnable stops itself or reposts
			// depending on the flag and stored data.
			customHandler.postDelayed(updateTimerThread, 1000);
		}
	}

    //Register GCM Id
	private void registerInBackground() {
		// Registration blocks on the network, so it runs off the main thread; on success
		// sendRegistrationIdToBackend writes the id where the timer reads it through getGcm.
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {

				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					strGcmRegId = gcm.register(SENDER_ID);
					msg = strGcmRegId;
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					// On failure strGcmRegId keeps its earlier value and doInBackground stores
					// nothing, so the timer's empty-id branch registers again on a later tick.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			protected void onPostExecute(String msg) {
				dPrefrnce.setGcm(msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Keeps the id only in dPrefrnce, where the routing checks read it.
	 */
	private void sendRegistrationIdToBackend() {
		dPrefrnce.setGcm(strGcmRegId);
	}

	/**
	 * Returns true only when Play services report SUCCESS; a recoverable error shows the
	 * resolution dialog, any other error finishes the activity, and both cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// If the app version changed since registration, the stored ID is discarded.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Not finding the app's own package is treated as unrecoverable and surfaces as an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The file name comes from the simple class name, so renaming the class would point at a
		// different, empty store.
		return getSharedPreferences(LaunchScreen.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored; otherwise the singleton receives the latest coordinates.
		if(location!=null){
			UtilsSingleton.getInstance().setCurrent_lat(location.getLatitude());
			UtilsSingleton.getInstance().setCurrent_longi(location.getLongitude());
		} 
	}
	
	private void showDialog(final String msg,String title)
    {
            Toast.makeText(LaunchScreen.this, "No Internet Connection!", Toast.LENGTH_LONG).show();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable keeps a late tick from starting another activity after
		// this one is destroyed.
		if (customHandler != null)
			customHandler.removeCallbacks(updateTimerThread);
	}

	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			
			// Empty flag means this tick only asks the server and stops; onResponse reposts it
			// with a one-second delay once the reply arrives.
			if(dPrefrnce.getIsFareUpdateAvailable().equalsIgnoreCase("")){
				new SendXmlAsync("https://partner.service.example/driverWebservice/isFareUpdateDriver?deviceType=2", "", LaunchScreen.this, LaunchScreen.this, false).execute();
				customHandler.removeCallbacks(updateTimerThread);
			}else{
				// Clearing the flag means a three-second retry below first repeats the update
				// check before routing again.
				dPrefrnce.setIsFareUpdateAvailable("");
				// Branches go from most to least specific: driver id, registration and positive
				// status lead to MapView; id and registration to DutyStatus; registration alone to
				// Login.
				if(CheckInternetConnectivity.checkinternetconnection(getApplicationContext()) && !dPrefrnce.getDriverId().equalsIgnoreCase("") && !dPrefrnce.getGcm().equalsIgnoreCase("") && dPrefrnce.getdriverStatus()>0){
					customHandler.removeCallbacks(updateTimerThread);
					startActivity(new Intent(LaunchScreen.this,MapView.class));
					finish();
				}else if (!dPrefrnce.getDriverId().equalsIgnoreCase("") && !dPrefrnce.getGcm().equalsIgnoreCase("") && CheckInternetConnectivity.checkinternetconnection(getApplicationContext())) {
					customHandler.removeCallbacks(updateTimerThread);
					startActivity(new Intent(LaunchScreen.this,DutyStatus.class));
					finish();
				}else if(!dPrefrnce.getGcm().equalsIgnoreCase("") && CheckInternetConnectivity.checkinternetconnection(getApplicationContext())){
					customHandler.removeCallbacks(updateTimerThread);
					// No driver is logged in here, so the stored current position is zeroed before
					// Login opens.
					UtilsSingleton.getInstance().setCurrent_lat(0);
					UtilsSingleton.getInstance().setCurrent_longi(0);
					startActivity(new Intent(LaunchScreen.this,Login.class));
					finish();
				}else{
					// Offline or unregistered: register again if no id is stored, and poll again
					// in three seconds.
					if(dPrefrnce.getGcm().equalsIgnoreCase(""))
						registerInBackground();
					customHandler.postDelayed(this, 3000);
				}
			}
		}
	};


	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}
	@Override
	public void onProviderEnabled(String arg0) {

	}
	@Override
	public void onProviderDisabled(String arg0) {

	}
	@Override
	public void onResponse(String respose) {
		// Only replies containing isFareUpdateDriver are handled; any parse error or missing key
		// counts as no update and resumes routing.
		if(respose.contains("isFareUpdateDriver")){
			try {
				JSONObject mJsonObject = new JSONObject(respose);
				if(mJsonObject.getString("isFareUpdateDriver")
						.equalsIgnoreCase("1")){
					// The dialog resets the flag to 0, so a tick reposted by No goes straight to
					// the routing phase.
					dPrefrnce.setIsFareUpdateAvailable("1");
					fareAppUpdateAlert(mJsonObject.getString("message"), mJsonObject.getString("UpgradePath"));
				}else{
					dPrefrnce.setIsFareUpdateAvailable("0");
					// A flag of 0 makes the next tick skip the update check and route.
					customHandler.postDelayed(updateTimerThread, 1000);
				}
			} catch (Exception e) {
				dPrefrnce.setIsFareUpdateAvailable("0");
				customHandler.postDelayed(updateTimerThread, 1000);
			}
		}
	}
	/**
	 * Shows the shared alert layout in two-button mode; Yes opens the upgrade link and leaves the
	 * timer stopped, while No reposts it.
	 */
	public void fareAppUpdateAlert(String msg, final String furl){
		final Dialog dialog = new Dialog(LaunchScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_dialog_box);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title_text);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.dialog_message_text);
		Button btnYes = (Button) dialog.findViewById(R.id.dialog_ok_btn);
		Button btnNo = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
		Button btnOk = (Button)dialog.findViewById(R.id.btnDone);
		btnYes.setVisibility(View.VISIBLE);
		btnNo.setVisibility(View.VISIBLE);
		btnOk.setVisibility(View.GONE);
		btnYes.setText("Yes");
		btnNo.setText("No");
		dPrefrnce.setIsFareUpdateAvailable("0");

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// If no app can handle the link, the exception is swallowed and the screen
					// stays without routing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(furl)));
				}
				catch (ActivityNotFoundException e) {
				}
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				customHandler.postDelayed(updateTimerThread, 1000);
			}
		});
		txtTitle.setText("Alert!");
		txtMessage.setText(msg);
		dialog.show();
	}
}
