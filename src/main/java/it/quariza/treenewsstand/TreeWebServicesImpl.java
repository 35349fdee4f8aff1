/*
 * Fetches the issue list as a tree configuration on a background AsyncTask, loads magazine images
 * through Picasso, and wraps login, subscription authentication, activation and registration in
 * AsyncTasks. getIssuesList builds the URL and starts TreeConfigLoadTask; its onPostExecute calls
 * the handler, which passes the parsed model to handleIssuesListDidLoad on the main thread. That
 * method installs the model in the BackStage tree model, reports the data to the callback, then
 * notifies observers. Each task is built by a static create factory that does not start it, so the
 * caller must execute it, and each task hands its result to a delegate from onPostExecute.
 */
package it.quariza.treenewsstand;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.security.BaseAppSecurity;
import it.quariza.security.Security;
import it.quariza.security.SubscriptionAppSecurity;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.subscriptions.MyAlertUtils;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class TreeWebServicesImpl extends WebServicesImpl {

    /**
     * TreeQuarizaApplication keeps this object in a static field, so a strong reference here
     * would keep the BackStage alive as long as the process.
     */
    private WeakReference<BackStage> treeBackStageRef;
    
    /**
     * Returns null once the BackStage has been garbage-collected, so every caller has to check the
     * result.
     */
    private BackStage getTreeBackStage() {
        return this.treeBackStageRef.get();
    }
    
    public TreeWebServicesImpl(BackStage treeBackStage) {
        this.treeBackStageRef = new WeakReference<BackStage>(treeBackStage);
    }

    @Override
    public void getIssuesList(Context ctx, String bundleID, final OnServiceReply callback) {
        String urlPath = PXBUrlBuilder.buildIssuesListUrl(ctx, bundleID);
        // The base class addIssuesFilters gets the URL before the request, so it can extend it.
        urlPath = addIssuesFilters(ctx, urlPath);

        TreeConfigLoadHandler handler = new TreeConfigLoadHandler() {
            @Override
            public void didLoad(TreeNewsstand.TreeNewsstandModel treeConfig) {
                handleIssuesListDidLoad(treeConfig, callback);
            }
        };
        // executeOnExecutor with the thread pool is used because a plain execute() on newer
        // Android runs AsyncTasks one at a time on a serial executor, which would queue this
        // download behind other tasks.
        TreeConfigLoadTask.create(ctx, urlPath, handler)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void handleIssuesListDidLoad(TreeNewsstand.TreeNewsstandModel treeConfig,
                                        OnServiceReply callback) {
        // A download that finishes after the BackStage is gone is logged and dropped, and the
        // callback is not called.
        BackStage backStage = getTreeBackStage();
        if (backStage == null) {
            Log.d(getClass().getSimpleName(), "tried to handleIssuesListDidLoad with null Activity");
        } else {
            // The order matters: the model is filled first, then the callback reads getData from
            // it, and only then are listeners notified of the change.
            backStage.getTreeModel().setup(treeConfig);
            callback.issuesListDownloaded(backStage.getTreeModel().getData(), false);
            backStage.getTreeModel().notifyChanged();
        }
    }

    @Override @Deprecated
    public void clearMemoryCache() {}

    @Override
    public void downloadImageForMagazineAsync(Context ctx,
                                              final ImageMagazine imageKind, final Magazine magazine,
                                              final OnImageDownloaded callback) {
        String completeURL = QuarizaDownloadUtils.getCompleteDownloadIconUrl(ctx, imageKind, magazine);
        int maxSide = QuarizaDownloadUtils.getMaxSide(ctx, imageKind);

        // resize plus centerInside scales the image to fit inside a maxSide square while keeping
        // its aspect ratio. For example, 1200×1600 with maxSide 400 becomes 300×400. On failure
        // the callback is not called.
        Picasso.with(ctx).load(completeURL).resize(maxSide, maxSide).centerInside().into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap image, Picasso.LoadedFrom from) {
                callback.imageDownloaded(imageKind, image, magazine);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) { }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        });
    }


    /**
     * Downloads the issue-list JSON and parses it into a tree model in doInBackground, then
     * delivers the model to the handler on the main thread.
     */
    public static class TreeConfigLoadTask
            extends AsyncTask<Void, Void, TreeNewsstand.TreeNewsstandModel> {

        Context ctx;
        TreeConfigLoadHandler delegate;
        String urlPath;

        private TreeConfigLoadTask(Context ctx, String urlPath, TreeConfigLoadHandler delegate) {
            this.ctx = ctx;
            this.delegate = delegate;
            this.urlPath = urlPath;
        }

        /**
         * Only builds the task and does not execute it. getIssuesList starts it on the thread pool
         * executor.
         */
        public static TreeConfigLoadTask create(Context ctx, String urlPath, TreeConfigLoadHandler delegate) {
            TreeConfigLoadTask task = new TreeConfigLoadTask(ctx, urlPath, delegate);
            DLog.d("---------", "inizio!!!!");
            return task;
        }

        @Override
        protected TreeNewsstand.TreeNewsstandModel doInBackground(Void... params) {

            DLog.d("----", "step 1");

            InputStream in = NetworkUtils.getInputStreamOrEmpty(ctx, urlPath);

            DLog.d("----", "step 2");

            // The buffer starts at 256 bytes and grows as needed. It is handed to the tee together
            // with the network stream.
            ByteArrayOutputStream jsonCopy = new ByteArrayOutputStream(256);

            DLog.d("----", "step 3");

            NetworkUtils.TeeInputStream teeInput = new NetworkUtils.TeeInputStream(in, jsonCopy);

            DLog.d("----", "step 4");

            // The unmarshaller reads through the tee, not from the raw stream.
            TreeNewsstand.TreeNewsstandModel treeConfig =
                    new TreeNewsstand.Unmarshaller(ctx, teeInput).unmarshall();

            DLog.d("----", "step 5");

            if (treeConfig.isEmpty()) {
            }

            DLog.d("----", "step 6");

            // The network stream is closed only after parsing. If closing throws IOException, the
            // trace is printed and the parsed model is still returned.
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }

            DLog.d("----", "step 7");

            return treeConfig;
        }

        @Override
        protected void onPostExecute(TreeNewsstand.TreeNewsstandModel treeConfig) {
            DLog.d("---------", "finisco!!!!");
            // onPostExecute runs on the main thread, so didLoad and the tree model update it
            // triggers happen there.
            this.delegate.didLoad(treeConfig);
        }
    }

    /**
     * Callback for TreeConfigLoadTask. getIssuesList implements it to forward the model to
     * handleIssuesListDidLoad.
     */
    public interface TreeConfigLoadHandler {
        public void didLoad(TreeNewsstand.TreeNewsstandModel treeConfig);
    }

    /**
     * Runs BaseAppSecurity's app-user authenticator on a background thread and passes the returned
     * credentials to the delegate on the main thread.
     */
    public static class AuthenticationTask extends
            AsyncTask<Void, Void, BaseAppSecurity.AppUserCredentials> {

        Context ctx;
        BaseAppSecurity.AppUserCredentials credentials;
        Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate;

        private final String savedPassword;

        private AuthenticationTask(Context ctx,
                                   BaseAppSecurity.AppUserCredentials credentials,
                                   String savedPassword,
                                   Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.delegate = delegate;
            this.savedPassword = savedPassword;
        }

        public static AuthenticationTask create(Context ctx,
                                                BaseAppSecurity.AppUserCredentials credential,
                                                String savedPassword,
                                                Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate) {
            AuthenticationTask task = new AuthenticationTask(ctx,
                    credential, savedPassword, delegate);
            return task;
        }

        public static AuthenticationTask create(Context ctx,
                                                BaseAppSecurity.AppUserCredentials credential,
                                                Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate) {
            // The overload without a saved password passes null for savedPassword.
            return create(ctx, credential, null, delegate);
        }

        @Override
        protected BaseAppSecurity.AppUserCredentials doInBackground(Void... arg0) {
            // The authenticator is built with the context and the saved password, then
            // authenticates the credentials given to create.
            BaseAppSecurity.AppUserCredentials userCredentials = (BaseAppSecurity.AppUserCredentials) new BaseAppSecurity
                    .AppUserAuthenticator(ctx, savedPassword).authenticate(credentials);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(BaseAppSecurity.AppUserCredentials result) {
            delegate.didAuthenticate(result);
        }
    }

    /**
     * Activates a subscription with a code off the main thread, then closes the shared progress
     * dialog and reports to the delegate.
     */
    public static class SubscriptionAuthenticationActivationTask extends
            AsyncTask<Void, Void, SubscriptionAppSecurity.SubscriptionUserCredentials> {

        Context ctx;
        SubscriptionAppSecurity.SubscriptionUserCredentials credentials;
        String code;
        Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate;
        /**
         * Boxed, and the constructor always overwrites the false default, so a null from_login
         * reaches didSubActive as null.
         */
        Boolean fromLogin = false;

        private SubscriptionAuthenticationActivationTask(Context ctx,
                                                         SubscriptionAppSecurity.SubscriptionUserCredentials credentials,
                                                         String paid_code,
                                                         Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                                         Boolean from_login) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.code = paid_code;
            this.delegate = delegate;
            this.fromLogin = from_login;
        }

        public static SubscriptionAuthenticationActivationTask create(Context ctx,
                                                                      SubscriptionAppSecurity.SubscriptionUserCredentials credential,
                                                                      String code,
                                                                      Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                                                      Boolean from_login) {
            SubscriptionAuthenticationActivationTask task = new SubscriptionAuthenticationActivationTask(ctx, credential, code, delegate, from_login);
            return task;
        }

        @Override
        protected SubscriptionAppSecurity.SubscriptionUserCredentials doInBackground(Void... arg0) {
            // The code passed to create is sent with the credentials and also forwarded to the
            // delegate afterwards.
            SubscriptionAppSecurity.SubscriptionUserCredentials userCredentials = new SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).activate(credentials, code);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(SubscriptionAppSecurity.SubscriptionUserCredentials result) {
            // The dialog is closed before the delegate runs, so the delegate sees it already
            // dismissed.
            MyAlertUtils.MyProgressDialog.getInstance().closeDialog();
            delegate.didSubActive(result, code, fromLogin);
        }
    }

    /**
     * Authenticates subscription credentials off the main thread and forwards the result plus the
     * show_dialog flag to the delegate.
     */
    public static class SubscriptionAuthenticationTask extends
            AsyncTask<Void, Void, SubscriptionAppSecurity.SubscriptionUserCredentials> {

        Context ctx;
        SubscriptionAppSecurity.SubscriptionUserCredentials credentials;
        Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate;
        /**
         * Not read by the task itself; it is only passed through to didSubAuthenticate.
         */
        boolean show_dialog;

        private SubscriptionAuthenticationTask(Context ctx,
                                               SubscriptionAppSecurity.SubscriptionUserCredentials credentials,
                                               Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                               boolean show_dialog) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.delegate = delegate;
            this.show_dialog = show_dialog;
        }

        public static SubscriptionAuthenticationTask create(Context ctx,
                                                            SubscriptionAppSecurity.SubscriptionUserCredentials credential,
                                                            Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                                            boolean show_dialog) {
            SubscriptionAuthenticationTask task = new SubscriptionAuthenticationTask(ctx, credential, delegate, show_dialog);
            return task;
        }

        @Override
        protected SubscriptionAppSecurity.SubscriptionUserCredentials doInBackground(Void... arg0) {
            SubscriptionAppSecurity.SubscriptionUserCredentials userCredentials = new
                    SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).authenticate(credentials);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(SubscriptionAppSecurity.SubscriptionUserCredentials result) {
            delegate.didSubAuthenticate(result, show_dialog);
        }
    }

    /**
     * Signs up a subscription from SubscriptionInfo in the background and returns the server
     * response, together with the caller's dialog, to the delegate.
     */
    public static class SubscriptionRegistrationTask extends
            AsyncTask<Void, Void, SubscriptionRegistrationResponse> {

        Context ctx;
        SubscriptionInfo info;
        Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate;
        /**
         * Handed back unchanged to didSubRegistration so the delegate can act on the dialog that
         * started the signup.
         */
        DialogFragment dialog;

        private SubscriptionRegistrationTask(Context ctx,
                                             SubscriptionInfo info,
                                             Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate,
                                             DialogFragment dialog) {
            this.ctx = ctx;
            this.info = info;
            this.delegate = delegate;
            this.dialog = dialog;
        }

        public static SubscriptionRegistrationTask create(Context ctx,
                                                          SubscriptionInfo info,
                                                          Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate,
                                                          DialogFragment dialog) {
            SubscriptionRegistrationTask task = new SubscriptionRegistrationTask(ctx, info, delegate, dialog);
            return task;
        }

        @Override
        protected SubscriptionRegistrationResponse doInBackground(Void... arg0) {
            SubscriptionRegistrationResponse response = new SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).signup(info);
            return response;
        }

        @Override
        protected void onPostExecute(SubscriptionRegistrationResponse result) {
            // The catch keeps a NullPointerException from closeDialog from skipping the delegate
            // call below.
            try {
                MyAlertUtils.MyProgressDialog.getInstance().closeDialog();
            } catch(NullPointerException e) {
                // the progress dialog may not be showing
            }
            delegate.didSubRegistration(result, dialog);
        }
    }

    /**
     * Builds web service URLs on the base from Parameters.getPXBWSURL. Values are inserted
     * verbatim by String.format.
     */
    static public class PXBUrlBuilder {
        private static String buildIssuesListUrl(Context ctx, String bundleId) {
            // Example: bundleId "abc" and a platform string "p" give the base followed by
            // "/getissues.php?bundleID=abc&platform=p".
            String baseUrl = Parameters.getPXBWSURL(ctx) + "/getissues.php?bundleID=%s&platform=%s";
            String platform = ctx.getResources().getString(R.string.platform_name);
            return String.format(baseUrl, bundleId, platform);
        }

        private static String buildDownloadUrlPath(String type, String key, Context ctx) {
            String baseURL = Parameters.getPXBWSURL(ctx) + "/download.php?issuecode=%s&field=%s";
            // The format takes key first (issuecode) and type second (field), the reverse of the
            // parameter order.
            return String.format(baseURL, key, type);
        }

        /**
         * Field name used when no more specific image kind applies.
         */
        final static String ASSET_FIELD = "asset";

        private static String buildAssetUrlPath(String key, Context ctx) {
            return buildDownloadUrlPath(ASSET_FIELD, key, ctx);
        }

        /**
         * ICON maps to "icon" and COVER to "cover"; any other kind, including null, stays "asset".
         * For example, COVER for issue ID "42" gives "/download.php?issuecode=42&field=cover".
         */
        public static String buildUrlPath(Magazine magazine, ImageMagazine resourceType, Context ctx) {
            String type = ASSET_FIELD;
            if (resourceType == ImageMagazine.ICON) {
                type = "icon";
            } else if (resourceType == ImageMagazine.COVER) {
                type = "cover";
            }
            return buildDownloadUrlPath(type, magazine.getIssueID(), ctx);
        }
    }
}
