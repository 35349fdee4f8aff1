package it.quariza.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.quariza.QuariZaApplication;
import it.quariza.pages.PageElement;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.utils.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Shows an issue page by page. The issue is read from its folder in PXBFilesystem or, for a
 * bundled issue, from the assets folder issues/&lt;id&gt;/.
 */
public class ReaderActivity extends AppCompatActivity {

    public static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String TAG = "ReaderActivity";
    private static final String STATE_PAGE = "page";
    private String mBasePath;
    private List<PageElement> mPages;
    private ReaderViewPager mPager;
    private static PowerManager.WakeLock sScreenLock;

    /**
     * Keeps the screen on (true) or lets it sleep again (false), whichever activity is in front.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void lockScreenSaver(boolean lock) {
        if (sScreenLock == null) {
            PowerManager pm = (PowerManager) QuariZaApplication.teldeViaApplication().getSystemService(Context.POWER_SERVICE);
            sScreenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            sScreenLock.setReferenceCounted(false);
        }
        if (lock) {
            sScreenLock.acquire();
        } else {
            sScreenLock.release();
        }
    }

    /**
     * @param path an absolute file path, or a path in the assets
     */
    public static InputStream openIssueFile(Context context, String path) throws IOException {
        return path.startsWith("/") ? new FileInputStream(path) : context.getAssets().open(path);
    }

    /**
     * An intent that names no issue (the main screen bringing the reader back) opens the issue of
     * the stored reader intent, if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent stored = QuariZaApplication.getStoredReaderIntent();
        if (getIntent().getStringExtra(EXTRA_ISSUE_ID) == null && stored != null) {
            setIntent(stored);
        }
        if (!load(getIntent().getStringExtra(EXTRA_ISSUE_ID))) {
            finish();
            return;
        }
        QuariZaApplication.storeReaderIntent(getIntent());
        QuariZaApplication.readerActive(this);
        Integer orientation = QuariZaApplication.teldeViaApplication().fixedOrientation();
        if (orientation != null) {
            setRequestedOrientation(orientation);
        }
        mPager = new ReaderViewPager(this);
        mPager.setAdapter(new ReaderPagerAdapter(this, mPages.size()));
        setContentView(mPager);
        if (savedInstanceState != null) {
            mPager.setCurrentItem(savedInstanceState.getInt(STATE_PAGE), false);
        }
    }

    private boolean load(String issueId) {
        if (issueId == null) {
            return false;
        }
        File dir = PXBFilesystem.getInstance(this).getIssueDir(issueId);
        mBasePath = new File(dir, "issue.json").isFile() ? dir.getAbsolutePath() : "issues/" + issueId;
        try (InputStream in = openIssueFile(this, mBasePath + "/issue.json")) {
            ObjectMapper mapper = new ObjectMapper();
            mPages = mapper.convertValue(mapper.readTree(in).path("pages"), new TypeReference<List<PageElement>>() {});
        } catch (IOException | IllegalArgumentException e) {
            DLog.e(TAG, "issue " + issueId + ": " + e.getMessage());
        }
        return mPages != null && !mPages.isEmpty();
    }

    /**
     * @return the folder of the issue: an absolute path, or a path in the assets
     */
    public String getBasePath() {
        return mBasePath;
    }

    public List<PageElement> getPages() {
        return mPages;
    }

    private RichContentPageView currentPage() {
        ContentPageView page = mPager != null ? mPager.getMyAdapter().getCurrentPage() : null;
        return page != null ? (RichContentPageView) page.getParent() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPager != null) {
            QuariZaApplication.readerActive(this);
            RichContentPageView page = currentPage();
            if (page != null) {
                page.focusOn(TAG);
            }
        }
    }

    /**
     * The page keeps its objects (media stop when the views save their state) and drops its HD layer.
     */
    @Override
    protected void onPause() {
        RichContentPageView page = currentPage();
        if (page != null) {
            page.loseFocus(true, false);
        }
        QuariZaApplication.readerNotActive();
        if (isFinishing()) {
            unregister();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPager != null) {
            outState.putInt(STATE_PAGE, mPager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        unregister();
        super.onDestroy();
    }

    /**
     * Done when finishing too, so the main screen, resumed before this is destroyed, does not bring it back.
     */
    private void unregister() {
        if (QuariZaApplication.getReaderReferenceInstance() == this) {
            QuariZaApplication.readerDestroyed();
        }
    }
}
