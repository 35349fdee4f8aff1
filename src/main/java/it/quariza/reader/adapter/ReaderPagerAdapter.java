package it.quariza.reader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.reader.FocusManager;
import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.RichContentPageView;

/**
 * One RichContentPageView per page of the issue, added straight to the pager. The page shown gets
 * the focus, the one left loses it and returns to its minimum zoom.
 */
public class ReaderPagerAdapter extends PagerAdapter {

    private static final String TAG = "ReaderPagerAdapter";
    private final Context mContext;
    private final int mCount;
    private RichContentPageView mCurrent;

    public ReaderPagerAdapter(Context context, int count) {
        mContext = context;
        mCount = count;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The low layer and the objects are loaded at once, so neighbours are ready when swiped to.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RichContentPageView page = new RichContentPageView(mContext, position);
        container.addView(page);
        page.ready = true;
        page.prepareFocus();
        page.setStatus(FocusManager.Status.LOW);
        page.startObjs();
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RichContentPageView page = (RichContentPageView) object;
        if (page == mCurrent) {
            mCurrent = null;
        }
        container.removeView(page);
        page.destroy();
    }

    /**
     * The focus is given after the pass that lays the page out: its objects need their layout.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != mCurrent) {
            RichContentPageView previous = mCurrent;
            final RichContentPageView page = (RichContentPageView) object;
            mCurrent = page;
            if (previous != null) {
                previous.loseFocus(false, false);
                previous.resetZoom();
            }
            page.post(new Runnable() {
                @Override
                public void run() {
                    if (page == mCurrent) {
                        page.focusOn(TAG);
                    }
                }
            });
        }
    }

    public ContentPageView getCurrentPage() {
        return mCurrent != null ? mCurrent.getContentPageView() : null;
    }
}
