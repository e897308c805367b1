/*
 * Fills the driver's name, plate and taxi model straight from the stored preferences, and only
 * when a booking id is stored asks the booking-detail service for the rest. The JSON reply,
 * handled in onResponse, fills the rider's name and the pickup and drop-off addresses from its
 * BookingRequestDetail object.
 */
package com.weldeno;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.UtilityClass;
import com.weldeno.utility.XmlListener;

import org.json.JSONObject;

// The trip's waybill: the driver, the taxi and the stored booking's rider and addresses.
public class WayBill extends Activity implements XmlListener {

	TextView txtDriverNameWaybill, txtLicencePlate, txttaxiType, txtTripCarPassengerView, txtpicLoc,
			txtToViewAddress;
	ToroDriverSharedPreferences dPrefrnce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_way_bill);
		dPrefrnce = new ToroDriverSharedPreferences(WayBill.this);
		txtDriverNameWaybill = (TextView) findViewById(R.id.txtDriverNameWaybill);
		txtLicencePlate = (TextView) findViewById(R.id.txtLicencePlate);
		txttaxiType = (TextView) findViewById(R.id.txttaxiType);
		txtTripCarPassengerView = (TextView) findViewById(R.id.txtTripCarPassengerView);
		txtpicLoc = (TextView) findViewById(R.id.txtpicLoc);
		txtToViewAddress = (TextView) findViewById(R.id.txtToViewAddress);

		// First and last name joined by one space, giving "John Carter" in MapViewTest.
		txtDriverNameWaybill.setText(dPrefrnce.getFirstName() + " " + dPrefrnce.getLastname());
		txtLicencePlate.setText(dPrefrnce.getTaxiNumber());
		txttaxiType.setText(dPrefrnce.getTaxiModel());
		// With booking id 0 no request is made and the three trip fields keep their layout text.
		if (dPrefrnce.getBookingId() != 0) {
			String DriverDetailsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<BookingRequestDetail>"
					+ "<driverId><![CDATA["
					+ dPrefrnce.getDriverId()
					+ "]]></driverId>"
					+ "<bookingId><![CDATA["
					+ dPrefrnce.getBookingId()
					+ "]]></bookingId>"
					+ "</BookingRequestDetail>";
			new SendXmlAsync("https://service.example/driverWebservice/BookingRequestDetailNew",
					DriverDetailsXML, WayBill.this, WayBill.this, false).execute();
		}
	}

	@Override
	public void onResponse(String respose) {
		try {
			// A non-JSON reply or a missing BookingRequestDetail object throws before any field
			// changes.
			JSONObject detail = new JSONObject(respose).getJSONObject("BookingRequestDetail");
			// Fields are set one key at a time, so a reply missing a later key still leaves the
			// earlier fields updated before the alert.
			txtTripCarPassengerView.setText(detail.getString("firstName") + " " + detail.getString("lastName"));
			txtpicLoc.setText(detail.getString("pickUpFullAddress"));
			txtToViewAddress.setText(detail.getString("fullAddress"));
		} catch (Exception e) {
			UtilityClass.showDialog(WayBill.this, "Alert", "Request failed. Please try again.");
		}
	}
}
