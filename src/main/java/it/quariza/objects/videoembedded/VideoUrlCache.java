package it.quariza.objects.videoembedded;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import it.quariza.QuariZaApplication;
import it.quariza.Shared;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * Resolves a media source to a playable URL and caches it under the caller's key. A URL is kept as
 * it is, a file of the open issue's folder gives its file URI, any other source is decoded by the
 * web service. When decoding fails the source itself is given back.
 */
public class VideoUrlCache {

    public interface Delegate {
        void preAction();
        void triggerAction(String decodedUrl);
    }

    private static VideoUrlCache mInstance;
    private final Map<String, String> mCache = new ConcurrentHashMap<String, String>();
    private Context mContext;

    /**
     * @param context any context, or null to keep the one already known
     */
    public static synchronized VideoUrlCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VideoUrlCache();
        }
        if (context != null) {
            mInstance.mContext = context.getApplicationContext();
        } else if (mInstance.mContext == null) {
            mInstance.mContext = QuariZaApplication.teldeViaApplication();
        }
        return mInstance;
    }

    /**
     * Resolves in the background; the delegate is called on the main thread, and not at all once
     * the returned task is cancelled.
     */
    public AsyncTask<?, ?, ?> getDecodedUrl(final String objId, final String source, final Delegate delegate) {
        return new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                delegate.preAction();
            }

            @Override
            protected String doInBackground(Void... params) {
                return resolve(objId, source);
            }

            @Override
            protected void onPostExecute(String url) {
                delegate.triggerAction(url);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves on a worker thread but waits for it: triggerAction has run when this returns.
     */
    public void getDecodedUrlFullScreen(final String key, final String source, Delegate delegate) {
        delegate.preAction();
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                return resolve(key, source);
            }
        });
        new Thread(task).start();
        String url;
        try {
            url = task.get();
        } catch (Exception e) {
            url = source;
        }
        delegate.triggerAction(url);
    }

    private String resolve(String key, String source) {
        if (source.contains("://")) {
            return source;
        }
        String cacheKey = key + "\n" + source;
        String url = mCache.get(cacheKey);
        if (url == null) {
            ReaderActivity reader = QuariZaApplication.getReaderReferenceInstance();
            File file = reader != null && reader.getBasePath() != null ? new File(reader.getBasePath(), source) : null;
            if (file != null && file.isFile()) {
                url = Uri.fromFile(file).toString();
            } else {
                WebServices ws = Shared.getWebServices(mContext);
                url = (ws != null ? ws : new WebServicesImpl()).decodeVideoUrl(mContext, source);
            }
            if (TextUtils.isEmpty(url)) {
                return source;
            }
            mCache.put(cacheKey, url);
        }
        return url;
    }
}
