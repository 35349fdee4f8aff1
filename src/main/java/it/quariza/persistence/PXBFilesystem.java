/*
 * Keeps each downloaded issue in its own folder under "issues" in the external files folder, or
 * the internal one when there is none. Packages are unpacked into a ".part" folder and moved into
 * place only once they hold issue.json, which is also what marks an issue as present.
 */
package it.quariza.persistence;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Storage of the downloaded issues: one folder per issue under the visible external "issues" folder.
 */
public class PXBFilesystem {

	private static final String ROOT = "issues";
	private static final String OLD_ROOT = ".issues";
	private static final String ISSUE_JSON = "issue.json";
	private static PXBFilesystem instance;
	private final Context context;

	public static synchronized PXBFilesystem getInstance(Context ctx) {
		// A new Application (as in each test) gets a new instance.
		Context app = ctx.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new PXBFilesystem(app);
		return instance;
	}

	private PXBFilesystem(Context context) {
		this.context = context;
	}

	private File getBase() {
		// getExternalFilesDir returns null when external storage is not available; the internal
		// files folder is used then.
		File ext = context.getExternalFilesDir(null);
		return ext != null ? ext : context.getFilesDir();
	}

	public File getRoot() {
		return new File(getBase(), ROOT);
	}

	public File getIssueDir(String issueId) {
		return new File(getRoot(), issueId);
	}

	public boolean isIssueOnFS(String issueId) {
		// A folder without issue.json, such as a partly written one, does not count.
		return new File(getIssueDir(issueId), ISSUE_JSON).isFile();
	}

	/**
	 * Unpacks the issue package into a temporary folder, then puts it in place of any older copy.
	 */
	public void unpackIssue(String issueId, InputStream zip) throws IOException {
		File dir = getIssueDir(issueId);
		File tmp = new File(getRoot(), issueId + ".part");
		// Rejects ids that leave the root: "../x" resolves beside "issues" and throws before
		// anything is deleted.
		checkInside(getRoot(), dir);
		delete(tmp);
		tmp.mkdirs();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zip));
		try {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				File f = new File(tmp, entry.getName());
				// Entry names such as "../a" are rejected, so no entry is written outside the
				// temporary folder.
				checkInside(tmp, f);
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					// The zip stream ends at the end of the current entry, so copy writes just
					// this file.
					IOUtils.copy(zis, out);
				} finally {
					out.close();
				}
			}
			if (!new File(tmp, ISSUE_JSON).isFile())
				throw new IOException("No " + ISSUE_JSON + " in the package of " + issueId);
			delete(dir);
			if (!tmp.renameTo(dir))
				throw new IOException("Cannot move " + tmp + " to " + dir);
		} finally {
			zis.close();
			// After a successful rename tmp no longer exists; after a failure this removes the
			// partial files.
			delete(tmp);
		}
	}

	private static void checkInside(File dir, File f) throws IOException {
		// The separator keeps a sibling from passing: "/r/ab" is not inside "/r/a" because it does
		// not start with "/r/a/"; the folder itself fails too.
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			throw new IOException("Path outside " + dir + ": " + f);
	}

	public void deleteIssue(String issueId) {
		delete(getIssueDir(issueId));
	}

	public void clearAllPXBFilesystem() {
		delete(getRoot());
		delete(new File(getBase(), OLD_ROOT));
	}

	public boolean applicationNeedMigrationFromExternalFolderNotVisibleToExternalFolderVisible() {
		return new File(getBase(), OLD_ROOT).isDirectory();
	}

	/**
	 * Moves the issues of the old hidden folder into the visible one (a copy already there wins), then drops the old folder.
	 */
	public void migrateFromExternalFolderNotVisibleToExternalFolderVisible() {
		File old = new File(getBase(), OLD_ROOT);
		File root = getRoot();
		root.mkdirs();
		File[] children = old.listFiles();
		if (children != null)
			for (File f : children) {
				File to = new File(root, f.getName());
				// An issue already in the visible folder wins; the old copy goes when the old
				// folder is deleted.
				if (!to.exists())
					f.renameTo(to);
			}
		delete(old);
	}

	/**
	 * Ids of the issues bundled in the assets, as folders under "issues/".
	 */
	public List<String> getBundledIssueIds() {
		List<String> ids = new ArrayList<String>();
		try {
			String[] names = context.getAssets().list(ROOT);
			if (names != null)
				for (String name : names) {
					String[] content = context.getAssets().list(ROOT + "/" + name);
					// Listing a file gives an empty array, so only non-empty folders count as
					// issues.
					if (content != null && content.length > 0)
						ids.add(name);
				}
		} catch (IOException e) {
		}
		return ids;
	}

	public int numberOfBundledMagazinesInAssets() {
		return getBundledIssueIds().size();
	}

	private static void delete(File f) {
		// listFiles returns null for a file or a missing path, which ends the recursion; delete
		// failures are ignored.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
