// Stand-in for Google Cloud Messaging (a push service, not rebuilt here): it gives this install a
// registration id of its own and tells a message's type from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A regular message carries no "message_type" extra. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** The same id on every call: made once for this install and kept in its preferences. */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String regid = prefs.getString("regid", null);
		if (regid == null) {
			// A random id, with senderIds ignored and no server asked, unlike GCM, whose servers
			// issue the registration id for the given senders.
			regid = UUID.randomUUID().toString();
			prefs.edit().putString("regid", regid).commit();
		}
		return regid;
	}
}
