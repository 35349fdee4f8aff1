package it.quariza.reader.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A page surface: its direct children are the page's image layers and objects, placed by margins.
 */
public class PageView extends FrameLayout {

    public PageView(Context context) {
        super(context);
    }
}
