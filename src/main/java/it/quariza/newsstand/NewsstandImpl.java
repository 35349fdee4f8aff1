/*
 * Holds the last catalogue fetched from the web service, the store used to mark owned issues, and
 * a weakly held observer list. checkOnlineMagazines replaces the catalogue on success, marks
 * purchases and notifies observers. restorePurchases reruns the marking and announces each newly
 * owned issue. Promo codes are checked in an AsyncTask; a valid reply is saved to default
 * preferences and isUnlockedByPromo reads it back, so an unlock survives restarts. Callers get
 * copies of the catalogue list, but the Magazine objects inside are shared.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.UtilsApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Newsstand of the app's catalogue on the web service. The Activity it is built with is held
 * weakly: under the tree application only that BackStage gets the web services.
 */
public class NewsstandImpl implements Newsstand {

	private static final String PROMOCODE_TABLE = "promocodes";
	private static final String KEY_VALID_PROMOCODE = "pxb_last_valid_promocode";
	private static final String KEY_VALID_PROMOCODE_MAGAZINES = "pxb_last_valid_promocode_magazines";
	private static final String KEY_VALID_PROMOCODE_ALL = "pxb_last_valid_promocode_unlock_all_magazines";

	/**
	 * Held weakly so the newsstand does not keep a finished Activity alive; appContext stays
	 * available as the fallback.
	 */
	private final WeakReference<Activity> activityRef;
	private final Context appContext;
	private final Store store;
	private final List<WeakReference<NewsstandCallback>> observers = new ArrayList<WeakReference<NewsstandCallback>>();
	private List<Magazine> onlineMagazines = new ArrayList<Magazine>();

	public NewsstandImpl(Activity act) {
		activityRef = new WeakReference<Activity>(act);
		appContext = act.getApplicationContext();
		store = new Store(appContext);
	}

	private WebServices getWebServices() {
		Activity act = activityRef.get();
		// Falls back to the application context once the Activity has been collected. Each caller
		// handles a null result itself.
		return act != null ? Shared.getWebServices(act) : Shared.getWebServices(appContext);
	}

	@Override
	public void addObserver(NewsstandCallback observer) {
		for (WeakReference<NewsstandCallback> ref : observers) {
			// The identity check skips an observer that is already registered. Cleared references
			// are pruned only in notifyUpdated.
			if (ref.get() == observer) {
				return;
			}
		}
		observers.add(new WeakReference<NewsstandCallback>(observer));
	}

	private void notifyUpdated(boolean error) {
		for (Iterator<WeakReference<NewsstandCallback>> it = observers.iterator(); it.hasNext();) {
			NewsstandCallback observer = it.next().get();
			if (observer == null) {
				// Observers whose referents were collected are dropped during this pass.
				it.remove();
			} else {
				observer.newsstandUpdated(this, getOnlineMagazines(), error);
			}
		}
	}

	/**
	 * Loads the catalogue again, marks the issues the store says are owned, then tells the
	 * observers.
	 */
	@Override
	public void checkOnlineMagazines() {
		WebServices ws = getWebServices();
		if (ws == null) {
			notifyUpdated(true);
			return;
		}
		ws.getIssuesList(appContext, UtilsApplication.getBundleId(appContext), new WebServicesImpl.OnServiceReply() {
			@Override
			public void issuesListDownloaded(List<Magazine> mags, boolean error) {
				// On an error or a null list the old catalogue is kept, but observers are still
				// told, with the error flag.
				if (!error && mags != null) {
					// Copied so that later changes to the reply list do not reach the catalogue.
					onlineMagazines = new ArrayList<Magazine>(mags);
					markPurchased();
				}
				notifyUpdated(error);
			}
		});
	}

	@Override
	public List<Magazine> getOnlineMagazines() {
		// Returns a new list on each call, but the Magazine objects inside are the same ones
		// markPurchased updates.
		return new ArrayList<Magazine>(onlineMagazines);
	}

	/**
	 * Checks the code on the web service off the main thread. A valid code is kept under the
	 * pxb_last_valid_promocode* preferences; the callback gets the online issues it unlocks.
	 */
	@Override
	public void getMagazinesForPromoCode(final String promoCode, final PromocodeCallback callback) {
		final WebServices ws = getWebServices();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// With no web services the reply is null, and that is reported as an error rather
				// than as an invalid code.
				return ws != null ? ws.checkPromoCodeSync(appContext, promoCode, PROMOCODE_TABLE) : null;
			}

			@Override
			protected void onPostExecute(String reply) {
				List<Magazine> unlocked = new ArrayList<Magazine>();
				boolean error = reply == null;
				if (!error) {
					try {
						JSONObject json = new JSONObject(reply);
						// getBoolean throws when "valid" is missing or not a boolean, which turns
						// into an error. A false value gives an empty list and no error.
						if (json.getBoolean("valid")) {
							saveValidPromoCode(promoCode, json);
							// Matches only against the catalogue loaded so far, so if no catalogue
							// has loaded yet, even a valid code unlocks an empty list.
							for (Magazine m : onlineMagazines) {
								if (isUnlockedByPromo(m)) {
									unlocked.add(m);
								}
							}
						}
					} catch (JSONException e) {
						error = true;
					}
				}
				callback.promoCodeGotResponse(NewsstandImpl.this, unlocked, error);
			}
		}.execute();
	}

	private void saveValidPromoCode(String promoCode, JSONObject json) throws JSONException {
		Set<String> ids = new HashSet<String>();
		JSONArray issues = json.optJSONArray("issues");
		// A missing issues array saves an empty set. A JSONException from getString reaches
		// onPostExecute's catch before anything is saved.
		for (int i = 0; issues != null && i < issues.length(); i++) {
			ids.add(issues.getString(i));
		}
		// commit writes synchronously on the main thread, where onPostExecute runs. A new valid
		// code replaces the whole previous record, including the all flag.
		PreferenceManager.getDefaultSharedPreferences(appContext).edit()
				.putString(KEY_VALID_PROMOCODE, promoCode)
				.putStringSet(KEY_VALID_PROMOCODE_MAGAZINES, ids)
				.putBoolean(KEY_VALID_PROMOCODE_ALL, json.optBoolean("all"))
				.commit();
	}

	/**
	 * True when the last valid promo code unlocks this issue.
	 */
	public boolean isUnlockedByPromo(Magazine mag) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// An empty saved code means no code has been accepted yet, so nothing is unlocked.
		if (prefs.getString(KEY_VALID_PROMOCODE, "").length() == 0) {
			return false;
		}
		// Example: a saved set {"ABC"} unlocks an issue with ID "abc" because the match ignores
		// case, and an all flag of true unlocks every issue.
		return prefs.getBoolean(KEY_VALID_PROMOCODE_ALL, false)
				|| containsIgnoreCase(prefs.getStringSet(KEY_VALID_PROMOCODE_MAGAZINES, new HashSet<String>()), mag.getIssueID());
	}

	private static boolean containsIgnoreCase(Collection<String> ids, String id) {
		for (String s : ids) {
			if (s.equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks purchased the online issues the store says are owned; returns those newly marked.
	 */
	private List<Magazine> markPurchased() {
		List<Magazine> marked = new ArrayList<Magazine>();
		Set<String> owned = store.getPurchasedIssueIds();
		for (Magazine m : onlineMagazines) {
			// Already purchased issues are skipped, so an issue appears in the result only on the
			// call that first marks it.
			if (!m.isPurchased() && containsIgnoreCase(owned, m.getIssueID())) {
				m.setPurchased(true);
				marked.add(m);
			}
		}
		return marked;
	}

	@Override
	public void restorePurchases() {
		for (Magazine m : markPurchased()) {
			// Iterating a copy lets an observer register others during its callback without
			// breaking the loop.
			for (WeakReference<NewsstandCallback> ref : new ArrayList<WeakReference<NewsstandCallback>>(observers)) {
				NewsstandCallback observer = ref.get();
				if (observer != null) {
					observer.issuePurchased(this, m);
				}
			}
		}
		// Observers always get a final update, even when no issue was newly marked.
		notifyUpdated(false);
	}

	@Override
	public Store getStore() {
		return store;
	}
}
