/*
 * Walks from LaunchScreen through Login to ForgotPassword and sends three requests: a registered
 * address, an unregistered one, and one with the service stopped, each ending in its own alert.
 */
package com.weldeno;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTest {

	@Test
	public void sendsTheEmailAndShowsTheReply() throws Exception {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		follow(Login.class).findViewById(R.id.btnForgotPassword).performClick();
		ForgotPassword forgot = follow(ForgotPassword.class);
		((EditText) forgot.findViewById(R.id.edtEmailId)).setText("john.carter@toro.example");
		forgot.findViewById(R.id.btnSendPassword).performClick();
		assertDialog("Your password has been sent to john.carter@toro.example.");
		((EditText) forgot.findViewById(R.id.edtEmailId)).setText("nobody@toro.example");
		forgot.findViewById(R.id.btnSendPassword).performClick();
		assertDialog("This email is not registered.");
		// The address is still the unregistered one; only the missing reply changes the message.
		service.stop();
		forgot.findViewById(R.id.btnSendPassword).performClick();
		assertDialog("Request failed. Please try again.");
	}
}
