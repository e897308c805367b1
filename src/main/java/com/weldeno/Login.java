/*
 * Login screen that validates the e-mail and password fields and builds an XML login request
 * carrying the stored push registration id plus the app and OS versions. It posts the request
 * through SendXmlAsync with itself as listener. The login button is disabled while a request is
 * out and re-enabled at the end of onResponse. A successful reply stores driver and taxi details
 * in preferences and moves to DutyStatus; a -7 code prompts for an app store update; other replies
 * show the server's message.
 */
package com.weldeno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weldeno.utility.CheckInternetConnectivity;
import com.weldeno.utility.SendXmlAsync;
import com.weldeno.utility.ToroDriverSharedPreferences;
import com.weldeno.utility.UtilityClass;
import com.weldeno.utility.XmlListener;

import org.json.JSONObject;

public class Login extends Activity implements XmlListener{
	
	EditText edtUserName;
	EditText edtPassword;
	Button btnForgorPassword;
	Button btnLogin;
	
	ToroDriverSharedPreferences dPrefrnce;
	private String version="",osVersion="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dPrefrnce= new ToroDriverSharedPreferences(Login.this);
		
		edtUserName=(EditText) findViewById(R.id.edtUsername);
		edtPassword=(EditText)findViewById(R.id.edtPassword);
		
		btnForgorPassword=(Button)findViewById(R.id.btnForgotPassword);
		btnLogin=(Button)findViewById(R.id.btnLogin);
		btnLogin.setEnabled(true);

		
		// Focus changes on both fields only swap their backgrounds between the normal and
		// highlighted drawables.
		edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					edtUserName.setBackgroundResource(R.drawable.email_txt_field_hvr);
				}
				else{
					edtUserName.setBackgroundResource(R.drawable.email_txt_field);
				}
			}
		});
		
		edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){
					edtPassword.setBackgroundResource(R.drawable.key_txt_field_slctd);
				}
				else{
					edtPassword.setBackgroundResource(R.drawable.key_txt_field);
				}			
			}
		});
		
		btnForgorPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPasswordActivity();
			}
		});
		
		btnLogin.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				LauchHomeActivity();
			}
		});
			
	}
	
	public void forgotPasswordActivity()
	{
		startActivity(new Intent(Login.this,ForgotPassword.class));
	}
	

	public void LauchHomeActivity() {
		// Checks run in order: connectivity, empty e-mail, empty password, e-mail format; the
		// first failure shows a dialog and stops, focusing the field at fault.
		if (!CheckInternetConnectivity
				.checkinternetconnection(getApplicationContext())) {
			UtilityClass.showDialog(Login.this, "Alert !", "Check Internet Connection.");
		}
		else if(edtUserName.getText().toString().equals("")){
			UtilityClass.showDialog(Login.this, "Alert !", "Enter EmailId");
			edtUserName.requestFocus();
		}
		else if(edtPassword.getText().toString().equals("")){
			
			UtilityClass.showDialog(Login.this, "Alert !", "Enter Password.");
			edtPassword.requestFocus();
			
		}
	else if (UtilityClass.isEmailValid(edtUserName.getText().toString()) == false) {
		UtilityClass.showDialog(Login.this, "Alert !", "Enter Valid EmailId.");
		edtUserName.requestFocus();
	}
	else{
			PackageManager pm = getPackageManager();
			// If the package lookup fails, the version fields keep their earlier values, which are
			// empty on the first attempt.
			try {
				version = pm.getPackageInfo(getPackageName(), 0).versionName;
				osVersion = Build.VERSION.RELEASE;
			} catch (PackageManager.NameNotFoundException e) {
				
			} 
			
			loginAsToroDriver();
		}
	} 

	@Override
	public void onResponse(String respose) {
		JSONObject responseJson,userLoginJson,taxiDetailJson;
		try{			
			responseJson = new JSONObject(respose);
			// A userLogin value longer than two characters is parsed as a nested JSON object;
			// shorter values are read as numeric codes, e.g. "-7" has two characters and reaches
			// the update branch.
			if(responseJson.getString("userLogin").length()>2){
				Toast.makeText(Login.this,responseJson.getString("message"), Toast.LENGTH_SHORT).show();
				// getString throws when appVer is absent, which sends an otherwise successful
				// reply to the failure dialog.
				responseJson.getString("appVer");
				userLoginJson = new JSONObject(responseJson.getString("userLogin"));
				
				//save pref
				dPrefrnce.setDriverId(userLoginJson.getString("id"));
				dPrefrnce.setFirstName(userLoginJson.getString("firstName"));
				dPrefrnce.setLastname(userLoginJson.getString("lastName"));
				dPrefrnce.setUserName(userLoginJson.getString("username"));
				dPrefrnce.setEmail(userLoginJson.getString("emailAddress"));
				
				
				taxiDetailJson = new JSONObject(responseJson.getString("taxiDetail"));
				dPrefrnce.setTaxiId(taxiDetailJson.getString("taxiId"));
				dPrefrnce.setTaxiModel(taxiDetailJson.getString("taxiModel"));
				dPrefrnce.setTaxiNumber(taxiDetailJson.getString("taxiNumber"));
				dPrefrnce.setTaxiType(taxiDetailJson.getString("taxiType"));
				
				
				// Finishing before starting removes Login from the back stack, so Back from
				// DutyStatus does not return here.
				finish();
				startActivity(new Intent(Login.this, DutyStatus.class));
			}else if(Integer.parseInt(responseJson.getString("userLogin"))== -7){					
					new AlertDialog.Builder(this)
							.setTitle("Alert!")
							.setMessage(responseJson.getString("message"))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String appPackageName = getPackageName();
									try {
										// The market URI needs a store app to handle it; without
										// one, the web page is opened instead.
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName)));
									}catch (ActivityNotFoundException e) {
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+ appPackageName)));
									}
								}
							}).show();
			}else if(responseJson.has("message"))
				UtilityClass.showDialog(Login.this, "Alert", responseJson.getString("message"));
			
		}
		catch(Exception e){
			UtilityClass.showDialog(Login.this, "Alert", "Request failed. Please try again.");
		}
		// Runs after both the try and the catch, so the button comes back on success, error and
		// unrecognised replies alike.
		btnLogin.setEnabled(true);
		
	}
	
	public void loginAsToroDriver()
	{
		// Stays disabled until onResponse runs, so a second tap cannot send another request
		// meanwhile.
		btnLogin.setEnabled(false);
		// "]]>" inside user input would end the CDATA section early, so it is split across two sections
		String loginXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<userLogin>"
				+ "<email>"
				+ "<![CDATA[" + edtUserName.getText().toString().trim().replace("]]>", "]]]]><![CDATA[>")+ "]]>"
				+ "</email>"
				+ "<password>"
				+ "<![CDATA[" +edtPassword.getText().toString().trim().replace("]]>", "]]]]><![CDATA[>") + "]]>"
				+ "</password>"
				+ "<gcmId>"
				+ "<![CDATA[" +dPrefrnce.getGcm() + "]]>"
				+ "</gcmId>"
				+ "<appVersion>"
				+ "<![CDATA[" + version + "]]>"
				+ "</appVersion>"
				+ "<osVersion>"
				+ "<![CDATA[" + osVersion + "]]>"
				+ "</osVersion>"
				+ "</userLogin>";
			
		new SendXmlAsync("https://partner.service.example/driverWebservice/userLoginV1NewAndroid", loginXML, Login.this,Login.this, false).execute();
	}
}
