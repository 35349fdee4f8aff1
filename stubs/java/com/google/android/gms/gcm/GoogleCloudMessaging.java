package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served here): the token is a
 * random UUID kept per install, and a push is an intent with action
 * com.google.android.c2dm.intent.RECEIVE (extra "message_type" optional, default a message).
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context ctx;

	private GoogleCloudMessaging(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context ctx) {
		return new GoogleCloudMessaging(ctx);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("no sender id");
		}
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = ctx.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
			String token = prefs.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString("token", token).commit();
			}
			return token;
		}
	}

	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
