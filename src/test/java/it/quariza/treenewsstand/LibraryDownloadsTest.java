/*
 * Exercises downloads and the library tab against the catalogue served by the StandIn rule. The
 * tests cover tapping a free issue against a locked one, the Download all and Update all dialogs,
 * the settings that hide those entries, delete mode in the library list, and the observable that
 * reports delete mode. Each test builds the activity with start, then moves through the grid with
 * tap and through the menu with menu. Results are checked in the Library database with inDB and on
 * disk with PXBFilesystem. waitFor drives the main looper with a moving clock, because downloads
 * end through posted work.
 */
package it.quariza.treenewsstand;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadsTest {
	@Rule public StandIn standIn = new StandIn();
	/**
	 * The window flag the activity sets while the Download all dialog runs and clears when it
	 * ends.
	 */
	private static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	/**
	 * Set by start; every helper reads it, so start must run first in each test.
	 */
	private TreeIssuesQuariZaActivity a;

	@Test
	public void tapDownloadsAFreeIssueIntoTheLibraryButNotALockedOne() throws Exception {
		start();
		tap("news");
		tap("N002");
		// N002 is not free: tapping it only shows the locked toast and starts no download.
		assertEquals(a.getString(R.string.newsstand_issue_locked), ShadowToast.getTextOfLatestToast());
		tap("N001");
		// Downloads run in the background, so the test waits for the database row before checking
		// the disk.
		waitFor(() -> inDB("N001"));
		assertTrue(PXBFilesystem.getInstance(a).isIssueOnFS("N001"));
		assertFalse(inDB("N002") || PXBFilesystem.getInstance(a).getIssueDir("N002").exists());
		// Tab 1 is Library; selecting it shows the fragment that library() reads.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		ListView list = library();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("News 1", ((TextView) row(list).findViewById(R.id.library_row_title)).getText());
		list.performItemClick(null, 0, 0);
		// A click on the library row must start ReaderActivity with the issue's id as an extra.
		assertEquals("N001", shadowOf(a).getNextStartedActivity().getStringExtra(ReaderActivity.EXTRA_ISSUE_ID));
	}

	@Test
	public void downloadAllFetchesTheVisibleFreeOrPurchasedIssuesOneByOneAndCancelStops() throws Exception {
		start();
		// Records a purchase of S002 and waits for the store to hold it; Restore then marks it
		// purchased before Download all counts the issues.
		Shared.getNewsstand(a).getStore().recordPurchase("S002");
		waitFor(() -> Shared.getNewsstand(a).getStore().getPurchasedIssueIds().contains("S002"));
		menu(R.id.newsstand_restore);
		menu(R.id.newsstand_download_all);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Three issues: N001 and S001, which need no purchase, and the purchased S002. The locked
		// N002 is not counted, and neither is M001, which sits in the folder shown only after
		// login.
		assertEquals("3", ((TextView) dialog.findViewById(R.id.download_all_counter)).getText());
		// The screen is kept on while the dialog runs; the check after the dialog closes shows the
		// flag is cleared again.
		assertTrue((a.getWindow().getAttributes().flags & KEEP_ON) != 0);
		waitFor(() -> !dialog.isShowing());
		assertEquals(0, a.getWindow().getAttributes().flags & KEEP_ON);
		assertTrue(inDB("N001") && inDB("S001") && inDB("S002"));
		assertFalse(inDB("N002") || inDB("M001"));
		menu(R.id.newsstand_download_all);
		// With every offered issue already downloaded, the entry shows a toast and no dialog.
		assertEquals(a.getString(R.string.toast_message_no_download), ShadowToast.getTextOfLatestToast());
		// in the database but no longer on disk: offered again; Cancel stops before it starts
		PXBFilesystem.getInstance(a).deleteIssue("S001");
		menu(R.id.newsstand_download_all);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1", ((TextView) again.findViewById(R.id.download_all_counter)).getText());
		again.findViewById(R.id.download_all_button_cancel).performClick();
		// About a second of looper time and real time, so a download that had begun anyway would
		// have time to reach the disk before the check.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertFalse(again.isShowing());
		assertFalse(PXBFilesystem.getInstance(a).isIssueOnFS("S001"));
	}

	@Test
	public void downloadAllAndUpdateAllEntriesFollowTheirSettings() throws Exception {
		start();
		RoboMenu m = optionsMenu();
		assertTrue(m.findItem(R.id.newsstand_download_all).isVisible() && m.findItem(R.id.newsstand_update_all).isVisible());
		// Settings are read when the menu is prepared, so preparing the same menu again hides both
		// entries.
		StandIn.setting("download_all_contents", false);
		StandIn.setting("upgrade_all_contents", false);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		assertFalse(m.findItem(R.id.newsstand_download_all).isVisible() || m.findItem(R.id.newsstand_update_all).isVisible());
	}

	@Test
	public void updateAllOffersAnIssueWithANewerPubDateAndDownloadsItAgain() throws Exception {
		start();
		tap("news");
		tap("N001");
		waitFor(() -> inDB("N001"));
		// The insert date of the only library magazine, kept as the baseline for the re-download.
		Date first = Library.getInstance(a).getMagazines().get(0).getInsertDate();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		menu(R.id.newsstand_update_all);
		// With nothing newer on the server, Update all opens no new dialog, so the latest dialog
		// is still the same object.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		standIn.server.setPubDate("N001", "2099-01-01");
		menu(R.id.newsstand_update);
		// Update fetches the catalogue again; the wait ends once the model holds an issue dated
		// after the stored insert date.
		waitFor(() -> Shared.getTreeModel(a).getData().stream().anyMatch(m -> m.getPubDate().after(first)));
		menu(R.id.newsstand_update_all);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		// Only N001 has a newer date, so the counter is 1.
		assertEquals("1", ((TextView) dialog.findViewById(R.id.update_all_counter)).getText());
		waitFor(() -> !dialog.isShowing());
		// Downloading again renews the library record's insert date.
		assertTrue(Library.getInstance(a).getMagazines().get(0).getInsertDate().after(first));
	}

	@Test
	public void editFromTheLibraryTabThenDeleteRemovesTheIssueFromListDatabaseAndDisk() throws Exception {
		start();
		tap("news");
		tap("N001");
		waitFor(() -> inDB("N001"));
		// Back closes the News folder so that the Sport folder can be tapped from the root.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap("sport");
		tap("S001");
		waitFor(() -> inDB("S001"));
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		ListView list = library();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Delete buttons stay hidden until edit mode is on; row() builds a new view, so each check
		// sees the current state.
		assertEquals(View.GONE, row(list).findViewById(R.id.library_row_delete).getVisibility());
		RoboMenu m = optionsMenu();
		assertTrue(m.findItem(R.id.newsstand_edit).isVisible());
		// The edit entry toggles: this selection shows the delete buttons and the one further down
		// hides them again.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.newsstand_edit));
		View delete = row(list).findViewById(R.id.library_row_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The delete removes S001 from the list, the database and the disk, and leaves N001
		// untouched.
		assertFalse(inDB("S001") || PXBFilesystem.getInstance(a).getIssueDir("S001").exists());
		assertTrue(inDB("N001") && PXBFilesystem.getInstance(a).isIssueOnFS("N001"));
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.newsstand_edit));
		assertEquals(View.GONE, row(list).findViewById(R.id.library_row_delete).getVisibility());
	}

	@Test
	public void deleteModeReachesItsObserversAndClosingAFolderLeavesIt() throws Exception {
		start();
		final StringBuilder seen = new StringBuilder();
		// The observer records the state read when it is notified, not any argument passed to it.
		Observer observer = (Observable o, Object arg) -> seen.append(TreeIssuesQuariZaActivity.getState(a).isDeleteAllowed() ? "on " : "off ");
		TreeIssuesQuariZaActivity.getState(a).getDeleteAllowedObservable().addObserver(observer);
		menu(R.id.newsstand_edit);
		menu(R.id.newsstand_edit);
		tap("news");
		menu(R.id.newsstand_edit);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap("news");
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The sequence is edit on, edit off, open a folder, edit on, then back closes the folder
		// and ends delete mode. Reopening and going back again adds nothing, because delete mode
		// is already off.
		assertEquals("on off on off ", seen.toString());
	}

	private void start() throws Exception {
		a = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		waitFor(() -> !Shared.getTreeModel(a).getData().isEmpty());
	}

	private RoboMenu optionsMenu() {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private void menu(int id) {
		// After the shadow click, the main looper is idled so that work the item posts runs before
		// the test checks.
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(String id) {
		GridView grid = (GridView) a.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG).getView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// Grid items are Magazine issues or FileDesc folders, matched by issue id or folder
			// id.
			if (id.equals(item instanceof Magazine ? ((Magazine) item).getIssueID() : ((FileDesc) item).getId())) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		fail(id + " not shown");
	}

	private ListView library() {
		return (ListView) a.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG).getView();
	}

	private static View row(ListView list) {
		// Passing null as the convertView builds a new view for position 0, reflecting the
		// adapter's current state.
		return list.getAdapter().getView(0, null, list);
	}

	private boolean inDB(String id) {
		// Only the issue id is set on the probe magazine passed to isMagazineInDB.
		Magazine m = new Magazine();
		m.setIssueID(id);
		return Library.getInstance(a).isMagazineInDB(m);
	}

	/** Runs the main looper, its clock moving on, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds, each moving the looper clock 50 ms and sleeping 20 ms of real time so
		// background threads progress. That is about 10 s of looper time and 4 s of real time.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// A final call, so that a condition still false after all rounds fails the test.
		assertTrue(condition.call());
	}
}
