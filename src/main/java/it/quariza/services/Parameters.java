package it.quariza.services;

import android.content.Context;
import android.preference.PreferenceManager;

import it.quariza.R;

/**
 * Web service parameters.
 */
public class Parameters {

	/**
	 * Base URL of the web service, without a trailing slash: the preference "pxbws_url" when set,
	 * else the shipped setting R.string.pxbws_url.
	 */
	public static String getPXBWSURL(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("pxbws_url", ctx.getString(R.string.pxbws_url));
	}
}
