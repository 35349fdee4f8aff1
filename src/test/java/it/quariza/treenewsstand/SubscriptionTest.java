/*
 * Robolectric tests of the subscription flows of TreeIssuesQuariZaActivity: sign-up form checks,
 * login, entering an activation code and logout, the error message shown for each server status,
 * and reloading the newsstand when a login brings new tokens. Some tests drive the dialogs, which
 * are found by fragment tag. Others call the controller's handle methods directly. Each step then
 * checks the message shown or the credentials restored from the activity. The loads field is
 * shared with a newsstand observer, which counts updates once a test registers it.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.StandIn;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.Newsstand;

import static it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials.restore;
import static it.quariza.treenewsstand.AppUserLoginTest.*;
import static it.quariza.treenewsstand.utils.StringUtils.MD5Encode;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	/**
	 * Order of the registration form's fields; each submit on the registration form passes its
	 * values in this order: user, password, name, surname, e-mail.
	 */
	private static final int[] SIGNUP = { R.id.username, R.id.password, R.id.name, R.id.surname, R.id.email };
	private static final int[] CODE = { R.id.code }, NONE = {};
	/**
	 * Accounts are made on the server with these hashes, and the controller's login is called with
	 * the hash too, not the plain password.
	 */
	private static final String EVE = MD5Encode("eve1"), DORA = MD5Encode("dora1");
	@Rule public StandIn standIn = new StandIn();
	/**
	 * Counts newsstand updates seen by counter, only after a test adds it as an observer.
	 */
	private int loads;
	private final Newsstand.NewsstandCallback counter = new Newsstand.NewsstandCallback() {
		public void newsstandUpdated(Newsstand n, List<Magazine> mags, boolean error) { loads++; }
		public void issuePurchased(Newsstand n, Magazine mag) { }
	};

	@Before
	public void enable() throws Exception {
		// Subscriptions start enabled in every test; statusBranches turns the setting off and then
		// removes it at its end.
		StandIn.setting("ext_subscriptions_enabled", true);
		StandIn.setting("ext_subscription_reg_form", "http://localhost/signup");
	}

	@Test
	public void registerLoginActivateAndLogout() throws Exception {
		TreeIssuesQuariZaActivity a = start();
		choose(a, R.id.newsstand_sub_register);
		AlertDialog form = dialog(a, "registration");
		// An empty password, a blank name and a malformed e-mail give one line each in the
		// message, while user and surname pass; the form stays up for the next try.
		submit(form, SIGNUP, "dora", "", " ", "Neri", "x@");
		assertMessage("- Password is required\n- Name is required\n- The e-mail address is not valid\n");
		submit(form, SIGNUP, "dora", "dora1", "Dora", "Neri", "dora@example.org");
		assertMessage(R.string.subscription_registration_success);
		assertFalse(form.isShowing());

		choose(a, R.id.newsstand_sub_login);
		submit(dialog(a, "login_sub"), LOGIN, "dora", "dora1");
		// NOPE was never added on the server, so the token is unknown.
		submit(dialog(a, "act_sub"), CODE, "NOPE");
		assertMessage(R.string.app_user_subscription_token_doesnt_exists);
		submit(ShadowAlertDialog.getLatestAlertDialog(), NONE);
		standIn.server.addActivationCode("C1", Arrays.asList("N002"));
		submit(dialog(a, "act_sub"), CODE, "C1");
		// Activation completes asynchronously, so the test waits until the restored credentials
		// report authenticated.
		StandIn.idleUntil(() -> restore(a).isAuthenticated());
		// Code C1 grants only N002, so it is the first and only token.
		assertEquals("N002", a.getCredentials().getData().get(0).getIssueId());

		choose(a, R.id.newsstand_sub_logout);
		assertMessage(R.string.are_you_sure);
		submit(ShadowAlertDialog.getLatestAlertDialog(), NONE);
		// After the confirmation the stored user is cleared in the background, hence the wait.
		StandIn.idleUntil(() -> "".equals(restore(a).getUser()));
	}

	@Test
	public void statusBranches() throws Exception {
		TreeIssuesQuariZaActivity a = start();
		TreeIssuesController c = TreeIssuesQuariZaActivity.getController(a);
		// No login has happened yet, so activation reports an unknown user.
		c.handleSubscriptionActivationEntered("C2", false);
		assertMessage(R.string.app_user_subscription_user_unknown);
		standIn.server.activateAccount("eve", EVE, Arrays.asList("N002"));
		standIn.server.addActivationCode("C2", Arrays.asList("S002"));
		c.handleSubscriptionLoginEntered("eve", EVE);
		assertMessage(R.string.app_user_login_msg_loginok);
		c.handleSubscriptionActivationEntered("C2", false);
		// Two tokens: N002 from the account and S002 from code C2.
		StandIn.idleUntil(() -> restore(a).getData().size() == 2);
		// The same code a second time gives the already-active message.
		c.handleSubscriptionActivationEntered("C2", false);
		assertMessage(R.string.app_user_subscription_token_already_active);
		c.handleSubscriptionLoginEntered("eve", MD5Encode("bad"));
		assertMessage(R.string.app_user_login_msg_loginerr);
		// A failed login leaves the credentials unauthenticated, and N002, owned before, no longer
		// validates.
		assertFalse(restore(a).isAuthenticated() || a.validateMag(mag(a, "N002")));
		choose(a, R.id.newsstand_sub_register);
		AlertDialog form = dialog(a, "registration");
		submit(form, SIGNUP, "eve", "x", "E", "N", "e@example.org");
		assertMessage(R.string.app_user_subscription_user_exists);
		// Unlike a successful sign-up, an existing user keeps the form open.
		assertTrue(form.isShowing());
		// With the server stopped, sign-up, login and activation each report a connection error.
		standIn.server.stop();
		submit(form, SIGNUP, "fred", "f", "F", "G", "f@example.org");
		assertMessage(R.string.app_user_login_msg_connerr);
		c.handleSubscriptionLoginEntered("eve", EVE);
		assertMessage(R.string.app_user_login_msg_connerr);
		c.handleSubscriptionActivationEntered("C2", false);
		assertMessage(R.string.app_user_login_msg_connerr);
		StandIn.setting("ext_subscriptions_enabled", false);
		// With subscriptions off, N002 validates without any login.
		assertTrue(a.validateMag(mag(a, "N002")));
		// settings without the entry: the app starts, subscriptions off
		StandIn.setting("ext_subscriptions_enabled", null);
		// Building must succeed when the setting is absent.
		build();
	}

	@Test
	public void backgroundLoginReloadsOnNewTokens() throws Exception {
		standIn.server.activateAccount("dora", DORA, Arrays.asList("N002"));
		// tasks run at once: a start has had its answers when built
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TreeIssuesQuariZaActivity a = start();
		TreeIssuesQuariZaActivity.getController(a).handleSubscriptionLoginEntered("dora", DORA);
		assertMessage(R.string.app_user_login_msg_loginok);
		// Registered after the login, so only updates from later builds are counted.
		Shared.getNewsstand(a).addObserver(counter);
		a = build();
		// The rebuild with unchanged tokens loads once.
		assertEquals(1, loads);
		assertTrue(a.validateMag(mag(a, "N001")) && a.validateMag(mag(a, "N002")));
		assertFalse(a.validateMag(mag(a, "S002")));
		standIn.server.activateAccount("dora", DORA, Arrays.asList("S002"));
		a = build();
		// After S002 is added to the account, the next build loads twice more, for 3 in all.
		assertEquals(3, loads);
		assertTrue(a.validateMag(mag(a, "S002")));
	}

	private static Magazine mag(Activity a, String id) {
		// Null when no issue has that id.
		for (Magazine m : Shared.getTreeModel(a).getData())
			if (m.getIssueID().equals(id))
				return m;
		return null;
	}

	private static AlertDialog dialog(Activity a, String tag) throws Exception {
		// Waits for the fragment with that tag, then takes the latest dialog as the one it shows.
		StandIn.idleUntil(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
