/*
 * Checks under Robolectric that the application's first start has already run and that the main
 * activity opens on its newsstand tab. It reads the "firstStart_Pref" flag, makes an issue
 * directory, runs onCreate a second time and checks the directory is still there. It then builds
 * TreeIssuesQuariZaActivity and checks that the action bar has Newsstand and Library tabs, with
 * the first one selected. The newsstand fragment must be visible and the library fragment hidden.
 */
package it.quariza.treenewsstand;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import it.quariza.persistence.PXBFilesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsFromTheManifestWithNewsstandAndLibraryTabs() throws Exception {
		TreeQuarizaApplication app = (TreeQuarizaApplication) RuntimeEnvironment.getApplication();
		// Robolectric creates the application before the test, so the flag must already be written
		// as false; the default true would mean the first-start code never stored it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstStart_Pref", true));
		// the first-start wipe runs once: a second start keeps the stored issues
		File issue = PXBFilesystem.getInstance(app).getIssueDir("KEEP");
		assertTrue(issue.mkdirs());
		// Repeats the start on the same application object; a wipe here would remove the directory
		// made just above.
		app.onCreate();
		assertTrue(issue.exists());

		TreeIssuesQuariZaActivity activity = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Newsstand", bar.getTabAt(0).getText());
		assertEquals("Library", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		// Both fragments are looked up by the tags the activity exports, so the test follows any
		// change to those constants.
		Fragment newsstand = activity.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG);
		assertTrue(newsstand instanceof TreeNewsstandFragment);
		assertTrue(newsstand.isVisible());
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG).isVisible());
	}
}
