/*
 * Tests push messaging against the server held by the StandIn rule. Application start queues
 * MessageReceivingService. When the "notification_enabled" preference is on, that service
 * registers a device token. The server's tags for that token then follow login, permission update
 * and logout from the main screen's menu. The second test feeds receive intents in and checks the
 * notification that is posted, its content intent through ControllerActivity to the main screen,
 * and the inputs that post nothing. Each wait polls with StandIn.idleUntil, because registration
 * and web calls finish on background threads.
 */
package com.teldevia.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import it.quariza.R;
import it.quariza.StandIn;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	@Rule public StandIn standIn = new StandIn();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startRegistersTheTokenAndLoginPermissionLogoutChangeItsTags() throws Exception {
		// GCMInfo.bundleId is expected to equal the package name.
		assertEquals(app.getPackageName(), GCMInfo.bundleId);
		// Application start has already queued this service start; its intent is reused below to
		// build the service twice.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageReceivingService.class.getName(), started.getComponent().getClassName());

		// notifications off: no request
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_enabled", false).commit();
		// With notifications off, a full create and destroy must leave the server without any
		// token.
		Robolectric.buildService(MessageReceivingService.class, started).create().destroy();
		// Queues a marker task on AsyncTask's serial executor and waits until it runs, so any task
		// the service queued earlier on that executor has finished before the empty check.
		AtomicBoolean drained = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
		StandIn.idleUntil(drained::get);
		assertTrue(standIn.server.getTokens().isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_enabled", true).commit();
		// Not destroyed this time, so registration can complete.
		Robolectric.buildService(MessageReceivingService.class, started).create();
		// The saved token stays empty until registration succeeds, so this polls for a non-empty
		// string.
		StandIn.idleUntil(() -> !MessageReceivingService.getSavedToken(app).isEmpty());
		String token = MessageReceivingService.getSavedToken(app);
		// Exactly one token is registered and it has no tags yet, because no user is logged in.
		assertEquals(singleton(token), standIn.server.getTokens());
		assertTrue(standIn.server.getTags(token).isEmpty());

		TreeIssuesQuariZaActivity a = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		// The login menu item opens a dialog, read back as the latest AlertDialog.
		choose(a, R.id.newsstand_login);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.username)).setText("alice");
		((EditText) d.findViewById(R.id.password)).setText("alice123");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logging in as alice gives her server permission, "gold", as the token's only tag.
		StandIn.idleUntil(() -> standIn.server.getTags(token).equals(singleton("gold")));

		// The permission changes on the server only; the update item must fetch it and replace the
		// tag, not add a second one.
		standIn.server.setUserPermission("alice", "silver");
		choose(a, R.id.newsstand_update);
		StandIn.idleUntil(() -> standIn.server.getTags(token).equals(singleton("silver")));

		// Logout removes every tag of the token.
		choose(a, R.id.newsstand_logout);
		StandIn.idleUntil(() -> standIn.server.getTags(token).isEmpty());
	}

	@Test
	public void pushShowsANotificationThatLeadsToTheMainScreen() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// A broadcast with the receive action reaches the app. The notification is posted
		// asynchronously, hence the wait.
		app.sendBroadcast(push("News", "A new issue", "T1"));
		StandIn.idleUntil(() -> shadowOf(nm).size() == 1);
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("News", n.extras.getCharSequence(EXTRA_TITLE).toString());
		assertEquals("A new issue", n.extras.getCharSequence(EXTRA_TEXT).toString());

		// Sending the content intent records an activity start that carries the push's trackingID.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("T1", open.getStringExtra("trackingID"));
		// ControllerActivity, started from that intent, starts the main screen and finishes
		// itself.
		Activity controller = Robolectric.buildActivity(ControllerActivity.class, open).create().get();
		Intent main = shadowOf(controller).getNextStartedActivity();
		assertEquals(TreeIssuesQuariZaActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(controller.isFinishing());
		// Only checks that the main screen can be set up from the intent ControllerActivity sent.
		Robolectric.buildActivity(TreeIssuesQuariZaActivity.class, main).setup();

		// empty title: the app's name; a later push keeps its trackingID; empty message or other type: nothing
		nm.cancelAll();
		// sendToApp is called directly, and the notification is read straight away with no idling.
		MessageReceivingService.sendToApp(push("", "Hello", "T2"), app);
		n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(EXTRA_TITLE).toString());
		// The later push's content intent carries its own T2, not the T1 of the first push.
		assertEquals("T2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("trackingID"));
		nm.cancelAll();
		// Neither an empty message nor a "deleted_messages" type posts anything; the one count
		// check covers both.
		MessageReceivingService.sendToApp(push("News", "", null), app);
		MessageReceivingService.sendToApp(push("News", "Hi", null).putExtra("message_type", "deleted_messages"), app);
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Builds an intent with the receive action. A null trackingID is stored as a null String
	 * extra.
	 */
	private static Intent push(String title, String message, String trackingID) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title)
				.putExtra("message", message).putExtra("trackingID", trackingID);
	}

	/**
	 * Builds a fresh menu and runs create and prepare as the framework does. It then checks the
	 * item is visible, which tests the menu state for login, update and logout, and selects it.
	 */
	private static void choose(Activity a, int id) {
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		assertTrue(m.findItem(id).isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
	}
}
