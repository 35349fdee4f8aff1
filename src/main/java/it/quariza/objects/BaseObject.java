package it.quariza.objects;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.pages.ObjectElement;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the page objects: a frame holding the events button (the object's tap target, clickable
 * once the object has actions) and the default images, with the playing, hidden and scale state.
 * The default images are paths as ReaderActivity.openIssueFile reads them.
 */
public class BaseObject extends FrameLayout implements View.OnClickListener, ObjectEvents {

	private static final String TAG = "BaseObject";
	protected View eventsButton;
	protected boolean initialPlayingState;
	protected boolean initialHiddenState;
	private boolean playing;
	private boolean hidden;
	private double scale = 1;
	private final List<String> defaultImages;
	private final List<FadeImageView> imageViews = new ArrayList<FadeImageView>();
	private ObjectElement objectElement;

	public BaseObject(List<String> defaultImages, Context context, boolean playing, boolean hidden) {
		super(context);
		this.defaultImages = defaultImages != null ? defaultImages : new ArrayList<String>();
		initialPlayingState = playing;
		initialHiddenState = hidden;
		this.hidden = hidden;
		setVisibility(hidden ? INVISIBLE : VISIBLE);
		eventsButton = new View(context);
		eventsButton.setOnClickListener(this);
		eventsButton.setClickable(false);
		addView(eventsButton);
		for (String path : this.defaultImages) {
			FadeImageView image = new FadeImageView(context);
			try (InputStream in = ReaderActivity.openIssueFile(context, path)) {
				image.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				DLog.e(TAG, "default image " + path + ": " + e.getMessage());
			}
			imageViews.add(image);
			addView(image);
		}
	}

	/**
	 * A touch on the object is recorded so the reader does not take it as its own tap; objects
	 * that intercept the reader's touches also keep the pager from taking the gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ObjectTouchEventsManager.getInstance().addPointerId(ev.getDownTime());
			if (interceptReaderTouchEvent() && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		ObjectTouchEventsManager.getInstance().setLastTapReceiverType(ObjectTouchEventsManager.TapEventReceiverType.OBJECTEVENTSBUTTON, null);
	}

	/** Nothing by default: subclasses react to their page's focus or to actions. */
	@Override
	public void onAppear(VisibilityChangeType type) {
	}

	@Override
	public void onDisappear(VisibilityChangeType type) {
	}

	public boolean interceptReaderTouchEvent() {
		return false;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean playing() {
		return playing;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		setVisibility(hidden ? INVISIBLE : VISIBLE);
	}

	public boolean hidden() {
		return hidden;
	}

	public boolean initialHiddenState() {
		return initialHiddenState;
	}

	public void setContentMode(FadeImageView.FadeImageViewContentMode contentMode) {
		for (FadeImageView image : imageViews) {
			image.setContentMode(contentMode);
		}
	}

	/**
	 * @param scale the zoom of the page the object is on
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	public double scale() {
		return scale;
	}

	/** Nothing by default: a hook for the hosting activity's pause. */
	public void onActivityPause() {
	}

	protected void hideDefaultImages() {
		for (FadeImageView image : imageViews) {
			image.fade(false);
		}
	}

	protected void showDefaultImages() {
		for (FadeImageView image : imageViews) {
			image.fade(true);
		}
	}

	public List<String> defaultImages() {
		return defaultImages;
	}

	public ObjectElement getObjectElement() {
		return objectElement;
	}

	public void setObjectElement(ObjectElement objectElement) {
		this.objectElement = objectElement;
	}
}
