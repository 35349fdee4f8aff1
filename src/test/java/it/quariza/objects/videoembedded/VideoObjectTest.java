/*
 * Tests VideoObject media views on page 1 of issue N001 in the reader. Only one object plays at a
 * time, and leaving the page stops playback. The finish action and looping are checked, and hide
 * and show are tested from the main thread and from another thread. The fullscreen control hands
 * playback over to LegacyFullscreenVideoActivity at the same position. Before preparing,
 * ShadowMediaPlayer needs details registered for each data source, so the setup registers both
 * media files. It then opens the issue through ReaderTest.openN001.
 */
package it.quariza.objects.videoembedded;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import it.quariza.R;
import it.quariza.StandIn;
import it.quariza.objects.LegacyFullscreenVideoActivity;
import it.quariza.reader.ReaderTest;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.Parameters;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static it.quariza.reader.ReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoObjectTest {
	@Rule public StandIn standIn = new StandIn();
	private String media;
	private ReaderActivity reader;
	private VideoObject v1, a1;

	/** N001's page 1: video v1 (its finish hides a1) and audio a1; MediaPlayer gets the media's details. */
	@Before
	public void openN001() throws Exception {
		// Media URLs are built on the server URL that StandIn stored in the preferences.
		media = Parameters.getPXBWSURL(RuntimeEnvironment.getApplication()) + "/media/";
		// MediaInfo(5000, 0) means a 5000 ms duration with no preparation delay; the audio gets
		// 3000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "clip.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "tune.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		reader = ReaderTest.openN001(Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get()).get();
		ViewGroup page = page(reader).getContentPageView();
		// The last two children of the page's content view are the video and then the audio, in
		// the issue's order.
		v1 = (VideoObject) page.getChildAt(page.getChildCount() - 2);
		a1 = (VideoObject) page.getChildAt(page.getChildCount() - 1);
	}

	/**
	 * Clicks play, then advances 15 ms of frames on each poll until the player reports it is
	 * playing.
	 */
	private static void play(VideoObject o) throws Exception {
		o.playButton.performClick();
		StandIn.idleUntil(() -> { frames(15); return o.isMediaPlaying(); });
	}

	/**
	 * Returns the first direct child of the given type, and fails with the type's name if there is
	 * none.
	 */
	private static <T extends View> T child(ViewGroup g, Class<T> type) {
		for (int i = 0; i < g.getChildCount(); i++)
			if (type.isInstance(g.getChildAt(i)))
				return type.cast(g.getChildAt(i));
		throw new AssertionError(type.getName());
	}

	@Test
	public void playsTheDecodedSourceOneAtATimeAndStopsOnLeavingThePage() throws Exception {
		v1.playButton.performClick();
		// The progress bar shows while the player prepares and is hidden once playback starts.
		assertEquals(View.VISIBLE, child(v1, ProgressBar.class).getVisibility());
		StandIn.idleUntil(() -> { frames(15); return v1.isMediaPlaying(); });
		assertEquals(DataSource.toDataSource(media + "clip.mp4"), shadowOf(v1.getVideoPlayer()).getDataSource());
		assertNotEquals(View.VISIBLE, child(v1, ProgressBar.class).getVisibility());
		// Starting the audio must stop the video.
		play(a1);
		assertFalse(v1.playing() || v1.isMediaPlaying());
		// A 280 px drag to the left turns the pager to page 1, and leaving the page stops the
		// audio.
		swipe(pager(reader), 300, 20);
		assertEquals(1, pager(reader).getCurrentItem());
		assertFalse(a1.isMediaPlaying() || a1.playing());
	}

	@Test
	public void loopsOrFinishesRunningTheFinishActionOnItsTarget() throws Exception {
		play(v1);
		// 5100 ms passes the 5000 ms duration, so completion fires and the finish action hides a1.
		frames(5100);
		assertFalse(v1.playing() || v1.isMediaPlaying());
		assertTrue(a1.hidden());
		// With loop set to 1, the same 5100 ms of frames leaves the video still playing.
		v1.setMediaInLoop(1);
		play(v1);
		frames(5100);
		assertTrue(v1.isMediaPlaying());
	}

	@Test
	public void playAfterHidingKeepsItsStateAndChangesFromAnotherThreadApplyInOrder() throws Exception {
		play(v1);
		// A hide and show while playing, followed by play, must keep the object playing.
		v1.setHidden(true);
		v1.setHidden(false);
		play(v1);
		assertTrue(v1.playing());
		// The hide and show run off the main thread and are applied later on it, in order.
		// requestLayout and 50 ms of frames let them run, so show, the last one, wins.
		Thread t = new Thread(() -> { v1.setHidden(true); v1.setHidden(false); });
		t.start();
		t.join();
		v1.requestLayout();
		frames(50);
		assertFalse(v1.hidden());
	}

	@Test
	public void fullscreenControlResumesInTheFullscreenActivityAtTheSamePosition() throws Exception {
		play(v1);
		// 1200 ms in, so the position passed to fullscreen is not zero.
		frames(1200);
		// Tapping the video surface shows its controls in a separate window, so every window view
		// is searched for the fullscreen button by content description.
		child(v1, TextureView.class).performClick();
		ArrayList<View> found = new ArrayList<View>();
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(reader.getSystemService(WindowManager.class))).getViews())
			window.findViewsWithText(found, reader.getString(R.string.reader_fullscreen), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The position is read before the button stops inline playback.
		int position = v1.getVideoPlayer().getCurrentPosition();
		found.get(0).performClick();
		assertFalse(v1.playing());
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(position, intent.getIntExtra(LegacyFullscreenVideoActivity.CURRENTPOSITION_INTENT_KEY, -1));
		LegacyFullscreenVideoActivity fullscreen = Robolectric.buildActivity(LegacyFullscreenVideoActivity.class, intent).setup().get();
		VideoView video = child((ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0), VideoView.class);
		assertEquals(media + "clip.mp4", shadowOf(video).getVideoURIString());
		// the player is prepared, then seeks
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(shadowOf(video).getVideoURIString());
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertEquals(position, video.getCurrentPosition());
		shadowOf(player).invokeSeekCompleteListener();
		assertTrue(video.isPlaying());
	}
}
