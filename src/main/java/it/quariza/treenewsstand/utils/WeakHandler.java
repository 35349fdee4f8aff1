package it.quariza.treenewsstand.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper, whatever thread creates it.
 */
public class WeakHandler extends Handler {

	public WeakHandler() {
		super(Looper.getMainLooper());
	}
}
