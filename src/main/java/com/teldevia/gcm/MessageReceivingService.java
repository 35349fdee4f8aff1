/*
 * Turns incoming cloud push messages into system notifications and keeps the device's push token
 * registered with the app's web service according to login state. The static sendToApp checks the
 * message type, builds an intent for ControllerActivity carrying the trackingID, and hands both to
 * postNotification. While the service is alive it listens on the local broadcast bus for login,
 * logout and permission-change events, then re-sends the token with a tag taken from the user's
 * permission. Each registration request is queued on the serial AsyncTask executor, and the last
 * token obtained is kept in the token field and, after a successful register, in default
 * preferences.
 */
package com.teldevia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.quariza.security.BaseAppSecurity;
import it.quariza.security.Security;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.IOException;

public class MessageReceivingService extends Service {
	private GoogleCloudMessaging gcm;
	private BroadcastReceiver reRegisterBroadcastReceiver;
	private String token;

	/**
	 * Static, so a receiver can forward an intent without a running service instance; only plain
	 * message types produce a notification and other types are ignored.
	 */
	public static void sendToApp(Intent intent, Context context) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// The getMessageType() intent parameter must be the intent you received
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			DLog.d("NOTIFICHE","step 1");
			Intent startIntent = new Intent();
			startIntent.setClass(context, ControllerActivity.class);
			DLog.d("NOTIFICHE","step 2");
			Bundle payload = intent.getExtras();
			// A null payload makes getString throw, which is caught and logged; postNotification
			// then returns early on the same null bundle.
			try {
				String trackingID = payload.getString("trackingID");
				startIntent.putExtra("trackingID", trackingID);
				DLog.d("NOTIFICHE","step 3 "+trackingID);
			} catch (Exception ex) {
				DLog.d("NOTIFICHE","eccezione 1"+ex.getMessage());
			}
			postNotification(payload,startIntent, context);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before register runs, because its background task reads gcm.
		gcm = GoogleCloudMessaging.getInstance(getBaseContext());
		// The first registration uses credentials restored from storage, since no login broadcast
		// has arrived yet.
		register(getBaseContext(), GCMInfo.bundleId);
		reRegisterBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// token stays null until a gcm.register call succeeds, so events that arrive
				// before that, or after every attempt failed, are dropped.
				if (token == null) {
					Log.d(this.getClass().getSimpleName(), "Can not re-register empty token");
					return;
				}
				if (intent != null) {
					BaseAppSecurity.AppUserCredentials broadcastCredentials = (BaseAppSecurity.AppUserCredentials)intent.getSerializableExtra(BaseAppSecurity.AppUserCredentials.PARAM_CREDENTIALS);
					// The permissions extra is not turned into a tag here; it is passed as-is to
					// unregisterThenRegister as the old tag to remove.
					String oldPermissions = intent.getStringExtra(BaseAppSecurity.AppUserCredentials.PARAM_PERMISSIONS);
					if (WebServices.EVENT_DID_LOGIN.equals(intent.getAction())) {
						//need to send created token to server  if login has been detected
						register(MessageReceivingService.this, GCMInfo.bundleId, broadcastCredentials);
					} else if (WebServices.EVENT_PERMISSIONS_CHANGED.equals(intent.getAction())) {
						// On a permission change the token is removed under the old tag first;
						// registration under the new tag runs only when that reply reports done.
						unregisterThenRegister(MessageReceivingService.this, GCMInfo.bundleId, broadcastCredentials, oldPermissions);
					} else if (WebServices.EVENT_DID_LOGOUT.equals(intent.getAction())) {
						unregister(MessageReceivingService.this, GCMInfo.bundleId, broadcastCredentials);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WebServices.EVENT_DID_LOGIN);
		intentFilter.addAction(WebServices.EVENT_DID_LOGOUT);
		intentFilter.addAction(WebServices.EVENT_PERMISSIONS_CHANGED);
		// Local broadcasts reach only receivers in this process; the matching unregister is in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(reRegisterBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// The receiver is null if onCreate did not get as far as creating it.
		if (reRegisterBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(reRegisterBroadcastReceiver);
		}
		super.onDestroy();
	}
	/**
	 * Returns without notifying when the payload is null or its "message" is missing or empty; a
	 * missing or empty "title" falls back to the app name, so {title:"", message:"x"} shows the
	 * app name over "x".
	 */
	protected static void postNotification(Bundle payload,Intent intentAction, Context context) {
		if(payload == null)
			return;
		String contentTitle = "";
		try{
			contentTitle = payload.getString("title");
		}catch(Exception ex) {}
		if(contentTitle==null || contentTitle.isEmpty())
			contentTitle = context.getString(R.string.app_name);
		String contentText = "";
		try{
			contentText = payload.getString("message");
		}catch(Exception ex) {}
		if(contentText ==null || contentText.isEmpty())
			return;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 plus FLAG_UPDATE_CURRENT means repeated notifications share one
		// PendingIntent whose extras are replaced by the latest trackingID.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				(intentAction == null) ? new Intent() : intentAction,
				PendingIntent.FLAG_UPDATE_CURRENT);

		int icon = getIconRes(context);

		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setTicker(contentText)
				.setContentTitle(contentTitle)
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();

		// A fixed id makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(R.string.notification_number, notification);
	}

	/**
	 * Looks up a drawable named "small_icon" by reflection; a null result is turned into an
	 * exception so both failure paths fall back to the launcher icon.
	 */
	private static int getIconRes(Context ctx) {
		int resource;
		try {
			Integer smallIconId = Utils.Reflection.getResource(ctx, "small_icon",
					Utils.Reflection.ReflectionResourceType.DRAWABLE);
			if (smallIconId == null)
				throw new NullPointerException();
			resource = smallIconId.intValue();
		} catch (Exception ex) {
			resource = R.drawable.ic_launcher;
		}
		return resource;
	}
	/**
	 * Used at service start, with the credentials saved from an earlier session.
	 */
	private void register(Context context, String bundleID) {
		Security.Credentials credentials = getSavedCredentials(this);
		register(context, bundleID, credentials);
	}
	/**
	 * Does nothing when the "notification_enabled" preference is false; an unset preference counts
	 * as true. The tag is computed on the calling thread before the task is queued.
	 */
	private void register(final Context context, final String bundleID, final Security.Credentials credentials) {
		//if notifications are disabled the application does not make any request
		Boolean enabled=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_enabled", true);
		if (enabled) {
			final String credentialsTag = getCredentialsTag(credentials);
			new AsyncTask() {
				protected Object doInBackground(Object... params) {
					try {
						// Blocking network call, hence the background task; an IOException skips
						// both the server send and the save, leaving token and the stored value
						// unchanged.
						token = gcm.register(getString(R.string.project_number));
						WebServices wsi = new WebServicesImpl();
						wsi.sendNotificationTokenInfo(context, token, bundleID, credentialsTag, null);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						//let's save the token in application settings
						editor.putString("token_gcm", token);
						// commit writes synchronously; this runs off the main thread inside the
						// task.
						editor.commit();
					} catch (IOException ex) {
						Log.i("Registration Error", ex.getMessage());
					}
					return true;
				};
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * Obtains the current token and asks the server to remove it for the given permission tag; the
	 * token saved in preferences is left as it is.
	 */
	private void unregister(final Context context, final String bundleID, Security.Credentials credentials) {
		Boolean enabled=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_enabled", true);
		if (enabled) {
			final String credentialsTag = getCredentialsTag(credentials);
			new AsyncTask() {
				protected Object doInBackground(Object... params) {
					try {
						token = gcm.register(getString(R.string.project_number));
						WebServices wsi = new WebServicesImpl();
						wsi.sendNotificationTokenInfoUnregister(context, token, bundleID, credentialsTag, null);
					} catch (IOException ex) {
						Log.i("Unregistration Error", ex.getMessage());
					}
					return true;
				};
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * oldCredentialsTag is the raw permissions string from the broadcast, not passed through
	 * getCredentialsTag, so it is null when the extra was absent.
	 */
	private void unregisterThenRegister(final Context context, final String bundleID, final Security.Credentials credentials, final String oldCredentialsTag) {
		Boolean enabled=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_enabled", true);
		if (enabled) {
			new AsyncTask() {
				protected Object doInBackground(Object... params) {
					try {
						token = gcm.register(getString(R.string.project_number));
						WebServices wsi = new WebServicesImpl();
						wsi.sendNotificationTokenInfoUnregister(context, token, bundleID, oldCredentialsTag, new WebServices.OnNotificationRegisteringServiceReply() {
							// An error reply is ignored, so in that case the new tag is never
							// sent.
							public void onError(Exception e) {

							}
							public void onDone() {
								//sending new tag after removing the old one
								register(context, bundleID, credentials);
							}
						});
					} catch (IOException ex) {
						Log.i("Unregistration Error", ex.getMessage());
					}
					return true;
				};
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * Returns an empty string, not null, before any successful registration has been saved.
	 */
	public static String getSavedToken(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("token_gcm", "");
	}
	/**
	 * Empty unless the user is authenticated and has a non-empty permission: an authenticated user
	 * with permission "premium" yields "premium", a logged-out user yields "".
	 */
	private static String getCredentialsTag(Security.Credentials credentials) {
		String credentialsTag = "";
		if (credentials != null && credentials.isAuthenticated() && !TextUtils.isEmpty(credentials.getPermission()))
			credentialsTag = credentials.getPermission();
		return credentialsTag;
	}

	private static Security.Credentials getSavedCredentials(Context ctx) {
		return BaseAppSecurity.AppUserCredentials.restore(ctx);
	}

	/**
	 * Started rather than bound; returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
