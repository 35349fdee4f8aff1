package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash-reporting agent (not served here): it only keeps what it
 * is given, readable through the getters.
 */
public class Crittercism {

	private static String appId;
	private static String username;
	private static JSONObject metadata;

	public static synchronized void initialize(Context ctx, String crittercismAppId) {
		appId = crittercismAppId;
	}

	public static synchronized void setUsername(String name) {
		username = name;
	}

	public static synchronized void setMetadata(JSONObject data) {
		metadata = data;
	}

	public static synchronized String getAppId() {
		return appId;
	}

	public static synchronized String getUsername() {
		return username;
	}

	public static synchronized JSONObject getMetadata() {
		return metadata;
	}
}
