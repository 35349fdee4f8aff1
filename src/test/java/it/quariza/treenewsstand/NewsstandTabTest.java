/*
 * Covers the newsstand tab against the server of the StandIn rule. The tests check the grid's
 * folders and issues, cover loading, back navigation and the parsing of the catalogue into the
 * tree model. They also check folder visibility by permission, refresh through Update, behaviour
 * while the server is down, app registration with analytics, and menu entries that follow the
 * settings. Helpers reach the grid through the fragment tagged NEWSSTAND_FRAGMENT_TAG; shown
 * renders each item to read its title, and showsUntil polls that list. settle waits for
 * AsyncTask's pool to drain before a test checks the results of background work.
 */
package it.quariza.treenewsstand;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.entities.Magazine;
import it.quariza.security.Security;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.entities.Tree;
import stubs.server.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsstandTabTest {
	@Rule public StandIn standIn = new StandIn();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start; grid, tap and back read it.
	 */
	private TreeIssuesQuariZaActivity activity;

	private TreeIssuesQuariZaActivity start() throws Exception {
		activity = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		return activity;
	}

	private GridView grid() {
		return (GridView) activity.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG).getView();
	}

	/** The titles the newsstand tab shows, in order. */
	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++)
			titles.add(((TextView) grid().getAdapter().getView(i, null, grid()).findViewById(R.id.newsstand_item_title)).getText().toString());
		return titles;
	}

	/**
	 * The match is exact, order included: "News", "Sport" fails if a third folder is also shown.
	 */
	private void showsUntil(final String... titles) throws Exception {
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return shown().equals(Arrays.asList(titles)); }
		});
	}

	private void tap(String title) {
		// The position comes from the rendered titles, so tapping needs the title to be shown
		// already.
		grid().performItemClick(null, shown().indexOf(title), 0);
	}

	private void back() {
		// Goes through the activity's key dispatch, as a real key press would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Lets the app's background tasks end and their results arrive. */
	private static void settle() throws Exception {
		// The cast relies on AsyncTask's pool executor being a ThreadPoolExecutor, which exposes
		// active and queued counts.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return pool.getActiveCount() == 0 && pool.getQueue().isEmpty(); }
		});
		// One last idle, so results that finished tasks posted to the main thread are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsOpenFoldersThenIssuesWithCoversAndBackCloses() throws Exception {
		start();
		showsUntil("News", "Sport");
		tap("News");
		showsUntil("News 1", "News 2");
		// The covers count as loaded once both items' image views hold a BitmapDrawable; until
		// then the check fails and polling goes on.
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 2; i++) {
					ImageView cover = (ImageView) grid().getAdapter().getView(i, null, grid()).findViewById(R.id.newsstand_item_cover);
					if (!(cover.getDrawable() instanceof BitmapDrawable))
						return false;
				}
				return true;
			}
		});
		// The first back closes the folder without leaving; the second, at the root, moves the
		// task to the back.
		back();
		assertEquals(Arrays.asList("News", "Sport"), shown());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		back();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void catalogueReplyBecomesTreeAndList() throws Exception {
		start();
		final TreeNewsstandModel model = Shared.getTreeModel(activity);
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return !model.isEmpty(); }
		});
		Tree<FileDesc> root = model.getTree();
		assertEquals("Newsstand", root.getContent().getTitle());
		List<String> ids = new ArrayList<String>();
		for (Tree<FileDesc> folder : root.getChildren())
			ids.add(folder.getContent().getId() + ":" + folder.getChildren().size());
		// Folder id and child count; vip has one child even though the grid hides that folder
		// without permission.
		assertEquals(Arrays.asList("news:2", "sport:2", "vip:1"), ids);
		FileDesc issue = root.getChildren().get(2).getChildren().get(0).getContent();
		assertFalse(issue.isFolderDesc());
		assertEquals("M001", issue.getIssueId());
		// The five issues of all folders are flattened in order, so index 1 is News 2, the second
		// issue of the first folder.
		assertEquals(5, model.getData().size());
		Magazine n2 = model.getData().get(1);
		// N002 is not free, which is why other tests find it locked.
		assertEquals("N002 News 2 false", n2.getIssueID() + " " + n2.getTitle() + " " + n2.isFree());
		assertNotNull(n2.getPubDate());
		assertEquals(5, Shared.getNewsstand(activity).getOnlineMagazines().size());
		// a reply that is not a catalogue gives an empty model
		assertTrue(new TreeNewsstand.Unmarshaller(activity, new java.io.ByteArrayInputStream("{\"issues\":[]}".getBytes())).unmarshall().isEmpty());
		assertTrue(new TreeNewsstand.Unmarshaller(activity, new java.io.ByteArrayInputStream("<html>".getBytes())).unmarshall().isEmpty());
	}

	/**
	 * Minimal credentials: a fixed user name with the given authentication state and permission.
	 */
	private static Security.Credentials user(final boolean authenticated, final String permission) {
		return new Security.Credentials() {
			public String getUser() { return "u"; }
			public boolean isAuthenticated() { return authenticated; }
			public String getPermission() { return permission; }
		};
	}

	@Test
	public void restrictedFolderShowsOnlyToItsPermission() throws Exception {
		start();
		showsUntil("News", "Sport");
		TreeNewsstandModel model = Shared.getTreeModel(activity);
		// The Members folder needs both authentication and the gold permission: neither gold
		// without login nor silver with login shows it.
		model.setCredentials(user(false, "gold"));
		assertEquals(Arrays.asList("News", "Sport"), shown());
		model.setCredentials(user(true, "silver"));
		assertEquals(Arrays.asList("News", "Sport"), shown());
		model.setCredentials(user(true, "gold"));
		assertEquals(Arrays.asList("News", "Sport", "Members"), shown());
		tap("Members");
		showsUntil("Members 1");
		// losing the permission closes the folder
		model.setCredentials(null);
		// Only the root is left, so a single back leaves the app.
		assertEquals(Arrays.asList("News", "Sport"), shown());
		back();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void updateFetchesTheCatalogueAgainAndLeavesDeleteMode() throws Exception {
		// A private copy of the served data, so the test can edit issues.json without changing the
		// data other tests read.
		File data = tmp.newFolder("data");
		FileUtils.copyDirectory(new File("stubs/data"), data);
		WebServiceStandIn own = new WebServiceStandIn(data);
		// Points the app at the private server before start, so the first catalogue fetch already
		// goes there; start(0) returns the port it bound.
		PreferenceManager.getDefaultSharedPreferences(QuariZaApplication.teldeViaApplication()).edit()
				.putString("pxbws_url", "http://localhost:" + own.start(0)).commit();
		try {
			start();
			showsUntil("News", "Sport");
			tap("News");
			showsUntil("News 1", "News 2");
			File issues = new File(data, "issues.json");
			// The renamed title only appears if the catalogue is fetched again.
			FileUtils.writeStringToFile(issues, FileUtils.readFileToString(issues, "UTF-8").replace("News 2", "News Two"), "UTF-8");
			assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_edit));
			assertTrue(activity.getState().isDeleteAllowed());
			// Update ends delete mode at once, before the new catalogue arrives.
			assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_update));
			assertFalse(activity.getState().isDeleteAllowed());
			showsUntil("News 1", "News Two");
		} finally {
			own.stop();
		}
	}

	@Test
	public void standInStoppedLeavesTheNewsstandEmptyUntilUpdate() throws Exception {
		// The port is kept so the server can be started again at the same address the app was
		// given.
		int port = new URL(standIn.server.baseUrl()).getPort();
		standIn.server.stop();
		start();
		settle();
		// With the server down there is no catalogue, the play URL stays empty, and no
		// registration is written, so the default "NOT" comes back.
		assertTrue(Shared.getTreeModel(activity).isEmpty());
		assertEquals(0, grid().getAdapter().getCount());
		assertEquals("", activity.get_play_url());
		assertEquals("NOT", PreferenceManager.getDefaultSharedPreferences(activity).getString("app_registration", "NOT"));
		standIn.server.start(port);
		// After the restart, Update fetches the catalogue and the folders appear.
		shadowOf(activity).clickMenuItem(R.id.newsstand_update);
		showsUntil("News", "Sport");
	}

	@Test
	public void startRegistersTheAppStoresTheShortPlayUrlAndSetsUpAnalytics() throws Exception {
		QuariZaApplication app = QuariZaApplication.teldeViaApplication();
		app.onCreate(); // as at the start, now against the test's stand-in
		start();
		settle();
		// Registration is stored as "OK" once the server has recorded the app's bundle.
		assertEquals("OK", PreferenceManager.getDefaultSharedPreferences(activity).getString("app_registration", ""));
		assertEquals(Arrays.asList("com.dorvera.quariza.ru"), standIn.server.getRegisteredBundles());
		HttpURLConnection conn = (HttpURLConnection) new URL(activity.get_play_url()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		assertEquals("https://play.google.com/store/apps/details?id=com.dorvera.quariza.ru", conn.getHeaderField("Location"));
		assertNotNull(app.getAnalytics());
		// The launch page view reaches the server in the background, so the test polls for it.
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return standIn.server.getPageViews().contains("app_launched"); }
		});
	}

	@Test
	public void menuEntriesFollowTheSettings() throws Exception {
		start();
		// A PopupMenu supplies a real Menu into which the activity can inflate its entries.
		Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// The order is update, login, logout, download all, subscription login.
		assertEquals("true true false true false", visible(menu, R.id.newsstand_update, R.id.newsstand_login,
				R.id.newsstand_logout, R.id.newsstand_download_all, R.id.newsstand_sub_login));
		// Settings are read when the menu is prepared, so preparing it again reflects the three
		// changes.
		StandIn.setting("private_area_enabled", false);
		StandIn.setting("download_all_contents", false);
		StandIn.setting("ext_subscriptions_enabled", true);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("true false false false true", visible(menu, R.id.newsstand_update, R.id.newsstand_login,
				R.id.newsstand_logout, R.id.newsstand_download_all, R.id.newsstand_sub_login));
	}

	private static String visible(Menu menu, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? " " : "").append(menu.findItem(id).isVisible());
		return s.toString();
	}
}
