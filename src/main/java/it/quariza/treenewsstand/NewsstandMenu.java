/*
 * Builds and drives the newsstand's options menu: on each prepare, onPrepareOptionsMenu shows or
 * hides entries from the app's settings and the current login states, and onOptionsItemSelected
 * sends the tapped entry to the handler. One shared listener reads the login and promo code
 * dialogs, so the handler receives the entered text.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import it.quariza.BaseQuariZaActivity;
import it.quariza.R;
import it.quariza.security.BaseAppSecurity.AppUserCredentials;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.SubscriptionInfo;

/**
 * The newsstand's options menu: shows the entries that the app's settings and the user's state allow, and hands each
 * choice to a {@link NewsstandMenuHandler}.
 */
public class NewsstandMenu
{
    /**
     * Only some of these are called from this class; handleUpgradeAll is not, since the update-all
     * entry opens the activity's updater dialog instead.
     */
    public interface NewsstandMenuHandler
    {
        /**
         * Its result is ignored by onOptionsItemSelected, which reports true for the item
         * regardless.
         */
        boolean handleUpdate();
        void handleLogin(DialogInterface.OnClickListener loginAlertListener);
        void handleLogout();
        void handleRestorePurchases();
        void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener);
        void handlePromoCodeEntered(String promoCode);
        void handleLoginEntered(String username, String password);
        void handleEdit();
        void handleSubscriptionActivation(DialogInterface.OnClickListener listener, String code, Boolean fromLogin);
        void handleSubscriptionLogin(DialogInterface.OnClickListener listener);
        void handleSubscriptionSignin(DialogInterface.OnClickListener listener);
        void handleSubscriptionLogout();
        void handleSubscriptionLoginEntered(String username, String password);
        void handleSubscriptionSigninEntered(SubscriptionInfo info, DialogFragment dialog);
        void handleSubscriptionActivationEntered(String code, Boolean fromLogin);
        void handleDownloadAll();
        void handleUpgradeAll();
        void handleSubscriptionRegistrationError(String errors);
    }

    private final Activity activity;
    private final NewsstandMenuHandler handler;

    /**
     * OK of the login or promo code dialog: the promo dialog is the one holding the promocode field.
     */
    private final DialogInterface.OnClickListener entryListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only OK is acted on, so this listener may be set on any button of the dialog.
            if (which != DialogInterface.BUTTON_POSITIVE)
                return;
            Dialog d = (Dialog) dialog;
            EditText promo = (EditText) d.findViewById(R.id.promocode_edit);
            // A null promocode_edit marks the login dialog, which must then hold username and
            // password fields; the username is trimmed but the password is passed as typed.
            if (promo != null)
                handler.handlePromoCodeEntered(promo.getText().toString().trim());
            else
                handler.handleLoginEntered(((EditText) d.findViewById(R.id.username)).getText().toString().trim(),
                        ((EditText) d.findViewById(R.id.password)).getText().toString());
        }
    };

    public NewsstandMenu(Activity activity, NewsstandMenuHandler handler)
    {
        this.activity = activity;
        this.handler = handler;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.newsstand_menu, menu);
    }

    public void onPrepareOptionsMenu(Menu menu)
    {
        boolean privateArea = TreeIssuesQuariZaActivity.isPrivateAreaEnabled(activity);
        // A saved login counts only while the private area is enabled, so turning the private area
        // off hides both login and logout.
        boolean loggedIn = privateArea && AppUserCredentials.getSavedCredentials(activity).isAuthenticated();
        boolean sub = TreeIssuesQuariZaActivity.isSubscriptionEnabled(activity);
        // When the activity is not a CredentialsSource, subLoggedIn is false and the subscription
        // login entry shows whenever subscriptions are enabled.
        CredentialsSource source = activity instanceof CredentialsSource ? (CredentialsSource) activity : null;
        boolean subLoggedIn = sub && source != null && source.getCredentials() != null
                && source.getCredentials().isAuthenticated();

        // Login shows when the private area is on and nobody is logged in; logout shows only when
        // logged in, so at most one of the two is visible.
        menu.findItem(R.id.newsstand_login).setVisible(privateArea && !loggedIn);
        menu.findItem(R.id.newsstand_logout).setVisible(loggedIn);
        menu.findItem(R.id.newsstand_download_all).setVisible(TreeIssuesQuariZaActivity.isDownloadAllEnabled(activity));
        menu.findItem(R.id.newsstand_update_all).setVisible(TreeIssuesQuariZaActivity.isUpgradeAllEnabled(activity));
        menu.findItem(R.id.newsstand_sub_login).setVisible(sub && !subLoggedIn);
        menu.findItem(R.id.newsstand_sub_logout).setVisible(subLoggedIn);
        // Example: subscriptions on, no credentials held, registration enabled: sub_login and
        // sub_register show and sub_logout hides; once logged in, only sub_logout shows.
        menu.findItem(R.id.newsstand_sub_register).setVisible(sub && !subLoggedIn
                && TreeIssuesQuariZaActivity.isSubscriptionRegistrationEnabled(activity));
    }

    /**
     * @return true if the item is one of the newsstand's
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The update_all entry casts the activity to BaseQuariZaActivity and throws if it is not
        // one; sub login and register pass a null listener.
        int id = item.getItemId();
        // An id not in this chain returns false; each listed one returns true, whatever the
        // handler does or returns.
        if (id == R.id.newsstand_update)
            handler.handleUpdate();
        else if (id == R.id.newsstand_edit)
            handler.handleEdit();
        else if (id == R.id.newsstand_login)
            handler.handleLogin(entryListener);
        else if (id == R.id.newsstand_logout)
            handler.handleLogout();
        else if (id == R.id.newsstand_promocode)
            handler.handlePromoCode(entryListener);
        else if (id == R.id.newsstand_restore)
            handler.handleRestorePurchases();
        else if (id == R.id.newsstand_download_all)
            handler.handleDownloadAll();
        else if (id == R.id.newsstand_update_all)
            ((BaseQuariZaActivity) activity).triggerUpdaterDialog();
        else if (id == R.id.newsstand_sub_login)
            handler.handleSubscriptionLogin(null);
        else if (id == R.id.newsstand_sub_logout)
            handler.handleSubscriptionLogout();
        else if (id == R.id.newsstand_sub_register)
            handler.handleSubscriptionSignin(null);
        else
            return false;
        return true;
    }
}
