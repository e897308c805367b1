/*
 * Shows the stored driver's name, car and duty status, and a tap on the go-online image posts an
 * XML request carrying the driver id. This activity is the XmlListener given to SendXmlAsync, so
 * the JSON reply comes back to onResponse. A driverStatusOnline value of "1" stores status 1 and
 * replaces this screen with MapView; otherwise the service's message, or a generic failure, is
 * shown as an alert.
 */
package com.weldeno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.UtilityClass;
import com.weldeno.utility.XmlListener;

import org.json.JSONObject;

// The screen of a logged-in driver who is off duty.
public class DutyStatus extends Activity implements XmlListener {

	TextView txtFirstName, txtLastName, txtCarModel, txtCarNumber, txtDriverStatus;
	ImageView imgGoOnline;
	/**
	 * Stored driver values, read once in onCreate; onResponse writes the duty status back here.
	 */
	ToroDriverSharedPreferences dPrefrnce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duty_status);
		dPrefrnce = new ToroDriverSharedPreferences(DutyStatus.this);
		txtFirstName = (TextView) findViewById(R.id.txtFirstName);
		txtLastName = (TextView) findViewById(R.id.txtLastName);
		txtCarModel = (TextView) findViewById(R.id.txtCarModel);
		txtCarNumber = (TextView) findViewById(R.id.txtCarNumber);
		txtDriverStatus = (TextView) findViewById(R.id.txtDriverStatus);
		imgGoOnline = (ImageView) findViewById(R.id.imgGoOnline);

		txtFirstName.setText(dPrefrnce.getFirstName());
		txtLastName.setText(dPrefrnce.getLastname());
		txtCarModel.setText(dPrefrnce.getTaxiModel());
		txtCarNumber.setText(dPrefrnce.getTaxiNumber());
		// Any status above zero reads Online; 0, as DutyStatusTest stores, reads Offline.
		txtDriverStatus.setText(dPrefrnce.getdriverStatus() > 0 ? "Online" : "Offline");

		imgGoOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
						+ "<driverStatus>"
						+ "<driverId><![CDATA["
						+ dPrefrnce.getDriverId()
						+ "]]></driverId>" + "</driverStatus>";
				// Runs asynchronously, so onClick returns at once and the reply is handled later
				// in onResponse.
				new SendXmlAsync("https://service.example/driverWebservice/driverStatusOnline",
						DriverDetailsXML, DutyStatus.this, DutyStatus.this, false).execute();
			}
		});
	}

	@Override
	public void onResponse(String respose) {
		try {
			// A reply that is not JSON, such as none at all when the service is down, throws here
			// and reaches the generic alert below.
			JSONObject mJsonObject = new JSONObject(respose);
			if (mJsonObject.has("driverStatusOnline")
					&& mJsonObject.getString("driverStatusOnline").equalsIgnoreCase("1")) {
				// Stored before MapView starts, so a later launch of the app goes straight to
				// MapView, as LaunchScreenTest expects.
				dPrefrnce.setdriverStatus(1);
				startActivity(new Intent(DutyStatus.this, MapView.class));
				finish();
			} else if (mJsonObject.has("message")) {
				// Reached only when the online value is absent or not "1"; a reply with neither
				// that value nor a message shows nothing.
				UtilityClass.showDialog(DutyStatus.this, "Alert", mJsonObject.getString("message"));
			}
		} catch (Exception e) {
			UtilityClass.showDialog(DutyStatus.this, "Alert", "Request failed. Please try again.");
		}
	}
}
