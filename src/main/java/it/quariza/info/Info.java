package it.quariza.info;

import android.content.Context;

import com.teldevia.gcm.GCMInfo;

/**
 * Device information the app hands to its services at start.
 */
public abstract class Info {

	public static Info gcmInfoFactory(Context ctx) {
		return new GCMInfo();
	}

	public abstract void getAndSendInfo(String bundleID, Context ctx);
}
