package it.quariza.notifications;

import android.content.Context;
import android.content.Intent;

import it.quariza.R;
import it.quariza.utils.DLog;

/**
 * Starts the notification service named by the string resource "notification_class".
 */
public class Notification {

	private final Context ctx;
	private final String serviceClassName;
	private Class<?> serviceClass;

	private Notification(Context ctx, String serviceClassName) {
		this.ctx = ctx.getApplicationContext();
		this.serviceClassName = serviceClassName;
	}

	public static Notification notificationFactory(Context ctx) {
		return new Notification(ctx, ctx.getString(R.string.notification_class));
	}

	/**
	 * Loads the service class; an unknown one is logged and nothing starts.
	 */
	public void initService() {
		try {
			serviceClass = Class.forName(serviceClassName);
		} catch (ClassNotFoundException e) {
			DLog.e("Notification", "no notification service " + serviceClassName);
		}
	}

	public void startNotificationService() {
		if (serviceClass != null) {
			ctx.startService(new Intent(ctx, serviceClass));
		}
	}
}
