/*
 * Tests the reader on issue N001, which is downloaded and opened from the Library tab, and
 * provides helpers that other reader tests import. The first test covers page turning, with the HD
 * layer loaded only on the focused page. It also covers how the reader's static state in
 * QuariZaApplication follows pause, resume, Back and destroy, and when the main screen brings the
 * reader back. The second test checks that pinch zoom and scrolling are clamped to the scale
 * bounds and the screen. Time is advanced with explicit frames on the main looper, because
 * animations and scrolling depend on it.
 */
package it.quariza.reader;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.quariza.QuariZaApplication;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule public StandIn standIn = new StandIn();

	/** Downloads N001 (two pages) with the app's own call, taps it in the Library tab, starts the reader asked for. */
	public static ActivityController<ReaderActivity> openN001(TreeIssuesQuariZaActivity main) throws Exception {
		Magazine n001 = new Magazine();
		n001.setIssueID("N001");
		// The remaining arguments of the app's download call are passed as null.
		Shared.getWebServices(main).downloadPackageForMagazineAsync(main, "N001", n001, null, null);
		// Tab 1 is the Library tab, whose fragment view is a ListView.
		main.getSupportActionBar().getTabAt(1).select();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG).getView();
		// Waits until the issue is both recorded and on disk, and until the list shows a row.
		StandIn.idleUntil(() -> Library.getInstance(main).isMagazineInDBAndOnFS(n001) && list.getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The intent that the tap started is used to build the reader.
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(main.getMainLooper()).idle(); // the focus is posted after the first layout
		return reader;
	}

	public static ReaderViewPager pager(ReaderActivity reader) {
		// The pager is the first child of the activity's content frame.
		return (ReaderViewPager) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static RichContentPageView page(ReaderActivity reader) {
		// The current page view's parent is the RichContentPageView that wraps it.
		return (RichContentPageView) pager(reader).getMyAdapter().getCurrentPage().getParent();
	}

	public static void frames(int ms) {
		// Moves the main looper's clock forward by this many milliseconds and runs the tasks that
		// come due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** A drag, then the frames ending the scroll. */
	public static void swipe(View v, float fromX, float toX) {
		// Ten moves, 10 ms apart, then the release at 110 ms. From 300 to 20 each move steps 28 px
		// to the left.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		// 40 frames of 16 ms, about 640 ms, each followed by computeScroll so the scroller can
		// settle on a page.
		for (int i = 0; i < 40; i++) {
			frames(16);
			v.computeScroll();
		}
	}

	/** Width of the page's image layer i, or -1 if that child is none. */
	private static int layer(RichContentPageView p, int i) {
		View v = p.getContentPageView().getChildAt(i);
		// An image layer is expected to hold a BitmapDrawable.
		return v instanceof ImageView ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void opensFromTheLibraryTurnsPagesAndGoesBack() throws Exception {
		ActivityController<TreeIssuesQuariZaActivity> main = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup();
		ActivityController<ReaderActivity> controller = openN001(main.get());
		ReaderActivity reader = controller.get();
		// The reader registers itself and its intent in static fields of QuariZaApplication.
		assertSame(reader, QuariZaApplication.getReaderReferenceInstance());
		assertTrue(QuariZaApplication.isReaderActive());
		assertEquals(reader.getIntent(), QuariZaApplication.getStoredReaderIntent());
		ReaderViewPager pager = pager(reader);
		assertEquals(2, pager.getAdapter().getCount());
		// Both pages are attached as children of the pager.
		assertEquals(2, pager.getChildCount());
		RichContentPageView first = page(reader);
		assertEquals(FocusManager.Status.HD, first.getStatus());
		// Layer 0 is the 24 px low-resolution image and layer 1 the 96 px HD image.
		assertEquals(24, layer(first, 0)); // p1_low.png
		assertEquals(96, layer(first, 1)); // p1.png

		swipe(pager, 300, 20);
		RichContentPageView second = page(reader);
		assertEquals(1, second.getIndex());
		assertEquals(FocusManager.Status.HD, second.getStatus());
		assertEquals(96, layer(second, 1));
		// The page that lost focus drops to LOW, and its HD layer is no longer an ImageView.
		assertEquals(FocusManager.Status.LOW, first.getStatus());
		assertEquals(-1, layer(first, 1));

		// the reader leaves the screen: the main screen brings it back
		controller.pause();
		assertFalse(QuariZaApplication.isReaderActive());
		// While the reader is paused but not finished, resuming the main screen starts it again
		// with REORDER_TO_FRONT.
		main.pause().resume();
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(main.get()).getNextStartedActivity().getFlags());
		controller.resume();
		assertTrue(QuariZaApplication.isReaderActive());
		// Back
		main.pause();
		// Back finishes the reader. Once it pauses, the static reference is cleared, so the main
		// screen no longer restarts it.
		reader.onBackPressed();
		controller.pause();
		assertNull(QuariZaApplication.getReaderReferenceInstance());
		main.resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		// The reader counts as inactive only after it is destroyed.
		controller.stop().destroy();
		assertFalse(QuariZaApplication.isReaderActive());
	}

	/**
	 * Feeds one scale gesture with a fixed factor straight to the attacher's listener methods,
	 * with no touch events.
	 */
	private static void pinch(RichContentPageView p, float factor) {
		ContentPageAttacher a = p.getAttacher();
		ScaleGestureDetector d = new ScaleGestureDetector(p.getContext(), a);
		shadowOf(d).setScaleFactor(factor);
		a.onScaleBegin(d);
		a.onScale(d);
		a.onScaleEnd(d);
	}

	@Test
	public void zoomStaysWithinItsBoundsAndTheScreen() throws Exception {
		ReaderActivity reader = openN001(Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get()).get();
		RichContentPageView p = page(reader);
		// With edge interception off, the swipe pans the page instead of turning it, so the pager
		// stays on item 0.
		p.setAllowParentInterceptOnEdge(false);
		swipe(pager(reader), 300, 20);
		assertEquals(0, pager(reader).getCurrentItem());

		View content = p.getContentPageView();
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
		// A factor of 10 is clamped to the maximum scale.
		pinch(p, 10);
		assertEquals(p.getMaxScale(), p.getScale(), 0);
		assertEquals(FocusManager.Status.HD, p.getStatus());
		// Scrolling far past the edge is clamped, so the content's left and top edges stay at 0.
		p.scrollTo(5000f, 5000f);
		assertEquals(0, lp.leftMargin + content.getTranslationX(), 0.5);
		assertEquals(0, lp.topMargin + content.getTranslationY(), 0.5);
		// In the other direction, the scaled right and bottom edges meet the view's own edges.
		p.scrollTo(-10000f, -10000f);
		assertEquals(p.getWidth(), lp.leftMargin + content.getTranslationX() + content.getWidth() * p.getScale(), 0.5);
		assertEquals(p.getHeight(), lp.topMargin + content.getTranslationY() + content.getHeight() * p.getScale(), 0.5);
		// The reset animates, and 1000 ms of frames brings both the stored scale and the view's
		// scale to the minimum.
		p.resetZoom();
		frames(1000);
		assertEquals(p.getMinScale(), p.getScale(), 0);
		assertEquals(p.getMinScale(), content.getScaleX(), 0);
		// A factor of 0.01 is clamped to the minimum scale.
		pinch(p, 0.01f);
		assertEquals(p.getMinScale(), p.getScale(), 0);
	}
}
