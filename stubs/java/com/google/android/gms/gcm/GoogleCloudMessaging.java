// Stand-in for Google Cloud Messaging's client: register() makes a new registration id here
// instead of asking Google's servers; pushes are delivered as GCM's RECEIVE broadcast
// (see README, "Stand-ins").
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return "standin-" + UUID.randomUUID();
	}
}
