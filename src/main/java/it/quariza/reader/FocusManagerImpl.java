/*
 * Builds one page's content inside its page view from the reader's issue: a low image layer
 * decoded at full resolution, an HD layer decoded with a sampling chosen for the current scale and
 * drawn above it, and the media objects listed for the page. Page data comes from the
 * ReaderActivity that is the page's context, and the object status kept on the parent
 * RichContentPageView guards showing and hiding. Objects are built by loadObjects, placed by
 * startObject and rescaled by refreshObjects; deleteObject removes them and resets the status.
 */
package it.quariza.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.quariza.objects.BaseObject;
import it.quariza.objects.FullscreenVideoObject;
import it.quariza.objects.MediaObject;
import it.quariza.objects.ObjectEvents;
import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.objects.videoembedded.VideoObject;
import it.quariza.pages.ObjectElement;
import it.quariza.pages.PageElement;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Focus manager of one page: the page's images come from the issue's package (low layer at fit
 * size, HD layer sampled for the current scale) and its objects from the page's objects in issue.json.
 */
public class FocusManagerImpl implements FocusManager {

    private static final String TAG = "FocusManagerImpl";
    /**
     * Null after unregisterPage; most methods read it, so they may not run after that.
     */
    private ContentPageView mPage;
    private ImageView mLow;
    private ImageView mHD;
    /**
     * Sampling of the HD layer now shown, compared in loadHD to skip decoding again.
     */
    private int mHDSample;
    private final List<BaseObject> mObjects = new ArrayList<BaseObject>();
    /** Held here: the objects keep only a weak reference to it. */
    private final Map<String, BaseObject> mTargets = new HashMap<String, BaseObject>();

    public FocusManagerImpl(ContentPageView page) {
        mPage = page;
    }

    private ReaderActivity reader() {
        return (ReaderActivity) mPage.getContext();
    }

    private PageElement element() {
        // The page's index picks its entry in the reader's page list.
        return reader().getPages().get(mPage.getPage());
    }

    private RichContentPageView rich() {
        return (RichContentPageView) mPage.getParent();
    }

    @Override
    public void loadLowQuality() {
        // Sampling 1 at index 0, under any other layer; stays null if the image cannot be decoded.
        mLow = addLayer(element().low, 1, 0);
    }

    @Override
    public void deleteLowQuality() {
        if (mLow != null) {
            mPage.removeView(mLow);
            mLow = null;
        }
    }

    /**
     * The HD image is decoded with the largest power-of-two sampling that still covers the page
     * at this scale; it is decoded again only when that sampling changes.
     */
    @Override
    public void loadHD(float scale) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(element().hd, bounds);
        int sample = 1;
        // Example: image 4000 wide, page 1000 wide at scale 1: 2000 and 1000 both reach 1000, 500
        // does not, so sample is 4; at scale 2 it is 2.
        while (bounds.outWidth / (sample * 2) >= mPage.getMeasuredWidth() * scale) {
            sample *= 2;
        }
        if (mHD == null || sample != mHDSample) {
            deleteHD();
            // Index 1 puts the HD layer just above the low layer, or at the bottom when there is
            // none.
            mHD = addLayer(element().hd, sample, mLow != null ? 1 : 0);
            mHDSample = sample;
        }
        rich().setStatus(Status.HD);
    }

    @Override
    public void deleteHD() {
        if (mHD != null) {
            mPage.removeView(mHD);
            mHD = null;
        }
    }

    private Bitmap decode(String name, BitmapFactory.Options options) {
        // The try closes the stream whether or not decoding succeeds.
        try (InputStream in = ReaderActivity.openIssueFile(mPage.getContext(), reader().getBasePath() + "/" + name)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            DLog.e(TAG, "page image " + name + ": " + e.getMessage());
            // A null bitmap makes addLayer add no view and return null.
            return null;
        }
    }

    private ImageView addLayer(String name, int sample, int index) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(name, options);
        if (bitmap == null) {
            return null;
        }
        ImageView layer = new ImageView(mPage.getContext());
        // FIT_XY stretches the sampled bitmap over the whole page, so both layers line up whatever
        // their sampling.
        layer.setScaleType(ImageView.ScaleType.FIT_XY);
        layer.setImageBitmap(bitmap);
        mPage.addView(layer, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return layer;
    }

    /**
     * Builds the page's media objects and gives them their actions before any event can reach them.
     */
    @Override
    public void loadObjects() {
        ReaderActivity reader = reader();
        String base = reader.getBasePath();
        for (ObjectElement o : element().objects) {
            List<String> images = new ArrayList<String>();
            if (o.placeholders != null) {
                // Placeholder names are resolved against the issue's base path.
                for (String name : o.placeholders) {
                    images.add(base + "/" + name);
                }
            }
            MediaObject obj;
            // Only full-screen video, video and audio become objects; any other type is skipped.
            if ("fullscreenvideo".equals(o.type)) {
                obj = new FullscreenVideoObject(images, o.src, base, mTargets, reader, o.playing, o.hidden, o.clickToSkip);
            } else if ("video".equals(o.type) || "audio".equals(o.type)) {
                VideoObject video = new VideoObject(images, o.src, base, mTargets, o.hideControls, reader, o.playing, o.hidden, o.id);
                video.setClickToSkip(o.clickToSkip);
                obj = video;
            } else {
                continue;
            }
            obj.setObjectElement(o);
            obj.setMediaInLoop(o.loop);
            obj.setActions(o.actions);
            obj.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio);
            // All objects share mTargets, keyed by id; with a duplicate id the later object
            // replaces the earlier there but both stay in mObjects.
            mTargets.put(o.id, obj);
            mObjects.add(obj);
        }
        rich().setObjStatus(ObjStatus.LOADED);
    }

    /**
     * Places the objects on the page, scaled from page units to the page's size on screen.
     */
    @Override
    public void startObject() {
        // Example: x 100 and width 300 at page scale 0.5 give a left margin of 50 and a width of
        // 150.
        float f = mPage.getPageScale();
        for (BaseObject obj : mObjects) {
            // Objects already on the page are skipped, so calling this again adds none twice.
            if (obj.getParent() == null) {
                ObjectElement o = obj.getObjectElement();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(o.width * f), Math.round(o.height * f));
                lp.leftMargin = Math.round(o.x * f);
                lp.topMargin = Math.round(o.y * f);
                mPage.addView(obj, lp);
            }
        }
    }

    /**
     * Visible objects are told they appeared; hidden ones appear when an action shows them.
     */
    @Override
    public void showObjects() {
        // The status check makes a second call do nothing until hideObjects runs.
        if (rich().getObjStatus() == ObjStatus.LOADED) {
            rich().setObjStatus(ObjStatus.SHOWN);
            for (BaseObject obj : mObjects) {
                if (!obj.hidden()) {
                    obj.onAppear(ObjectEvents.VisibilityChangeType.PAGE);
                }
            }
        }
    }

    @Override
    public void hideObjects() {
        if (rich().getObjStatus() == ObjStatus.SHOWN) {
            rich().setObjStatus(ObjStatus.LOADED);
            for (BaseObject obj : mObjects) {
                if (!obj.hidden()) {
                    obj.onDisappear(ObjectEvents.VisibilityChangeType.PAGE);
                }
            }
        }
    }

    @Override
    public void refreshObjects() {
        for (BaseObject obj : mObjects) {
            // Every object gets the scale of the parent rich view.
            obj.setScale(rich().getScale());
        }
    }

    @Override
    public void deleteObject() {
        for (BaseObject obj : mObjects) {
            mPage.removeView(obj);
        }
        // Both collections are emptied, so a later loadObjects starts from none.
        mObjects.clear();
        mTargets.clear();
        rich().setObjStatus(ObjStatus.NONE);
    }

    @Override
    public void unregisterPage() {
        mPage = null;
    }
}
