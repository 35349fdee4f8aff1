/*
 * Tests the promo code dialog and Restore purchases from the options menu, against the server of
 * the StandIn rule. openPromoDialog opens the code dialog; enterPromoCode submits a code and
 * returns the message of the alert that answers it. tap walks the grid by folder or issue id and
 * returns the latest toast, which tells whether an issue was locked or its download started. The
 * restore test counts issuePurchased callbacks through a NewsstandCallback held in a field.
 */
package it.quariza.treenewsstand;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import it.quariza.IssuesDownloadNotifier;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.newsstand.Newsstand;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeAndRestoreTest {
	@Rule public StandIn standIn = new StandIn();

	private TreeIssuesQuariZaActivity activity;
	private Newsstand.NewsstandCallback observer;

	private void startApp() throws Exception {
		activity = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		StandIn.idleUntil(new Callable<Boolean>() {
			// Waits for the catalogue to fill the online magazines, so issues can be tapped and
			// unlocked.
			public Boolean call() { return !Shared.getNewsstand(activity).getOnlineMagazines().isEmpty(); }
		});
	}

	/** Opens the promo dialog from the menu: returns its code field. */
	private EditText openPromoDialog() throws Exception {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_promocode));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title check confirms that the latest dialog is the promo dialog and not an earlier
		// alert.
		assertEquals(activity.getString(R.string.use_your_promocode), shadowOf(dialog).getTitle().toString());
		return (EditText) dialog.findViewById(R.id.promocode_edit);
	}

	/** Enters the code in the promo dialog and waits for the alert it brings; returns its message. */
	private String enterPromoCode(String code) throws Exception {
		// The entry dialog is captured before the click; the wait ends once a different dialog has
		// become the latest.
		final AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) entry.findViewById(R.id.promocode_edit)).setText(code);
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != entry; }
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the newsstand's items (folder or issue IDs; ".." closes the open folder); returns the last toast. */
	private String tap(String... ids) throws Exception {
		TreeNewsstandFragment fragment = (TreeNewsstandFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG);
		GridView grid = (GridView) fragment.getView();
		for (String id : ids) {
			if (id.equals("..")) {
				// ".." calls onFolderClose on the fragment directly instead of sending a back key.
				fragment.onFolderClose();
				continue;
			}
			int pos = 0;
			// Searches the grid's current items from position 0 for the id.
			while (!id.equals(idOf(grid.getAdapter().getItem(pos))))
				pos++;
			grid.performItemClick(null, pos, pos);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static String idOf(Object item) {
		return item instanceof FileDesc ? ((FileDesc) item).getId() : ((Magazine) item).getIssueID();
	}

	private void awaitToast(final String text) throws Exception {
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
		});
	}

	@Test
	public void promoCodeFromTheMenuKeepsTheLastCodeAndRejectsUnknownOnes() throws Exception {
		startApp();
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.newsstand_promocode).isVisible());
		assertTrue(menu.findItem(R.id.newsstand_restore).isVisible());

		assertEquals("", openPromoDialog().getText().toString());
		// Dialogs shown so far; the check further down proves the empty submission opened no
		// answer alert.
		int shown = ShadowDialog.getShownDialogs().size();
		// an empty code sends nothing: only the unknown code's answer follows
		final AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return !entry.isShowing(); }
		});
		openPromoDialog();
		assertEquals(activity.getString(R.string.alert_message_invalid_promocode), enterPromoCode(" NOPE "));
		// Two more: the second entry dialog and the alert for the unknown code.
		assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
		// The code is kept trimmed and shown again the next time the dialog opens.
		assertEquals("NOPE", openPromoDialog().getText().toString());
		// An unknown code unlocks nothing: N002 stays locked.
		assertEquals(activity.getString(R.string.newsstand_issue_locked), tap("news", "N002"));
	}

	@Test
	public void promoAnswersValidAllOrErrorAndAValidCodeUnlocksItsIssues() throws Exception {
		// GIFT unlocks N002 and S002; EVERY, with no ids and true as its last argument, unlocks
		// everything.
		standIn.server.addPromoCode("GIFT", Arrays.asList("N002", "S002"), false);
		standIn.server.addPromoCode("EVERY", Collections.<String>emptyList(), true);
		startApp();

		openPromoDialog();
		// The answer lists the unlocked titles one per line, or "All magazines" for a code that
		// unlocks everything.
		assertEquals("Unlocked:\nNews 2\nSport 2\n", enterPromoCode("GIFT"));
		assertEquals(activity.getString(R.string.alert_title_valid_promocode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Once unlocked, N002 starts downloading at the tap, and the done toast follows.
		assertEquals(activity.getString(R.string.newsstand_download_started, "News 2"), tap("news", "N002"));
		awaitToast(activity.getString(R.string.newsstand_download_done, "News 2"));

		// a new code first drops the last valid one
		openPromoDialog();
		assertEquals(activity.getString(R.string.alert_message_invalid_promocode), enterPromoCode("NOPE"));
		// ".." leaves the News folder to reach Sport; S002 is locked again because the unknown
		// code replaced GIFT.
		assertEquals(activity.getString(R.string.newsstand_issue_locked), tap("..", "sport", "S002"));

		openPromoDialog();
		assertEquals("Unlocked:\nAll magazines\n", enterPromoCode("EVERY"));

		standIn.server.stop();
		openPromoDialog();
		// With the server stopped, the error message differs from the one for an unknown code, and
		// S002 stays locked.
		assertEquals(activity.getString(R.string.alert_message_error_promocode), enterPromoCode("GIFT"));
		assertEquals(activity.getString(R.string.newsstand_issue_locked), tap("S002"));
	}

	@Test
	public void restorePurchasesMarksOnlyWhatTheStoreSaysWasBought() throws Exception {
		startApp();
		final List<String> purchased = new ArrayList<String>();
		// a field: the newsstand holds its observers weakly
		observer = new Newsstand.NewsstandCallback() {
			public void newsstandUpdated(Newsstand n, List<Magazine> mags, boolean error) { }
			public void issuePurchased(Newsstand n, Magazine mag) { purchased.add(mag.getIssueID()); }
		};
		Shared.getNewsstand(activity).addObserver(observer);

		// Nothing has been bought yet, so Restore reports no purchase and N002 stays locked.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_restore));
		assertEquals(Collections.emptyList(), purchased);
		assertEquals(activity.getString(R.string.newsstand_issue_locked), tap("news", "N002"));

		final Store store = Shared.getNewsstand(activity).getStore();
		// The purchase is recorded in the store in the background; the wait ends once the store
		// lists it.
		store.recordPurchase("N002");
		StandIn.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return !store.getPurchasedIssueIds().isEmpty(); }
		});
		// not while a download runs
		IssuesDownloadNotifier.getInstance(activity).setStatus(true, "X");
		// The finally block clears the download status, so the later Restore runs even if a check
		// here fails.
		try {
			assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_restore));
			assertEquals(Collections.emptyList(), purchased);
		} finally {
			IssuesDownloadNotifier.getInstance(activity).setStatus(false, "X");
		}
		assertTrue(shadowOf(activity).clickMenuItem(R.id.newsstand_restore));
		// Restore now reports only N002, which then downloads at a tap.
		assertEquals(Collections.singletonList("N002"), purchased);
		assertEquals(activity.getString(R.string.newsstand_download_started, "News 2"), tap("N002"));
		awaitToast(activity.getString(R.string.newsstand_download_done, "News 2"));
		// S002 was never bought and stays locked.
		assertEquals(activity.getString(R.string.newsstand_issue_locked), tap("..", "sport", "S002"));
	}
}
