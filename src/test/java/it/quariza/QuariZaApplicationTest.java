/*
 * Tests behaviour at application level. The web tab is built from the tabs.json asset, and without
 * that file the bar keeps its two tabs. The settings screen opens with its two switches, and
 * "clear contents" wipes stored issues at the next start. The rules for the fixed orientation are
 * checked. A release start sends crash-report metadata and an "app_launched" page view. A restart
 * is simulated by calling app.onCreate() again on the same application object.
 */
package it.quariza;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.QuariZaPreferenceActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.utils.Utils;
import it.quariza.webtab.ExtraTab;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuariZaApplicationTest {
	@Rule public StandIn standIn = new StandIn();
	private final QuariZaApplication app = (QuariZaApplication) RuntimeEnvironment.getApplication();

	@Test
	public void webTabFromTheAssetsShowsItsPageAndNoFileGivesNone() throws Exception {
		TreeIssuesQuariZaActivity a = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		ActionBar bar = a.getSupportActionBar();
		// Index 2 is the tab after the two built-in ones.
		ActionBar.Tab tab = bar.getTabAt(2);
		// The tab's tag is the ExtraTab it was built from.
		String url = ((ExtraTab) tab.getTag()).getUrl();
		assertTrue(url.endsWith("/web/index.html"));
		assertEquals("Web", ((TextView) tab.getCustomView().findViewById(R.id.web_tab_title)).getText().toString());
		bar.selectTab(tab);
		// Selecting a tab commits a fragment transaction posted to the main looper, which idling
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The web fragment is registered under its URL as the fragment tag.
		Fragment web = a.getSupportFragmentManager().findFragmentByTag(url);
		assertTrue(web.isVisible());
		assertFalse(a.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG).isVisible());
		WebView view = (WebView) web.getView();
		// WebFragment loads its argument URL as soon as its view is created.
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// After the view moves to another page, selecting the same tab again must load the tab's
		// URL again.
		view.loadUrl("about:blank");
		bar.selectTab(tab);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());

		// NoTabs has no tabs.json among its assets, so only the two built-in tabs are created.
		assertEquals(2, Robolectric.buildActivity(NoTabs.class).setup().get().getSupportActionBar().getTabCount());
	}

	/** The main screen of an app that ships no tabs file. */
	public static class NoTabs extends TreeIssuesQuariZaActivity {
		/**
		 * Returns the system's assets, which do not include the app's own files.
		 */
		public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
	}

	@Test
	public void settingsOpenWithBothSwitchesAndClearContentsWipesAtRestart() throws Exception {
		ActivityController<TreeIssuesQuariZaActivity> main = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup();
		// Visibility is a static flag that the main activity's resume and pause switch.
		assertTrue(QuariZaApplication.isActivityVisible());
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(R.id.settings)).click();
		// The settings item starts the preference screen; its intent is captured to build that
		// activity.
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		// Pausing the main screen must clear the static visibility flag.
		main.pause();
		assertFalse(QuariZaApplication.isActivityVisible());
		QuariZaPreferenceActivity settings = Robolectric.buildActivity(QuariZaPreferenceActivity.class, open).setup().get();
		CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("notification_enabled");
		CheckBoxPreference clear = (CheckBoxPreference) settings.findPreference(app.getString(R.string.clear_contents_key));
		assertTrue(notifications.isChecked());
		assertFalse(clear.isChecked());

		// One library record and one issue folder holding a file, so the wipe has both a database
		// entry and disk contents to clear.
		Magazine m = new Magazine();
		m.setIssueID("N001");
		Library.getInstance(app).addMagazine(m);
		File files = PXBFilesystem.getInstance(app).getIssueDir("N001");
		assertTrue(files.mkdirs() && new File(files, "issue.json").createNewFile());
		assertEquals(1, Library.getInstance(app).getMagazines().size());
		clear.setChecked(true);
		// The switch is turned on, and onCreate then acts as the restart that reads it.
		app.onCreate();
		assertTrue(Library.getInstance(app).getMagazines().isEmpty());
		assertFalse(files.exists());
		// The request is consumed, so the next start does not wipe again.
		assertFalse(app.shouldClearContents());
	}

	@Test
	public void oneOrientationLocksItOtherwisePhonesArePortraitOutsideTheReader() throws Exception {
		// A single supported orientation locks the activity to that sensor orientation.
		StandIn.setting("supported_orientations", new Object[] {"landscape"});
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get().getRequestedOrientation());
		StandIn.setting("supported_orientations", new Object[] {"portrait"});
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) app.fixedOrientation());
		// An unrecognised value gives no lock.
		StandIn.setting("supported_orientations", new Object[] {"sideways"});
		assertNull(app.fixedOrientation());
		// Two values, or no setting at all, fall back to the phone rule: portrait on the default
		// test screen.
		StandIn.setting("supported_orientations", new Object[] {"landscape", "portrait"});
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) app.fixedOrientation());
		StandIn.setting("supported_orientations", null);
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, (int) app.fixedOrientation());
		// While the reader is marked active, phones are not locked either.
		QuariZaApplication.readerActive(null);
		assertNull(app.fixedOrientation());
		QuariZaApplication.readerNotActive();
		// With a smallest width of 600 dp the screen is no longer treated as a phone, so there is
		// no lock.
		RuntimeEnvironment.setQualifiers("sw600dp");
		assertNull(app.fixedOrientation());
	}

	@Test
	public void releaseStartSendsCrashMetadataAndAppLaunched() throws Exception {
		// The test build must not count as debug, or the release start path would be skipped.
		assertFalse(Utils.App.isInDebug());
		app.onCreate();
		assertEquals(app.getPackageName(), Crittercism.getUsername());
		assertEquals(app.getString(R.string.engine_version), Crittercism.getMetadata().getString("PXBengine"));
		// The launch page view is sent in the background; the test polls the server for it.
		StandIn.idleUntil(() -> standIn.server.getPageViews().contains("app_launched"));

		// custom entries overwrite the engine's
		Map<String, String> custom = new LinkedHashMap<>();
		// Both entries are added to the crash-report metadata. An existing key such as "PXBengine"
		// takes the later value, "9.9".
		custom.put("PXBengine", "9.9");
		custom.put("user", "alice");
		QuariZaApplication.setCrittercismMetadata(app, custom);
		JSONObject metadata = Crittercism.getMetadata();
		assertEquals("9.9", metadata.getString("PXBengine"));
		assertEquals("alice", metadata.getString("user"));
	}
}
