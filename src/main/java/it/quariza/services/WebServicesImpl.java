package it.quariza.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.IOUtils;

import it.quariza.IssuesDownloadNotifier;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.market.Store;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.treenewsstand.QuarizaDownloadUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.UtilsApplication;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Web services of the app, against the server at {@link Parameters#getPXBWSURL(Context)}.
 * Bitmaps fetched here are kept in a memory cache keyed by their download URL.
 */
public class WebServicesImpl implements WebServices {

	private static final String TAG = WebServicesImpl.class.getSimpleName();
	private static final int TIMEOUT_MS = 15000;
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public enum ImageMagazine { ICON, COVER }

	public interface OnImageDownloaded {
		void imageDownloaded(ImageMagazine kind, Bitmap image, Magazine magazine);
	}

	public interface OnServiceReply {
		void issuesListDownloaded(List<Magazine> mags, boolean error);
	}

	public interface OnFileDownloaded {
		void fileDownloaded(Magazine magazine, boolean success);
	}

	/**
	 * Both methods are called on the main thread.
	 */
	public interface DownloadMagazinePackageDelegate {
		void downloadProgress(Magazine magazine, int percent);
		void downloadFinished(Magazine magazine, boolean success);
	}

	private final LruCache<String, Bitmap> bitmaps =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private OnServiceReplyDelegate replyDelegate;

	/**
	 * Opens a GET request; anything but HTTP 200 is an IOException.
	 */
	static HttpURLConnection httpOpen(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn;
	}

	/**
	 * The body of a GET request as trimmed UTF-8 text.
	 */
	static String httpGet(String url) throws IOException {
		HttpURLConnection conn = httpOpen(url);
		try {
			return IOUtils.toString(conn.getInputStream(), "UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The body of a GET request, or null (logged) when it fails.
	 */
	private static String textOrNull(String url) {
		try {
			return httpGet(url);
		} catch (IOException e) {
			DLog.e(TAG, e.getMessage());
			return null;
		}
	}

	static String enc(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String bundle(Context ctx) {
		return enc(UtilsApplication.getBundleId(ctx));
	}

	/**
	 * Adds the app version ("a" + version name) so the server can leave out issues this
	 * version can't show.
	 */
	protected String addIssuesFilters(Context ctx, String urlPath) {
		return urlPath + "&version=" + enc("a" + Utils.App.getVersion(ctx));
	}

	@Override
	public void downloadImageForMagazineAsync(Context context, final ImageMagazine imgMode, final Magazine magazine, final OnImageDownloaded imgAsync) {
		final Context ctx = context.getApplicationContext();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return downloadImageForMagazineSync(ctx, imgMode, magazine);
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				if (image != null) {
					imgAsync.imageDownloaded(imgMode, image, magazine);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Scaled down to the kind's max side; null on failure.
	 */
	@Override
	public Bitmap downloadImageForMagazineSync(Context context, ImageMagazine imgMode, Magazine magazine) {
		String url = QuarizaDownloadUtils.getCompleteDownloadIconUrl(context, imgMode, magazine);
		Bitmap image = bitmaps.get(url);
		if (image != null) {
			return image;
		}
		try {
			HttpURLConnection conn = httpOpen(url);
			try {
				image = BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			DLog.e(TAG, e.getMessage());
		}
		if (image == null) {
			return null;
		}
		float scale = (float) QuarizaDownloadUtils.getMaxSide(context, imgMode) / Math.max(image.getWidth(), image.getHeight());
		if (scale < 1f) {
			image = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
					Math.max(1, Math.round(image.getHeight() * scale)), true);
		}
		bitmaps.put(url, image);
		return image;
	}

	/**
	 * Shows a progress dialog (titled with the issue) until the download ends, then tells the
	 * listener.
	 */
	@Override
	public ProgressDialog modalDownloadPackageForMagazineAsync(Context context, String issueID, Magazine magazine, String packageUrl, final OnFileDownloaded modalProgressDownload) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(magazine.getTitle());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
		downloadPackageForMagazineAsync(context, issueID, magazine, packageUrl, new DownloadMagazinePackageDelegate() {
			@Override
			public void downloadProgress(Magazine m, int percent) {
				dialog.setProgress(percent);
			}

			@Override
			public void downloadFinished(Magazine m, boolean success) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (modalProgressDownload != null) {
					modalProgressDownload.fileDownloaded(m, success);
				}
			}
		});
		return dialog;
	}

	/**
	 * Downloads the issue package (packageUrl, or the asset URL of the issue), unpacks it into the
	 * filesystem and records it in the library. A cancelled task calls no delegate method.
	 */
	@Override
	public AsyncTask<?, ?, ?> downloadPackageForMagazineAsync(Context context, String issueID, final Magazine magazine, String packageUrl, final DownloadMagazinePackageDelegate delegate) {
		final Context ctx = context.getApplicationContext();
		final String id = issueID != null ? issueID : magazine.getIssueID();
		final String url = packageUrl != null ? packageUrl
				: Parameters.getPXBWSURL(ctx) + "/download.php?issuecode=" + enc(id) + "&field=asset";
		return new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				IssuesDownloadNotifier notifier = IssuesDownloadNotifier.getInstance(ctx);
				notifier.setStatus(true, id);
				try {
					HttpURLConnection conn = httpOpen(url);
					final long length = conn.getContentLength();
					try {
						InputStream in = new FilterInputStream(conn.getInputStream()) {
							long done;
							int percent = -1;

							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								if (isCancelled()) {
									throw new InterruptedIOException("download cancelled");
								}
								int n = super.read(b, off, len);
								if (n > 0 && length > 0) {
									done += n;
									if ((int) (done * 100 / length) != percent) {
										percent = (int) (done * 100 / length);
										publishProgress(percent);
									}
								}
								return n;
							}
						};
						PXBFilesystem.getInstance(ctx).unpackIssue(id, in);
					} finally {
						conn.disconnect();
					}
					Library.getInstance(ctx).addMagazine(magazine);
					return true;
				} catch (IOException e) {
					DLog.e(TAG, e.getMessage());
					if (!Library.getInstance(ctx).isMagazineInDB(magazine)) {
						PXBFilesystem.getInstance(ctx).deleteIssue(id);
					}
					return false;
				} finally {
					notifier.setStatus(false, id);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (delegate != null) {
					delegate.downloadProgress(magazine, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (delegate != null) {
					delegate.downloadFinished(magazine, success);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The delegate gets the key on the main thread, or null when it can't be had.
	 */
	@Override
	public void getInappKey(Context context, String packageId, final Store.WSKeyDelegate delegate) {
		final String url = Parameters.getPXBWSURL(context) + "/inappkey.php?bundleID=" + bundle(context)
				+ "&package=" + enc(packageId);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String key = textOrNull(url);
				return TextUtils.isEmpty(key) ? null : key;
			}

			@Override
			protected void onPostExecute(String key) {
				delegate.inappKeyReceived(key);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Synchronous: registers the install of the app with this bundle ID.
	 */
	@Override
	public boolean appRegistration(Context context, String registrationID) {
		return "OK".equals(textOrNull(Parameters.getPXBWSURL(context) + "/appregistration.php?bundleID=" + enc(registrationID)));
	}

	/**
	 * Synchronous. Callers pass (token, bundle ID, permission tag); callback may be null.
	 */
	@Override
	public void sendNotificationTokenInfo(Context ctx, String registrationID, String appVer, String packageName, OnNotificationRegisteringServiceReply callback) {
		sendNotificationAction(ctx, "register", registrationID, appVer, packageName, callback);
	}

	@Override
	public void sendNotificationTokenInfoUnregister(Context ctx, String registrationID, String appVer, String packageName, OnNotificationRegisteringServiceReply callback) {
		sendNotificationAction(ctx, "unregister", registrationID, appVer, packageName, callback);
	}

	private void sendNotificationAction(Context ctx, String action, String token, String bundleID, String tag, OnNotificationRegisteringServiceReply callback) {
		String reply = textOrNull(Parameters.getPXBWSURL(ctx) + "/notification.php?action=" + action + "&token=" + enc(token)
				+ "&bundleID=" + enc(bundleID) + "&tag=" + enc(tag));
		if (callback == null) {
			return;
		}
		if ("OK".equals(reply)) {
			callback.onDone();
		} else {
			callback.onError(new IOException("notification " + action + " failed: " + reply));
		}
	}

	/**
	 * Shows the server's message for this app version, if any, in an alert when the context is
	 * an Activity; then forwardReply (may be null) gets an empty list, with error when the server
	 * could not be reached.
	 */
	@Override
	public void checkOnlineMessage(final Context context, String message, String appVer, final OnServiceReply forwardReply) {
		final String url = Parameters.getPXBWSURL(context) + "/checkmessage.php?bundleID=" + bundle(context)
				+ "&message=" + enc(message) + "&version=" + enc(appVer);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return textOrNull(url);
			}

			@Override
			protected void onPostExecute(String text) {
				if (text != null && text.length() > 0 && context instanceof Activity && !((Activity) context).isFinishing()) {
					new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.alert_dialog_ok, null).show();
				}
				if (forwardReply != null) {
					forwardReply.issuesListDownloaded(new ArrayList<Magazine>(), text == null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Synchronous: the server's JSON reply {"valid","all","issues"}, or null when it can't be
	 * reached.
	 */
	@Override
	public String checkPromoCodeSync(Context context, String promoCode, String table) {
		return textOrNull(Parameters.getPXBWSURL(context) + "/promocode.php?bundleID=" + bundle(context)
				+ "&code=" + enc(promoCode) + "&table=" + enc(table));
	}

	/**
	 * @param key the download URL of the image
	 */
	@Override
	public Bitmap getCachedBitmap(String key) {
		return bitmaps.get(key);
	}

	@Override
	public void clearMemoryCache() {
		bitmaps.evictAll();
	}

	/**
	 * Synchronous: the playable URL of an encoded video source, or null.
	 */
	@Override
	public String decodeVideoUrl(Context context, String encodedURL) {
		String url = textOrNull(Parameters.getPXBWSURL(context) + "/decodevideo.php?src=" + enc(encodedURL));
		return TextUtils.isEmpty(url) ? null : url;
	}

	/**
	 * Synchronous: shortens the URL and stores the result under the default preference
	 * "play_url". Returns null on failure.
	 */
	@Override
	public String shortUrl(String longURL, Activity activity) {
		String shortUrl = textOrNull(Parameters.getPXBWSURL(activity) + "/shorturl.php?url=" + enc(longURL));
		if (!TextUtils.isEmpty(shortUrl)) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("play_url", shortUrl).commit();
		}
		return shortUrl;
	}

	/**
	 * Fetches the catalogue's issues off the main thread; the reply (through the attached
	 * delegate, if any) gets them on the main thread, or an empty list and error.
	 */
	@Override
	public void getIssuesList(Context context, String bundleID, OnServiceReply onResponse) {
		final OnServiceReply reply = replyDelegate != null ? replyDelegate.wrap(onResponse) : onResponse;
		final String url = addIssuesFilters(context, Parameters.getPXBWSURL(context) + "/getissues.php?bundleID="
				+ enc(bundleID) + "&platform=" + enc(context.getString(R.string.platform_name)));
		new AsyncTask<Void, Void, List<Magazine>>() {
			@Override
			protected List<Magazine> doInBackground(Void... params) {
				try {
					JsonNode issues = MAPPER.readTree(httpGet(url)).path("issues");
					if (!issues.isArray()) {
						throw new IOException("no issues in " + url);
					}
					return MAPPER.convertValue(issues, new TypeReference<List<Magazine>>() {});
				} catch (Exception e) {
					DLog.e(TAG, e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Magazine> mags) {
				reply.issuesListDownloaded(mags != null ? mags : new ArrayList<Magazine>(), mags == null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void attachOnServiceReplyDelegate(OnServiceReplyDelegate delegate) {
		this.replyDelegate = delegate;
	}
}
