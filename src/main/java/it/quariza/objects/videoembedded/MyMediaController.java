/*
 * A standard media controller with one more button, at its top end corner: tapping it hides the
 * controls and then asks the listener, if one is set, for full screen.
 */
package it.quariza.objects.videoembedded;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import it.quariza.R;

/**
 * A media controller with a full-screen control.
 */
public class MyMediaController extends MediaController {

    public interface OnMediaControllerInteractionListener {
        void onRequestFullScreen();
    }

    /**
     * May be null; the button then only hides the controls.
     */
    private OnMediaControllerInteractionListener mListener;

    public MyMediaController(Context context) {
        super(context);
    }

    public void setListener(OnMediaControllerInteractionListener listener) {
        mListener = listener;
    }

    /**
     * The controller's views are rebuilt here, so the full-screen control is added again each time.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        ImageButton fullScreen = new ImageButton(getContext());
        fullScreen.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreen.setBackgroundColor(Color.TRANSPARENT);
        // The description gives the icon-only button a label for accessibility services.
        fullScreen.setContentDescription(getContext().getString(R.string.reader_fullscreen));
        fullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (mListener != null) {
                    mListener.onRequestFullScreen();
                }
            }
        });
        // TOP | END puts the button at the top right in left-to-right layouts and the top left in
        // right-to-left ones, over the controller's own views.
        addView(fullScreen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
