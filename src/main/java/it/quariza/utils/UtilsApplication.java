package it.quariza.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Base Application of the app.
 */
public class UtilsApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Utils.App.debuggable = (base.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The app's identifier on the web service: its package name.
	 */
	public static String getBundleId(Context ctx) {
		return ctx.getPackageName();
	}
}
