package it.quariza.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import it.quariza.objects.ObjectTouchEventsManager;
import it.quariza.reader.adapter.ReaderPagerAdapter;

/**
 * The reader's pager. Taps that no object took (objects record their touches' ids) are reported to
 * ObjectTouchEventsManager as READER taps.
 */
public class ReaderViewPager extends ViewPager {

    private final GestureDetector mTapDetector;

    public ReaderViewPager(Context context) {
        super(context);
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ObjectTouchEventsManager manager = ObjectTouchEventsManager.getInstance();
                if (!manager.touchIdAlreadyPresent(e.getDownTime())) {
                    manager.setLastTapReceiverType(ObjectTouchEventsManager.TapEventReceiverType.READER, e);
                }
                return false;
            }
        });
    }

    public ReaderPagerAdapter getMyAdapter() {
        return (ReaderPagerAdapter) getAdapter();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        mTapDetector.onTouchEvent(ev);
        return handled;
    }

    /**
     * A multi-touch zoom that ends while the pager takes over can hand ViewPager a stale pointer index.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
