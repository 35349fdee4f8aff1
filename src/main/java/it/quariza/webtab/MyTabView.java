package it.quariza.webtab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.quariza.R;

/**
 * The custom view of a web tab (layout web_tab): icon and title.
 */
public class MyTabView extends LinearLayout
{
    public MyTabView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTitle(String title)
    {
        ((TextView) findViewById(R.id.web_tab_title)).setText(title);
    }

    /**
     * @param drawableResId the icon, or 0 for none
     */
    public void setIcon(int drawableResId)
    {
        if (drawableResId != 0)
            ((ImageView) findViewById(R.id.web_tab_icon)).setImageResource(drawableResId);
    }

    /**
     * @param size the title's text size in sp, 0 keeps the default
     */
    public void setSize(int size)
    {
        if (size > 0)
            ((TextView) findViewById(R.id.web_tab_title)).setTextSize(size);
    }
}
