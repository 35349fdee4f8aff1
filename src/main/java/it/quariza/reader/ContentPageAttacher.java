/*
 * Turns touches on a rich page view into a scale and translation of its measured page view: one
 * finger drags, two fingers pinch around their focus. Every change is clamped by
 * preserveScreenBounds to the scale range and to bound. setParentSize and measureView must run
 * before any gesture, since the bounds use both.
 */
package it.quariza.reader;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.RichContentPageView;

/**
 * Zoom (pinch) and drag of a page. Scale 1 shows the whole page; the page never leaves the screen
 * bounds, and at an edge the pager may take the drag to turn the page.
 */
public class ContentPageAttacher implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "ContentPageAttacher";
    private final RichContentPageView mRichView;
    private final ScaleGestureDetector mScaleDetector;
    private View mView;
    private Point mParentSize;
    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    private float mScale = 1f;
    /**
     * Translations are added to the page's layout margins; mLastX and mLastY hold the previous
     * touch point.
     */
    private float mTransX, mTransY, mLastX, mLastY;
    private boolean mAllowParentInterceptOnEdge = true;

    public ContentPageAttacher(RichContentPageView view) {
        mRichView = view;
        mScaleDetector = new ScaleGestureDetector(view.getContext(), this);
        view.setOnTouchListener(this);
    }

    public boolean canZoom() {
        return mMaxScale > mMinScale;
    }

    public float getMinScale() {
        return mMinScale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public float getScale() {
        return mScale;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        mAllowParentInterceptOnEdge = allow;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
        // Re-clamps at once, so a lower maximum shrinks a page zoomed past it.
        preserveScreenBounds();
    }

    public void setParentSize(Point parentSize) {
        mParentSize = parentSize;
    }

    /**
     * Measures the page within the parent size; the page is then transformed by this attacher.
     */
    public void measureView(ContentPageView view) {
        mView = view;
        // AT_MOST lets the page be smaller than the parent on either axis; bound then centres it.
        view.measure(View.MeasureSpec.makeMeasureSpec(mParentSize.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mParentSize.y, View.MeasureSpec.AT_MOST));
    }

    /**
     * Moves the page by (dx, dy), within the screen bounds.
     */
    public void onDrag(float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        preserveScreenBounds();
    }

    public void preserveScreenBounds() {
        if (mView == null) {
            return;
        }
        mScale = Math.max(mMinScale, Math.min(mMaxScale, mScale));
        boundTranslation();
        // Pivot at the top-left corner, so the page's left edge sits at margin plus translation
        // whatever the scale.
        mView.setPivotX(0);
        mView.setPivotY(0);
        mView.setScaleX(mScale);
        mView.setScaleY(mScale);
        mView.setTranslationX(mTransX);
        mView.setTranslationY(mTransY);
    }

    public void autoZoomToMinScale() {
        if (mView == null) {
            return;
        }
        mScale = mMinScale;
        boundTranslation();
        mView.animate().scaleX(mScale).scaleY(mScale).translationX(mTransX).translationY(mTransY);
        mRichView.refreshObjects();
    }

    /**
     * A page smaller than the parent is centred; a larger one may not show anything beyond its edges.
     */
    private void boundTranslation() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        mTransX = bound(mTransX, lp.leftMargin, mView.getMeasuredWidth() * mScale, mParentSize.x);
        mTransY = bound(mTransY, lp.topMargin, mView.getMeasuredHeight() * mScale, mParentSize.y);
    }

    private static float bound(float trans, int origin, float size, int parentSize) {
        if (size <= parentSize) {
            // Example: parent 1000, page 800 wide, margin 50: trans = 100 - 50 = 50, so the left
            // edge is at 100 and the right at 900.
            return (parentSize - size) / 2 - origin;
        }
        // Example: parent 1000, page 1500, margin 0: trans stays within -500 to 0, so neither edge
        // comes inside the screen.
        return Math.max(parentSize - size - origin, Math.min(-origin, trans));
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        ViewParent parent = v.getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    // The pager may not take the gesture unless a drag later reaches an edge.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch, so a pinch does not also move the page.
                if (!mScaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    float dx = ev.getX() - mLastX;
                    float before = mTransX;
                    // Example: a drag of dx 30 on a page already at translation 0 is clamped back
                    // to 0, so 0 - 0 - 30 is far from zero and the pager is let in.
                    onDrag(dx, ev.getY() - mLastY);
                    // the drag was stopped by an edge: let the pager turn the page
                    if (mAllowParentInterceptOnEdge && Math.abs(mTransX - before - dx) > 0.5f && parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The moving pointer becomes the one not lifted, so the next move does not jump.
                int index = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(index);
                mLastY = ev.getY(index);
                // Returns early because ev.getX() is pointer 0, which may be the one lifted.
                return true;
        }
        mLastX = ev.getX();
        mLastY = ev.getY();
        return true;
    }

    /**
     * Zooms keeping the point between the fingers still.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = Math.max(mMinScale, Math.min(mMaxScale, mScale * detector.getScaleFactor()));
        float ratio = scale / mScale;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        float fx = detector.getFocusX(), fy = detector.getFocusY();
        // Screen x of a page point p is margin + trans + p * scale; solving keeps the focus still.
        // Example: margin 0, trans 0, focus 200, ratio 2: trans = 200 - 400 = -200.
        mTransX = fx - (fx - lp.leftMargin - mTransX) * ratio - lp.leftMargin;
        mTransY = fy - (fy - lp.topMargin - mTransY) * ratio - lp.topMargin;
        mScale = scale;
        preserveScreenBounds();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Refuses the gesture until a page is measured, so onScale never reads a null mView.
        return mView != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mRichView.refreshObjects();
        mRichView.focusPatch(TAG, true);
    }
}
