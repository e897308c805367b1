/*
 * Asks the forgot-password service to mail the driver's password: sendPassword checks the typed
 * address, wraps it in an XML request and sends it with SendXmlAsync, and onResponse shows the
 * reply's message in an alert.
 */
package com.weldeno;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.UtilityClass;
import com.weldeno.utility.XmlListener;

import org.json.JSONObject;

public class ForgotPassword extends Activity implements XmlListener {

	EditText edtEmailId;
	Button btnSendPassword;
	Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		edtEmailId = (EditText) findViewById(R.id.edtEmailId);
		btnSendPassword = (Button) findViewById(R.id.btnSendPassword);
		btnBack = (Button) findViewById(R.id.btnBackForgotpassword);

		btnSendPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPassword();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: blank after trimming, then an address
	 * isEmailValid rejects; only a passing address is sent.
	 */
	public void sendPassword() {
		String email = edtEmailId.getText().toString().trim();
		if (email.equals("")) {
			UtilityClass.showDialog(ForgotPassword.this, "Alert !", "Enter EmailId");
		} else if (UtilityClass.isEmailValid(email) == false) {
			UtilityClass.showDialog(ForgotPassword.this, "Alert !", "Enter Valid EmailId.");
		} else {
			// Any "]]>" in the address is split across two CDATA sections so it cannot end the
			// section early: "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back
			// as "a]]>b".
			String forgotXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<forgotPassword>"
					+ "<email>"
					+ "<![CDATA[" + email.replace("]]>", "]]]]><![CDATA[>") + "]]>"
					+ "</email>"
					+ "</forgotPassword>";
			new SendXmlAsync("https://partner.service.example/driverWebservice/forgotPassword", forgotXML,
					ForgotPassword.this, ForgotPassword.this, false).execute();
		}
	}

	@Override
	public void onResponse(String respose) {
		try {
			JSONObject responseJson = new JSONObject(respose);
			// The message is shown whether or not the service accepted the address; a reply
			// without one throws and gets the generic alert.
			UtilityClass.showDialog(ForgotPassword.this, "Alert", responseJson.getString("message"));
		} catch (Exception e) {
			UtilityClass.showDialog(ForgotPassword.this, "Alert", "Request failed. Please try again.");
		}
	}
}
