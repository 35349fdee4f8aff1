/*
 * Sets up crash reporting and analytics in release builds, clears or migrates stored content at
 * start, and starts push-token and notification services. It also acts as a process-wide holder of
 * static UI state: whether an activity is visible, whether the reader is active together with a
 * weak reference to it, and intents saved for a later launch. The orientation helpers read the
 * supported_orientations setting and decide whether and how to lock the screen.
 */
package it.quariza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;

import it.quariza.info.Info;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.CoverDialogActivityDelegate;
import it.quariza.notifications.Notification;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.Analytics;
import it.quariza.services.Parameters;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.UtilsApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuariZaApplication extends UtilsApplication implements
CoverDialogActivity.CoverDialogDelegateFactory{

	/**
	 * Key needed to save the openUDID in SharedPreferences
	 */
	private static final String KEY_PREF_OPENUDID = "pxb_device_openudid";
	/**
	 * Mixpanel token
	 */
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	/**
	 * A single flag changed only by activityResumed and activityPaused, so with overlapping
	 * activities the last call wins.
	 */
	private static boolean activityVisible = false;
	private static QuariZaApplication mApplication;
	private static final String TAG = QuariZaApplication.class.getSimpleName();
	/**
	 * Weak, so this static field does not keep a destroyed reader alive.
	 */
	private static WeakReference<ReaderActivity> mReaderRef;
	/**
	 * Has the splashscreen already been shown? useful for not showing it ahead of every reinsertioncontroller onResume invocation
	 */
	public static Boolean splashScreenAlreadyShown = false;
	/**
	 * UDID of this Device
	 */
	public static String UDID = "";
	/**
	 * Separate from mReaderRef: readerNotActive clears this flag but keeps the reference, which
	 * only readerDestroyed drops.
	 */
	private static boolean readerActive;
	/**
	 * Weak, so the stored intent can be collected once nothing else holds it, after which
	 * getStoredReaderIntent returns null.
	 */
	private static WeakReference<Intent> readerIntent;
	/**
	 * Tell the app we're in previewer mode
	 */
	public static boolean PREVIEWER_VERSION = false;


	/**
	 * @return whether or not the Activity is visible
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	/**
	 * Set the Activity as visible
	 */
	public static void activityResumed() {
		activityVisible = true;
	}

	/**
	 * Set the Activity as invisible
	 */
	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static QuariZaApplication teldeViaApplication() {
		return mApplication;
	}

	private Analytics mAnalytics = null;

	/**
	 * Fetches the analytics account id on a background thread and uses only the first line of the
	 * response; the version parameter is prefixed with "a", so version "1.2" is sent as "a1.2".
	 */
	private void setupAnalytics() {
		AsyncTask<Void, Void, Analytics> task = new AsyncTask<Void, Void, Analytics>() {

			@Override
			protected Analytics doInBackground(Void... params) {
				String base = Parameters.getPXBWSURL(getApplicationContext());
				String urlFormat = base + "/getanalyticsaccount.php?bundleID=%s&version=%s";
				String appVersion = "a"+Utils.App.getVersion(QuariZaApplication.this);
				String url = String.format(urlFormat, getBundleId(getApplicationContext()), appVersion);
				Analytics analytics = null;
				try {
					URL u = new URL(url);
					InputStream is = u.openStream();
					DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
					String readValue = dis.readLine();
					// An empty or missing first line, or any exception, leaves the result null.
					if (readValue != null && readValue.length() > 0) {
						analytics = new Analytics(readValue,
								10, QuariZaApplication.this);
						if (analytics != null) {
							analytics.trackPageView("app_launched");
						}
					}
				} catch (Exception e) {
					analytics = null;
				}

				return analytics;
			}

			@Override
			protected void onPostExecute(Analytics result) {
				super.onPostExecute(result);
				// Runs on the main thread once the fetch ends; until then, and after any failure,
				// getAnalytics returns null.
				mAnalytics = result;
			}
		};
		task.execute();
	}

	private void setupOpenUDID() {
		// "None" is the marker that getOpenUDID turns into an empty string.
		UDID="None";
	}
	public static void setCrittercismMetadata(Context context) {
		setCrittercismMetadata(context, null);
	}
	/**
	 * Always sets the engine version under "PXBengine"; customMetadata entries are applied
	 * afterwards, so a repeated key replaces the default.
	 */
	public static void setCrittercismMetadata(Context context, Map<String, String> customMetadata) {
		Map<String,String> metadata = new HashMap<String, String>();
		//setup pxb engine version
		String pxbEngineVersion = context.getResources().getString(R.string.engine_version);
		metadata.put("PXBengine", pxbEngineVersion);

		if (customMetadata != null) {
			//overwrite default values if necessary and add new ones if exihist
			for (Map.Entry<String, String> entry : customMetadata.entrySet())
				metadata.put(entry.getKey(), entry.getValue());
		}
		JSONObject jsonMetadata = new JSONObject(metadata);
		Crittercism.setMetadata(jsonMetadata);
	}
	@Override
	public void onCreate() {
		// In debug builds neither crash reporting nor analytics is started.
		if (!Utils.App.isInDebug()) {
			Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
			Crittercism.setUsername(getPackageName());
			QuariZaApplication.setCrittercismMetadata(getApplicationContext());
			setupAnalytics();
		}
		super.onCreate();

		// Set only after super.onCreate, so teldeViaApplication returns null before this
		// point.
		mApplication = this;
		// After the wipe the flag is stored as false, so the wipe happens on one start only.
		if (shouldClearContents()) { wipeAllContents(); setClearContents(false); }
		PXBFilesystem pxbfilesystem = PXBFilesystem.getInstance(this);
		boolean firstStart = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("firstStart_Pref", true);
		// The preference is absent on a fresh install, so the default true triggers a one-time
		// filesystem clear and is then stored as false.
		if(firstStart) {
			//clean filesystem at installation
			pxbfilesystem.clearAllPXBFilesystem();
			PreferenceManager.getDefaultSharedPreferences(this).edit().
			putBoolean("firstStart_Pref", false).commit();
		}
		// Checked on every start; content is moved only when the filesystem reports that the
		// migration is needed.
		if (pxbfilesystem.applicationNeedMigrationFromExternalFolderNotVisibleToExternalFolderVisible())
			pxbfilesystem.migrateFromExternalFolderNotVisibleToExternalFolderVisible();
		setupOpenUDID();
		sendGCMInfo();
		initNotification();
	}
	/**
	 * Any failure while building or sending the info is swallowed, so application start continues.
	 */
	private void sendGCMInfo() {
		Context context = getApplicationContext();
		String bundleID = UtilsApplication.getBundleId(context);
		try{
			Info info = Info.gcmInfoFactory(context);
			info.getAndSendInfo(bundleID, context);
		}catch(Exception ex) {}
	}
	/**
	 * Starts the notification service if a notification class is configured.
	 */
	public  void initNotification(){
		// The service starts only when a string resource named "notification_class" exists; its
		// value is not read here.
		Integer notificationClassId = Utils.Reflection.getResource(getApplicationContext(), "notification_class", Utils.Reflection.ReflectionResourceType.STRING);
		if (notificationClassId != null) {
			Notification n = Notification.notificationFactory(this);
			n.initService();
			n.startNotificationService();
		}
	}

	public Analytics getAnalytics() {
		return mAnalytics;
	}

	public String getOpenUDID() {
		DLog.d("UDID",UDID);
		// The "None" marker, in any letter case, becomes an empty string.
		return UDID.equalsIgnoreCase("None")? "" :UDID;
	}


	public void wipeAllContents() {
		PXBFilesystem pxbfilesystem = PXBFilesystem
				.getInstance(this);
		pxbfilesystem.clearAllPXBFilesystem();
		Utils.Preferences.clearAllPreferences(this);
	}
	/**
	 * Keeps at most the first two entries of the setting; an absent, non-array or empty value
	 * yields both "portrait" and "landscape". A value of ["landscape"] yields a one-item list,
	 * which makes shouldLockOrientation true.
	 */
	public List<String> supportedOrientations() {
		List<String> toret = new ArrayList<String>();
		Object prefs = AppSettingsManager.getInstance(this).getPreferenceForKey("supported_orientations");
		if(prefs!=null && prefs instanceof Object[]) {
			Object[] supp = (Object[]) prefs;
			if(supp.length>0) {
				// Entries are cast to String, so a non-string element throws ClassCastException.
				String firstOrientation = (String) supp[0];
				toret.add(firstOrientation);
				if(supp.length >1 ) {
					String secondOrientation = (String) supp[1];
					toret.add(secondOrientation);
				}
			}
		}
		//if didn't find anything set defaults
		if(toret.size() == 0) {
			toret.add("portrait");
			toret.add("landscape");
		}
		return toret;
	}
	public boolean shouldLockOrientation() {
		return supportedOrientations().size() == 1;
	}
	/**
	 * Returns an ActivityInfo orientation constant, or null for no lock. With one supported
	 * orientation it locks to that one, and a single value other than "portrait" or "landscape"
	 * gives null; otherwise phone-sized screens lock to portrait unless the reader is active.
	 */
	public Integer fixedOrientation() {
		if(this.shouldLockOrientation()) {
			//user wants to lock orientation
			String orientation = supportedOrientations().get(0);
			if(orientation != null && orientation.equals("portrait"))
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			if(orientation != null && orientation.equals("landscape"))
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		else {
			if (Utils.Device
					.isScreenSizePhoneSize(QuariZaApplication.this) && !QuariZaApplication.isReaderActive()) {
				//lock to portrait small
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}			
		}
		return null;
	}

	/**
	 * The key comes from the clear_contents_key string resource, and an unset value reads as
	 * false.
	 */
	public boolean shouldClearContents() {
		SharedPreferences pxbPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		return pxbPrefs.getBoolean(getResources().getString(R.string.clear_contents_key), false);
	}
	/**
	 * Sets the value of the shouldClearContents parameter.
	 * @param value The value of the shouldClearContents parameter.
	 */
	public void setClearContents(boolean value) {
		SharedPreferences pxbPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		pxbPrefs.edit().putBoolean(getResources().getString(R.string.clear_contents_key), value).commit();
	}

	public static boolean isReaderActive() {
		return readerActive;
	}
	/**
	 * Marks the reader active and replaces the stored reference with the given activity.
	 */
	public static void readerActive(ReaderActivity mainReaderActivity) {
		readerActive = true;
		QuariZaApplication.setReaderReference(new WeakReference<ReaderActivity>(mainReaderActivity));
	}
	public static void readerNotActive() {
		readerActive = false;
	}
	public static void readerDestroyed() {
		QuariZaApplication.setReaderReference(null);
	}
	public boolean shouldOpenMagazine() {
		return true;
	}


	@Override
	public CoverDialogActivity.CoverDialogDelegate createCoverDialogDelegate() {
		return new CoverDialogActivityDelegate();
	}
	protected static WeakReference<ReaderActivity> getReaderReference() {
		return mReaderRef;
	}
	/**
	 * Null when no reader was stored, after readerDestroyed, or once the activity has been
	 * collected.
	 */
	public static ReaderActivity getReaderReferenceInstance() {
		return mReaderRef != null ? mReaderRef.get() : null;
	}

	protected static void setReaderReference(
			WeakReference<ReaderActivity> mReaderRef) {
		QuariZaApplication.mReaderRef = mReaderRef;
	}

	public static void storeReaderIntent(Intent i){
		QuariZaApplication.readerIntent = new WeakReference<Intent>(i);
	}
	public static Intent getStoredReaderIntent() {
		return readerIntent != null ? readerIntent.get() : null;
	}

	/**
	 * Held strongly, unlike readerIntent; getIntentToLaunch does not clear it, so it stays until
	 * the next storeIntentToLaunch call.
	 */
	private static Intent intentToLaunch;
	public static void storeIntentToLaunch(Intent i) {
		intentToLaunch = i;
	}
	public static Intent getIntentToLaunch() {
		return intentToLaunch;
	}

}
