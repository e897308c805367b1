package com.weldeno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the GCM pushes (booking, rider cancel, force logout) and hands their extras to MapView:
// as its broadcast while it is in front, else by opening it with them.
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// While MapView is in front, the extras go out as a broadcast. Only receivers holding the
		// app's C2D_MESSAGE permission get it.
		if (ToroDriverMainApplication.isActivityVisible()) {
			context.sendBroadcast(new Intent("android.intent.action.SmsReceiver").putExtras(intent.getExtras()),
					Manifest.permission.C2D_MESSAGE);
		} else {
			// A receiver's context is not an activity, so starting one needs
			// FLAG_ACTIVITY_NEW_TASK.
			context.startActivity(new Intent(context, MapView.class).putExtras(intent.getExtras())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
