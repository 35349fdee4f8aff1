package it.quariza.security;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.quariza.services.Parameters;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.utils.DLog;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Credentials and authenticator of the external subscriptions (web service /api/subscription/*).
 */
public class SubscriptionAppSecurity {
	private static final String TAG = "SubscriptionAppSecurity";
	private static final String STATUS_OK = "0";
	private static final String STATUS_CONNECTION_ERROR = "3";
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Subscription user: the password is kept as given (the caller already hashed it).
	 */
	public static class SubscriptionUserCredentials {
		final static private String PREFERENCES_FILE = "subscription.pref";
		final static private String STORAGE_KEY = "it.quariza.security.subscription.credentials";

		private String user = "";
		private String password = "";
		private boolean authenticated = false;
		private String status = "";
		@JsonAlias("tokens")
		private List<ExternalSubscription> data;

		public SubscriptionUserCredentials() {
		}

		public SubscriptionUserCredentials(String user, String password) {
			this.user = user;
			this.password = password;
		}

		/**
		 * @return true if the credentials were persisted
		 */
		public static boolean save(Context ctx, SubscriptionUserCredentials c) {
			try {
				return ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
						.putString(STORAGE_KEY, MAPPER.writeValueAsString(c)).commit();
			} catch (JsonProcessingException e) {
				DLog.e(TAG, e.getMessage());
				return false;
			}
		}

		/**
		 * @return the saved credentials, or empty ones when none can be read
		 */
		public static SubscriptionUserCredentials restore(Context ctx) {
			String serialized = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getString(STORAGE_KEY, null);
			if (serialized != null) {
				try {
					return MAPPER.readValue(serialized, SubscriptionUserCredentials.class);
				} catch (IOException e) {
					DLog.e(TAG, e.getMessage());
				}
			}
			return new SubscriptionUserCredentials();
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		/**
		 * @return "0" ok; login: "1" wrong login, "2" needs activation; activation: "1" unknown user,
		 * "2" unknown code, "4" code already active; "3" connection error
		 */
		public String getStatus() {
			return status;
		}

		/**
		 * @return the subscription tokens, or null
		 */
		public List<ExternalSubscription> getData() {
			return data;
		}
	}

	/**
	 * Talks to the subscription service; blocking, to be called off the main thread.
	 */
	public static class SubscriptionAppUserAuthenticator {
		private final Context ctx;

		public SubscriptionAppUserAuthenticator(Context ctx) {
			this.ctx = ctx;
		}

		public SubscriptionUserCredentials authenticate(SubscriptionUserCredentials c) {
			return reply(c, "login", "user", c.user, "password", c.password);
		}

		/**
		 * @param c the credentials to activate, null meaning nobody
		 */
		public SubscriptionUserCredentials activate(SubscriptionUserCredentials c, String code) {
			if (c == null)
				c = new SubscriptionUserCredentials();
			return reply(c, "activate", "user", c.user, "password", c.password, "code", code);
		}

		/**
		 * @return the service's response, or null when it could not be reached
		 */
		public SubscriptionRegistrationResponse signup(SubscriptionInfo info) {
			try {
				return MAPPER.readValue(url("signup", "user", info.getUser(), "password", info.getPassword(),
						"name", info.getName(), "surname", info.getSurname(), "email", info.getEmail()),
						SubscriptionRegistrationResponse.class);
			} catch (IOException e) {
				DLog.e(TAG, e.getMessage());
				return null;
			}
		}

		private SubscriptionUserCredentials reply(SubscriptionUserCredentials c, String action, String... params) {
			SubscriptionUserCredentials r;
			try {
				r = MAPPER.readValue(url(action, params), SubscriptionUserCredentials.class);
			} catch (IOException e) {
				DLog.e(TAG, e.getMessage());
				r = new SubscriptionUserCredentials();
				r.status = STATUS_CONNECTION_ERROR;
			}
			r.user = c.user;
			r.password = c.password;
			r.authenticated = STATUS_OK.equals(r.status);
			return r;
		}

		private URL url(String action, String... params) throws IOException {
			StringBuilder sb = new StringBuilder(Parameters.getPXBWSURL(ctx)).append("/api/subscription/").append(action);
			for (int i = 0; i < params.length; i += 2)
				sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			return new URL(sb.toString());
		}
	}
}
