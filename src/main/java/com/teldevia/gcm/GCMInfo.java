package com.teldevia.gcm;

import android.content.Context;

import it.quariza.info.Info;

/**
 * Push information: the bundle ID that MessageReceivingService registers its token for.
 */
public class GCMInfo extends Info {

	public static String bundleId;

	@Override
	public void getAndSendInfo(String bundleID, Context ctx) {
		bundleId = bundleID;
	}
}
