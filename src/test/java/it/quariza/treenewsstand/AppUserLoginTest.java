/*
 * Drives login and logout through the activity's options menu and login dialog, against the server
 * of the StandIn rule. A receiver registered before each test records the short names of the local
 * broadcasts into events and keeps the latest intent in last. The first test checks that a wrong
 * password changes nothing and that the right one shows the "vip" folder and saves the password.
 * The saved login must survive a new activity and be cleared by logout. The second test changes
 * the user's permission, then removes the user on the server, and checks what Update reports. The
 * static helpers are package-visible.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.security.BaseAppSecurity.AppUserCredentials;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;

import static it.quariza.security.BaseAppSecurity.AppUserCredentials.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUserLoginTest {
	/**
	 * Prefix of the broadcast actions; the receiver in listen cuts it off, so events holds names
	 * such as DID_LOGIN.
	 */
	private static final String EV = "it.quariza.services.EVENT_";
	private static final String MD5 = "7abdccbea8473767e91378e37850d296"; // alice123
	/**
	 * Field ids of the login dialog in the order submit fills them: the user name first, then the
	 * password.
	 */
	static final int[] LOGIN = { R.id.username, R.id.password };
	@Rule public StandIn standIn = new StandIn();
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<>();
	private Intent last;

	@Test
	public void loginShowsTheMembersFolderKeptAfterRestartUntilLogout() throws Exception {
		TreeIssuesQuariZaActivity a = start();
		login(a, "wrong", R.string.app_user_login_msg_loginerr);
		// A failed login must broadcast nothing, leave the restored credentials unauthenticated,
		// keep the folder hidden and save no password.
		assertTrue(events.isEmpty() && !restore(a).isAuthenticated() && !showsFolder()
				&& getSavedPasword(a) == null);
		login(a, "alice123", R.string.app_user_login_msg_loginok);
		assertTrue(showsFolder());
		assertEquals("[DID_LOGIN]", events.toString());
		// The raw preference must be neither empty nor contain MD5, while getSavedPasword reads it
		// back as MD5, so what is written differs from the hash itself.
		String stored = a.getSharedPreferences("security.pref", 0).getString("APPUSER_PASSWORD", "");
		assertFalse(stored.isEmpty() || stored.contains(MD5));
		assertEquals(MD5, getSavedPasword(a));
		assertEquals(MD5, restore(a).getPassword());

		// a new process: no credentials in the model yet; tasks run at once (refresh done before logout)
		Shared.getTreeModel(a).setCredentials(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a = start();
		assertTrue(showsFolder());
		choose(a, R.id.newsstand_logout);
		assertMessage(R.string.app_user_login_msg_logout);
		assertFalse(showsFolder());
		assertEquals("[DID_LOGIN, DID_LOGOUT]", events.toString());
		// The logout broadcast carries the logged-out credentials under PARAM_CREDENTIALS.
		assertEquals("alice", ((AppUserCredentials) last.getSerializableExtra(PARAM_CREDENTIALS)).getUser());
		assertNull(getSavedPasword(a));
		// a user name with a space
		choose(a, R.id.newsstand_login);
		submit(ShadowAlertDialog.getLatestAlertDialog(), LOGIN, "mario rossi", "mario123");
		assertMessage(R.string.app_user_login_msg_loginok);
	}

	@Test
	public void updateFollowsAPermissionChangeAndARevokedUser() throws Exception {
		final TreeIssuesQuariZaActivity a = start();
		login(a, "alice123", R.string.app_user_login_msg_loginok);
		// Only the server changes here; the app learns of it through the Update below.
		standIn.server.setUserPermission("alice", "silver");
		choose(a, R.id.newsstand_update);
		// Waits both for the second broadcast and for the folder to vanish, since the silver
		// permission no longer shows it.
		StandIn.idleUntil(() -> events.size() >= 2 && !showsFolder());
		assertEquals("[DID_LOGIN, PERMISSIONS_CHANGED]", events.toString());
		// The extra holds the permission before the change (gold), while the restored credentials
		// already carry the new one (silver).
		assertEquals("gold", last.getStringExtra(PARAM_PERMISSIONS));
		assertEquals("silver", restore(a).getPermission());

		// the refresh of the reload still running, or of this Update, logs out
		standIn.server.removeUser("alice");
		choose(a, R.id.newsstand_update);
		StandIn.idleUntil(() -> events.size() >= 3 && !Shared.getTreeModel(a).getCredentials().isAuthenticated());
		assertEquals("DID_LOGOUT", events.get(2));
		assertFalse(restore(a).isAuthenticated() || getSavedPasword(a) != null);
		// With credentials that have no permission, "nopermission" counts as no change, while null
		// or "gold" count as a change.
		AppUserCredentials none = new AppUserCredentials();
		assertFalse(didPermissionsChange(none, "nopermission"));
		assertTrue(didPermissionsChange(none, null) && didPermissionsChange(none, "gold"));
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String e : new String[] { "DID_LOGIN", "DID_LOGOUT", "PERMISSIONS_CHANGED" })
			filter.addAction(EV + e);
		// The receiver is registered on the application's context, so broadcasts sent from any
		// activity built later in the test reach it.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { events.add(i.getAction().substring(EV.length())); last = i; }
		}, filter);
	}

	private static void login(Activity a, String password, int expected) throws Exception {
		choose(a, R.id.newsstand_login);
		submit(ShadowAlertDialog.getLatestAlertDialog(), LOGIN, "alice", password);
		assertMessage(expected);
	}

	static TreeIssuesQuariZaActivity start() throws Exception {
		final TreeIssuesQuariZaActivity a = build();
		// Waits until the catalogue is in the tree model, so the menu entries and folders exist
		// before a test uses them.
		StandIn.idleUntil(() -> !Shared.getTreeModel(a).getData().isEmpty());
		return a;
	}

	static TreeIssuesQuariZaActivity build() {
		return Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
	}

	/**
	 * fields and values are paired by index, so values needs at least fields.length entries.
	 */
	static void submit(AlertDialog d, int[] fields, String... values) {
		for (int i = 0; i < fields.length; i++)
			((EditText) d.findViewById(fields[i])).setText(values[i]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void assertMessage(int message) throws Exception {
		assertMessage(RuntimeEnvironment.getApplication().getString(message));
	}

	static void assertMessage(String message) throws Exception {
		// Polls until the latest alert dialog shows exactly this text.
		StandIn.idleUntil(() -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** Chooses a menu entry, shown as the newsstand shows it. */
	static void choose(Activity a, int id) {
		// A fresh menu, created and prepared by the activity itself, so the visibility check below
		// sees what the activity would show.
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		// Fails the test if the entry would be hidden instead of selecting an entry the user
		// cannot reach.
		assertTrue(m.findItem(id).isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
	}

	private static boolean showsFolder() {
		// Reads the adapter shared through SHAREDINSTANCE, so the result follows the current
		// folder list without needing the activity.
		ListAdapter adapter = TreeNewsstandAdapter.SingleNewsAdapter.SHAREDINSTANCE.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof FileDesc && "vip".equals(((FileDesc) adapter.getItem(i)).getId()))
				return true;
		return false;
	}
}
