/*
 * Plays a page object's video in a separate full-screen activity rather than on the page. Turning
 * it to playing with a source hands the object to LegacyFullscreenVideoActivity and starts it with
 * the source and the click-to-skip flag; the end of playback turns the object back off.
 */
package it.quariza.objects;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * A page object whose video plays in LegacyFullscreenVideoActivity, which resolves the source and
 * tells this object once when playback ends.
 */
public class FullscreenVideoObject extends MediaObject {

	private final boolean clickToSkip;

	public FullscreenVideoObject(List<String> placeholders, String src, String basePath, Map<String, BaseObject> targets,
			Context context, boolean playing, boolean hidden, boolean clickToSkip) {
		super(placeholders, src, basePath, targets, context, playing, hidden);
		this.clickToSkip = clickToSkip;
	}

	@Override
	public void onClick(View v) {
		// Set before the superclass sees the tap, so a tap starts the full-screen player whenever
		// there is a source.
		setPlaying(true);
		super.onClick(v);
	}

	@Override
	public void setPlaying(boolean playing) {
		super.setPlaying(playing);
		if (playing && src != null) {
			LegacyFullscreenVideoActivity.setFullscreenVideoObject(this);
			Intent intent = new Intent(getContext(), LegacyFullscreenVideoActivity.class);
			intent.putExtra(LegacyFullscreenVideoActivity.RESOURCEURI_INTENT_KEY, src);
			intent.putExtra(LegacyFullscreenVideoActivity.CLICKTOSKIP_INTENT_KEY, clickToSkip);
			getContext().startActivity(intent);
		}
	}

	@Override
	public void onPlaybackFinished() {
		super.setPlaying(false);
		super.onPlaybackFinished();
	}
}
