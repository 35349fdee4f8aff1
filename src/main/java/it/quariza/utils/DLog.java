package it.quariza.utils;

import android.util.Log;

/**
 * Debug log wrapper: a null message is logged as "null" instead of throwing.
 */
public class DLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
