/*
 * Tests issue storage at application start. With the first-start preference set, the issue storage
 * and the hidden ".issues" folder beside its root are both wiped. A later start moves the issues
 * in that old folder into the storage. An issue already present there is kept, and the old
 * folder's files for it are dropped. Each start is a direct call to app.onCreate().
 */
package it.quariza.persistence;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import it.quariza.StandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PXBFilesystemTest {
	@Rule public StandIn standIn = new StandIn();

	@Test
	public void firstStartWipesTheStorageAndALaterStartMigratesTheOldHiddenFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PXBFilesystem fs = PXBFilesystem.getInstance(app);
		File old = new File(fs.getRoot().getParentFile(), ".issues");
		File stale = file(fs.getIssueDir("STALE"), "issue.json");
		file(old, "STALE/issue.json");
		// The first-start flag is what makes onCreate wipe instead of migrate.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstStart_Pref", true).commit();
		app.onCreate();
		assertFalse(stale.exists() || old.exists());

		// OLD exists only in the old folder; BOTH exists in both, and only the new copy must
		// survive.
		file(old, "OLD/issue.json");
		file(old, "BOTH/old.png");
		File kept = file(fs.getIssueDir("BOTH"), "issue.json");
		app.onCreate();
		assertTrue(fs.isIssueOnFS("OLD") && kept.exists());
		// The old folder is removed, and BOTH gets nothing from it, not even a file it lacked.
		assertFalse(old.exists() || new File(fs.getIssueDir("BOTH"), "old.png").exists());
	}

	/**
	 * Creates the file and any missing parent folders, and fails if the file already exists.
	 */
	private static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		return f;
	}
}
