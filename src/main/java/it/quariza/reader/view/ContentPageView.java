/*
 * Sizes a page surface to the largest box with the page's proportions that fits the parent size,
 * and closes its media children when stopped. setSizeFromPage reads the page's width and height
 * from the ReaderActivity's page list and keeps the scale. onMeasure then forces exactly that
 * size, so until setSizeFromPage runs the view measures 0 by 0.
 */
package it.quariza.reader.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import it.quariza.objects.MediaObject;
import it.quariza.pages.PageElement;
import it.quariza.reader.activity.ReaderActivity;

/**
 * The page itself, sized to fit the parent with the page's proportions. Its context is the
 * ReaderActivity that holds the issue.
 */
public class ContentPageView extends PageView {

    /**
     * Read only when setSizeFromPage runs, so the parent size must be known before that call.
     */
    private final Point mParentSize;
    private int mPage;
    private int mWidth;
    private int mHeight;
    private float mPageScale = 1f;

    public ContentPageView(Context context, Point parentSize) {
        super(context);
        mParentSize = parentSize;
    }

    public void setSizeFromPage(int page) {
        PageElement element = ((ReaderActivity) getContext()).getPages().get(page);
        // The tighter axis wins: a 768x1024 page in a 1080x1920 parent gives min(1.40625, 1.875) =
        // 1.40625, so the size is 1080x1440.
        mPageScale = Math.min(mParentSize.x / (float) element.width, mParentSize.y / (float) element.height);
        mWidth = Math.round(element.width * mPageScale);
        mHeight = Math.round(element.height * mPageScale);
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }

    /**
     * @return screen pixels per page unit
     */
    public float getPageScale() {
        return mPageScale;
    }

    public void stopObjects() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only MediaObject children are closed; image layers stay attached.
            if (child instanceof MediaObject) {
                ((MediaObject) child).close();
            }
        }
    }

    public void destroy() {
        stopObjects();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the page always takes its computed size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
    }
}
