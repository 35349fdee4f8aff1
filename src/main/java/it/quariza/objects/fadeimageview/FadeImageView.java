package it.quariza.objects.fadeimageview;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view that fades its image in when shown.
 */
public class FadeImageView extends ImageView {

	/** Original: the image at its own size, centred; Keep_Aspect_Ratio: fitted, keeping its proportions. */
	public enum FadeImageViewContentMode {
		FadeImageViewContentModeOriginal,
		FadeImageViewContentModeKeep_Aspect_Ratio
	}

	public FadeImageView(Context context) {
		super(context);
		setContentMode(FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio);
	}

	public void setContentMode(FadeImageViewContentMode contentMode) {
		setScaleType(contentMode == FadeImageViewContentMode.FadeImageViewContentModeOriginal ? ScaleType.CENTER : ScaleType.FIT_CENTER);
	}

	/**
	 * @param show true fades the image in, false hides it at once
	 */
	public void fade(boolean show) {
		if (show && getVisibility() != VISIBLE) {
			setAlpha(0f);
			setVisibility(VISIBLE);
			animate().alpha(1f);
		} else if (!show) {
			animate().cancel();
			setVisibility(INVISIBLE);
		}
	}
}
