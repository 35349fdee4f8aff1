/*
 * Declares the app's remote operations: fetching magazine images and issue packages, in-app keys,
 * notification token registration, online messages, promo codes, video URL decoding, URL
 * shortening and issue lists. Many calls report back through callback types declared in
 * WebServicesImpl or nested here, while a few, such as downloadImageForMagazineSync,
 * appRegistration and checkPromoCodeSync, return their result directly. The three event constants
 * are package-qualified string identifiers for login, logout and permission changes.
 */
package it.quariza.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.quariza.entities.Magazine;
import it.quariza.market.Store;

public interface WebServices
{
	public static final String EVENT_DID_LOGIN = "it.quariza.services.EVENT_DID_LOGIN";
	public static final String EVENT_DID_LOGOUT = "it.quariza.services.EVENT_DID_LOGOUT";
	public static final String EVENT_PERMISSIONS_CHANGED = "it.quariza.services.EVENT_PERMISSIONS_CHANGED";
	
    void downloadImageForMagazineAsync(Context context, WebServicesImpl.ImageMagazine imgMode, Magazine magazine, WebServicesImpl.OnImageDownloaded imgAsync);
    Bitmap downloadImageForMagazineSync(Context context, WebServicesImpl.ImageMagazine imgMode, Magazine magazine);
    /**
     * Unlike downloadPackageForMagazineAsync, hands back a ProgressDialog to the caller, while
     * completion is reported to the OnFileDownloaded callback.
     */
    ProgressDialog modalDownloadPackageForMagazineAsync(final Context context, String issueID, Magazine magazine, final String packageUrl, final WebServicesImpl.OnFileDownloaded modalProgressDownload);
  
    /**
     * Returns the AsyncTask, so the caller keeps a handle to the running download while the
     * delegate receives its progress and outcome.
     */
    AsyncTask<?, ?, ?> downloadPackageForMagazineAsync(Context context, String issueID, Magazine magazine, final String packageUrl, final WebServicesImpl.DownloadMagazinePackageDelegate delegate);
    void getInappKey(Context context, String packageId, Store.WSKeyDelegate delegate);
    
    boolean appRegistration(Context context, String registrationID);
    void  sendNotificationTokenInfo(Context ctx, String registrationID, String appVer, String packageName,  OnNotificationRegisteringServiceReply callback);
    void  sendNotificationTokenInfoUnregister(Context ctx, String registrationID, String appVer, String packageName,  OnNotificationRegisteringServiceReply callback);

    void checkOnlineMessage(Context context, String message, String appVer,WebServicesImpl.OnServiceReply forwardReply);
    String checkPromoCodeSync(Context context, String promoCode, String table);
    
    /**
     * Looks up a bitmap by string key in an in-memory cache, which clearMemoryCache empties.
     */
    Bitmap getCachedBitmap(String key);
    void clearMemoryCache();
    
    String decodeVideoUrl(Context context, String encodedURL);
    String shortUrl(String longURL, Activity activity);
    
    void getIssuesList(final Context context, String bundleID, final WebServicesImpl.OnServiceReply onResponse) ;
    
    void attachOnServiceReplyDelegate(OnServiceReplyDelegate delegate);
    
    /**
     * A reply handler that can also wrap another OnServiceReply and return the wrapped handler; it
     * is registered through attachOnServiceReplyDelegate.
     */
    interface OnServiceReplyDelegate extends WebServicesImpl.OnServiceReply {
    	public WebServicesImpl.OnServiceReply wrap(WebServicesImpl.OnServiceReply reply);
    }
    
    /**
     * Shared callback for token register and unregister requests: onDone on success, onError with
     * the exception on failure.
     */
    public interface OnNotificationRegisteringServiceReply {


    	public void onDone();    	
        public void onError(Exception ex);
    }
}
