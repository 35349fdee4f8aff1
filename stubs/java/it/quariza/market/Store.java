package it.quariza.market;

import android.content.Context;

import it.quariza.Shared;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing: nothing is ever bought through it, so every
 * issue stays unpaid unless a test records a purchase with {@link #recordPurchase(String)}.
 * Purchases count only once {@link #reinit()} has got the app's store key.
 */
public class Store {

	private static final String PREFS = "store.pref";
	private static final String KEY_PURCHASES = "purchases";

	/**
	 * Receives the app's store key on the main thread, or null when it can't be had.
	 */
	public interface WSKeyDelegate {
		void inappKeyReceived(String key);
	}

	private final Context ctx;
	private volatile String inappKey;

	public Store(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	/**
	 * Connects again: fetches the app's store key from the web service.
	 */
	public void reinit() {
		WebServices ws = Shared.getWebServices(ctx);
		(ws != null ? ws : new WebServicesImpl()).getInappKey(ctx, ctx.getPackageName(), new WSKeyDelegate() {
			@Override
			public void inappKeyReceived(String key) {
				inappKey = key;
			}
		});
	}

	/**
	 * The issue IDs this user owns; none while the store has no key.
	 */
	public Set<String> getPurchasedIssueIds() {
		if (inappKey == null) {
			return Collections.emptySet();
		}
		return recorded();
	}

	private Set<String> recorded() {
		return new HashSet<String>(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getStringSet(KEY_PURCHASES, Collections.<String>emptySet()));
	}

	/**
	 * For tests only: records that this user bought the issue.
	 */
	public void recordPurchase(String issueId) {
		Set<String> ids = recorded();
		ids.add(issueId);
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY_PURCHASES, ids).commit();
	}
}
