package it.quariza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers shared by the app.
 */
public class Utils {

	/**
	 * Gives the view a new unique id.
	 */
	public static void setId(View v) {
		v.setId(View.generateViewId());
	}

	public static class App {
		/** Set by UtilsApplication when the application is attached, before its onCreate. */
		static boolean debuggable;

		public static String getVersion(Context ctx) {
			try {
				return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return "";
			}
		}

		/**
		 * @return true in a debuggable build
		 */
		public static boolean isInDebug() {
			return debuggable;
		}
	}

	public static class Device {
		/**
		 * Keeps the screen on while locked; runs on the UI thread.
		 */
		public static void lockIdle(final boolean lock, final Activity a) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lock)
						a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}

		public static boolean isOnline(Context ctx) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}

		/**
		 * Phone-size screens are those narrower than 600dp on their smallest side.
		 */
		public static boolean isScreenSizePhoneSize(Context ctx) {
			return ctx.getResources().getConfiguration().smallestScreenWidthDp < 600;
		}

		/**
		 * @return the display size in pixels
		 */
		public static Point getScreenSize(Context ctx) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			return new Point(dm.widthPixels, dm.heightPixels);
		}
	}

	public static class Reflection {
		public enum ReflectionResourceType { STRING, DRAWABLE }

		/**
		 * @return the id of the app resource with that name and type, or null if there is none
		 */
		public static Integer getResource(Context ctx, String name, ReflectionResourceType type) {
			int id = ctx.getResources().getIdentifier(name, type.name().toLowerCase(Locale.ROOT), ctx.getPackageName());
			return id == 0 ? null : id;
		}
	}

	public static class Preferences {
		/**
		 * Empties every SharedPreferences file of the app.
		 */
		public static void clearAllPreferences(Context ctx) {
			String[] files = new File(ctx.getApplicationInfo().dataDir, "shared_prefs").list();
			if (files == null)
				return;
			for (String file : files) {
				SharedPreferences prefs = ctx.getSharedPreferences(file.replaceFirst("\\.xml$", ""), Context.MODE_PRIVATE);
				prefs.edit().clear().commit();
			}
		}
	}

	public static class RectUtils {
		/**
		 * Scales content, keeping its aspect ratio, to the smallest size that fills the container.
		 * A content side of 0 gives the container size.
		 */
		public static Point getScaledSizeToFillContainerSize(Point container, Point content) {
			if (content.x <= 0 || content.y <= 0)
				return new Point(container);
			float scale = Math.max((float) container.x / content.x, (float) container.y / content.y);
			return new Point(Math.round(content.x * scale), Math.round(content.y * scale));
		}

		/**
		 * Moves r, keeping its size, so that its centre is (cx, cy).
		 */
		public static void setCenter(Rect r, int cx, int cy) {
			r.offsetTo(cx - r.width() / 2, cy - r.height() / 2);
		}
	}
}
