/*
 * Application object that registers itself with Shared as the resource and bitmap-cache provider,
 * then hands out lazily built shared services. The newsstand is built from the first Activity that
 * asks, and the web services only once a BackStage context asks. The text store comes from the PDF
 * core factory, and one tree model is made in the constructor and kept for the life of the object.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.content.Context;

import it.quariza.QuariZaApplication;
import it.quariza.Shared;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandImpl;
import it.quariza.pdf.PdfCore;
import it.quariza.searcher.TextStore;
import it.quariza.services.WebServices;
import it.quariza.treenewsstand.legacy.LegacyCoverDelegate;

public class TreeQuarizaApplication extends QuariZaApplication
        implements Shared.SharedResource, Shared.SharedBitmapCache {

    private static WebServices mWebServices;
    private Newsstand mNewsstand;

    private TextStore textStore;

    /**
     * Final and created in the constructor, so sharedTreeModel returns the same instance on every
     * call.
     */
    private final TreeNewsstand.TreeNewsstandModel treeModel;

    public TreeQuarizaApplication() {
        super();
        textStore = null;
        treeModel = new TreeNewsstand.TreeNewsstandModel();
    }

    @Override
    public void onCreate() {
        // Shared.setup runs before super.onCreate, so this object is registered with Shared before
        // the base class startup runs.
        Shared.setup(this);
        super.onCreate();
    }

    @Override
    public Newsstand sharedNewsstand(Activity act) {
        // Only the Activity passed on the first call is used to build the newsstand; later
        // arguments are ignored.
        if (mNewsstand == null) {
            mNewsstand = new NewsstandImpl(act);
        }
        return mNewsstand;
    }

    @Override
    public WebServices sharedWebServices(Context ctx) {
        // Creation needs a BackStage context; any other context gets null back until a BackStage
        // has asked once. The field is static, so one instance serves the whole process.
        if (mWebServices == null && ctx instanceof BackStage) {

            setupImageLoader();

            mWebServices = new TreeWebServicesImpl((BackStage) ctx);
            // Runs after the assignment because clearCache dereferences mWebServices.
            clearCache();
        }
        return mWebServices;
    }

    /**
     * Empty hook, called once just before the web services are created; subclasses can override
     * it.
     */
    protected void setupImageLoader() { }

    @Override
    public void clearCache() {
        mWebServices.clearMemoryCache();
    }

    @Override
    public CoverDialogActivity.CoverDialogDelegate createCoverDialogDelegate() {
        return new LegacyCoverDelegate();
    }

    @Override
    public TextStore sharedTextStore() {
        if (textStore == null) {
            // Built from the application context rather than the caller's, and only on the first
            // call.
            textStore = PdfCore.Factories.createTextStoreFactory(getApplicationContext())
                    .create();
        }

        return textStore;
    }

    @Override
    public TreeNewsstand.TreeNewsstandModel sharedTreeModel() {
        return treeModel;
    }
}
