/*
 * Holds static helpers for a one-button alert dialog and an email format check.
 */
package com.weldeno.utility;

import android.app.Dialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldeno.R;

public class UtilityClass {
	public static void showDialog(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_dialog_box);
		((TextView) dialog.findViewById(R.id.dialog_title_text)).setText(title);
		((TextView) dialog.findViewById(R.id.dialog_message_text)).setText(message);
		// Hiding the ok and cancel buttons leaves btnDone as the one button, and it only dismisses
		// the dialog.
		dialog.findViewById(R.id.dialog_ok_btn).setVisibility(View.GONE);
		dialog.findViewById(R.id.dialog_cancel_btn).setVisibility(View.GONE);
		Button btnOk = (Button) dialog.findViewById(R.id.btnDone);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
