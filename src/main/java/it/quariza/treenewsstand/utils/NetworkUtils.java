package it.quariza.treenewsstand.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Network helpers: connectivity, plain GETs and connectivity monitoring.
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";

	public static boolean isConnected(Context ctx) {
		return Utils.Device.isOnline(ctx);
	}

	/**
	 * @return the body of a GET of the url, or an empty stream if it cannot be read
	 */
	public static InputStream getInputStreamOrEmpty(Context ctx, String url) {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			DLog.e(TAG, e.getMessage());
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/**
	 * An InputStream that copies every byte read into another stream.
	 */
	public static class TeeInputStream extends org.apache.commons.io.input.TeeInputStream {
		public TeeInputStream(InputStream in, OutputStream copy) {
			super(in, copy);
		}
	}

	/**
	 * Observable of the connectivity: observers get a Boolean, true when connected.
	 */
	public static class NetworkStatusObservable extends ObserverUtils.WeakObservable {
	}

	/**
	 * Tells its observers of each connectivity change between start and stop.
	 */
	public static class NetworkMonitor extends NetworkStatusObservable {
		private final Context context;
		private boolean monitoring = false;
		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				changeIf(true);
				notifyObservers(isConnected(ctx));
			}
		};

		public NetworkMonitor(Context ctx) {
			this.context = ctx.getApplicationContext();
		}

		/**
		 * Starts once, however often called; the monitor's application context registers.
		 */
		public synchronized void startMonitoring(Context ctx) {
			if (!monitoring) {
				context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				monitoring = true;
			}
		}

		/**
		 * Does nothing when not monitoring.
		 */
		public synchronized void stopMonitoring(Context ctx) {
			if (monitoring) {
				context.unregisterReceiver(receiver);
				monitoring = false;
			}
		}
	}

	public interface NetworkMonitoringObservable {
		NetworkStatusObservable getNetworkMonitorObservable();
	}
}
