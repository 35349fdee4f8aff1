/*
 * Acts as the controller behind the tree newsstand screen. It takes menu actions from the user and
 * results from asynchronous login, subscription, registration and promo-code tasks, and turns them
 * into dialogs, preference writes and credential updates. App-user credentials are kept in saved
 * preferences and in the tree model, updated under one shared lock, and each such change is
 * followed by a local broadcast. Subscription credentials go to the activity's CredentialsSource
 * and are saved as well, and revoked or changed app permissions and saved subscription changes end
 * in handleUpdate, which clears caches and asks the newsstand to recheck online magazines. It also
 * holds a delete-mode flag published through an observable, and drives bulk download and update
 * dialogs whose list, counter and dialog fields are shared with a runnable that starts downloads.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.Shared.SharedBitmapCache;
import it.quariza.download.MyAdapter;
import it.quariza.download.MyDownloadAdapter;
import it.quariza.download.MyUpdateAdapter;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.Newsstand.PromocodeCallback;
import it.quariza.security.BaseAppSecurity.AppUserCredentials;
import it.quariza.security.Security.AsyncAuthenticatorHandler;
import it.quariza.security.Security.AsyncSubAuthenticatorHandler;
import it.quariza.security.Security.AsyncSubRegistrationHandler;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.services.WebServices;
import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.LoginDialog;
import it.quariza.subscriptions.MyAlertUtils.MyProgressDialog;
import it.quariza.subscriptions.RegistrationDialog;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.treenewsstand.NewsstandMenu.NewsstandMenuHandler;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.TreeNewsstandAdapter.SingleNewsAdapter;
import it.quariza.treenewsstand.TreeWebServicesImpl.AuthenticationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionAuthenticationActivationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionAuthenticationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionRegistrationTask;
import it.quariza.treenewsstand.utils.AlertUtils;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.ObserverUtils.WeakObservable;
import it.quariza.treenewsstand.utils.StringUtils;
import it.quariza.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TreeIssues shared code
 */
public class TreeIssuesController implements NewsstandMenuHandler,
		PromocodeCallback,AsyncAuthenticatorHandler<AppUserCredentials>,
		AsyncSubAuthenticatorHandler<SubscriptionUserCredentials>,
		AsyncSubRegistrationHandler<SubscriptionRegistrationResponse>,TreeIssuesState {
	/**
	 * Used for every dialog, preference and service lookup; getLoginEventSource and the
	 * subscription code also treat it as a possible listener or credential holder.
	 */
	private final Activity activity;
    /**
     * Source of the tree model that holds the current app-user credentials.
     */
    private final BackStage backStage;
    /**
     * Monitor shared by setCredentials and clearCredentials, so saving to preferences and updating
     * the model happen together rather than interleaved.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Delete-mode flag; only changed through setDeleteAllowed so observers are told.
     */
    private boolean deleteAllowed = false;
    private final WeakObservable deleteAllowedObservable = new WeakObservable();
    /**
     * Stays null when the activity does not implement CredentialsSource, and the subscription
     * callbacks then have nowhere to store credentials.
     */
    private CredentialsSource credentialsSource;
	
    /**
     * Set to the trimmed username on each interactive subscription login; it is static, so the
     * value is shared by all controller instances.
     */
    public static String STORED_USERNAME_SUBSCRIPTION = "";
	public static TreeIssuesController create(Activity activity, BackStage treeBackStage) {
		return new TreeIssuesController(activity, treeBackStage);
	}
	
	/**
	 * Variant used when subscription credentials are already known, for example restored from
	 * storage.
	 */
	public static TreeIssuesController create(Activity activity, BackStage treeBackStage, SubscriptionUserCredentials cred) {
		return new TreeIssuesController(activity, treeBackStage, cred);
	}
	
    private TreeIssuesController(Activity activity, BackStage backStage) {        
    	this.activity = activity;
        this.backStage = backStage;
        if (activity instanceof CredentialsSource){
        	credentialsSource = (CredentialsSource) activity;
        }
    }
    /**
     * The supplied credentials are handed to the source before the background login starts, so
     * didSubAuthenticate can compare the returned tokens with them. If the activity is not a
     * CredentialsSource, the credentials are ignored and no login runs.
     */
    private TreeIssuesController(Activity activity, BackStage backStage, SubscriptionUserCredentials cred) {        
    	this.activity = activity;
        this.backStage = backStage;
        if (activity instanceof CredentialsSource){
        	credentialsSource = (CredentialsSource) activity;
        	credentialsSource.setCredentials(cred);
        	if (cred.isAuthenticated())
        		this.handleSubscriptionLoginEnteredBackGround(cred.getUser(), cred.getPassword());
        }
    }

	/**
	 * The controller itself implements the state interface, so callers get the same object.
	 */
	public TreeIssuesState getState() {
		return this;
	}
	
    @Override
    public boolean isDeleteAllowed() {
        return deleteAllowed;
    }
    @Override
    public Observable getDeleteAllowedObservable() {
        return deleteAllowedObservable;
    }
    /**
     * changeIf receives whether the value really differs. Notifying after the assignment means
     * observers that read isDeleteAllowed see the new value.
     */
    private void setDeleteAllowed(boolean allowed) {
        deleteAllowedObservable.changeIf(allowed != deleteAllowed);
        deleteAllowed = allowed;
        deleteAllowedObservable.notifyObservers();
    }
    
	public Activity getActivity() {
		return activity;
	}

	public TreeNewsstandModel getTreeModel() {
		return backStage.getTreeModel();
	}

    @Override
    public BackStage getBackStage() {
        return backStage;
    }
    @Override
    public CredentialsSource getCredentialsSource() {
        return credentialsSource;
    }

	/**
     * Invocato quando si vuole tentare di scaricare una nuova collezione di riviste.
	 * @return true se il download era possibile e l'aggiornamento e' stato avviato
	 */
	@Override
	public boolean handleUpdate() {
		// Returns true only when QuarizaDownloadUtils allows a download; otherwise nothing is
		// reset and false is returned.
		boolean updated = false;
        //se possibile tento di scaricare...
        if(QuarizaDownloadUtils.canDownload())
        {
            // The shared list adapter is invalidated first so the grid stops showing data that is
            // about to be reloaded.
            SingleNewsAdapter.SHAREDINSTANCE.getAdapter().notifyDataSetInvalidated();
            
            //se l'application ha una cache di immagini che vuole resettare
            if(getActivity().getApplication() instanceof SharedBitmapCache)
            {
                //dico al mio bitmap manager di azzerare le cose
                SharedBitmapCache bitmapCache = (SharedBitmapCache)getActivity().getApplication();
                // Only applications that implement SharedBitmapCache have their image cache
                // cleared; others keep it.
                bitmapCache.clearCache();
            }
            //viene spento lo stato delete
 			setDeleteAllowed(false);
 			
            //azzero la cache del webservice e chiedo al newsstand di ricontrollare le riviste online
            Shared.getWebServices(getActivity()).clearMemoryCache();
            // Cached web-service results were cleared just before, so this check goes back to the
            // network instead of reusing old responses.
            Shared.getNewsstand(getActivity()).checkOnlineMagazines();
            updated = true;
        }
        return updated;
	}

    /**
     * Returns the magazines the shared adapter marks for an update check. A NullPointerException
     * anywhere in the lookup yields an empty list, so callers never receive null.
     */
    public List<Magazine> magazineToUpdate(){
        List<Magazine> magazines;
        try {
            magazines = SingleNewsAdapter.SHAREDINSTANCE.getAdapter().magazineToCheckUpdate();
        } catch(NullPointerException ne){
            magazines = new ArrayList<Magazine>();
        }
        return magazines;
    }

    /**
     * Richiesto dall'utente il test del login
     * @param loginAlertListener
     */
	@Override
	public void handleLogin(DialogInterface.OnClickListener loginAlertListener) {
		 // When offline nothing is shown. Both buttons share the caller's listener, which tells
		 // them apart by the which argument and reads the fields from the inflated view.
		 if(NetworkUtils.isConnected(getActivity()))
		    {
		        LayoutInflater factory = LayoutInflater.from(getActivity());
		        final View loginDialogView = factory.inflate(R.layout.app_user_login_dialog, null);
		        AlertDialog dialog = new AlertDialog.Builder(getActivity())
		     		.setTitle(R.string.app_user_login_title)
		     		.setMessage(R.string.app_user_login_msg)
		            .setView(loginDialogView)
		            .setPositiveButton(R.string.alert_dialog_ok, loginAlertListener)
		            .setNegativeButton(R.string.alert_dialog_cancel, loginAlertListener)		            
		            .create();
		       dialog.show();
		    }
		
		
	}

    /**
     * Richiesto dall'utente il logout
     */
	@Override
	public void handleLogout() {
		// Does nothing when offline, so credentials are only cleared while connected.
		if(NetworkUtils.isConnected(getActivity()))
	    {
			// Read before clearing, so the logout broadcast carries the credentials of the user
			// who just left.
			AppUserCredentials savedCredentials = AppUserCredentials.getSavedCredentials(activity);
			clearCredentials();
			broadcastAuthEvent(savedCredentials, WebServices.EVENT_DID_LOGOUT);
		    AlertUtils.simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_logout)).show();
	    }
		
	}

    /**
     * Replaces the saved credentials with whatever AppUserCredentials.clearCredentials returns and
     * pushes that same object into the tree model.
     */
    private void clearCredentials()
    {
        synchronized (lock)
        {
            AppUserCredentials newCredentials = AppUserCredentials.clearCredentials(getActivity());
            this.getTreeModel().setCredentials(newCredentials);
        }
    }

    /**
     * Richiesto dall'utente di effetturae il restore degli acquisti
     */
	@Override
	public void handleRestorePurchases() {
		// Restoring purchases is asked of the newsstand only when a download is currently
		// possible.
		if(QuarizaDownloadUtils.canDownload())
		{
		       Shared.getNewsstand(getActivity()).restorePurchases();
		}
	}

	/**
	 * Richiesto dall'utente l'inserimento di un promo code
	 * @param promocodeAlertListener
	 */
	@Override
	public void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener) {
		// Shows the promo-code dialog; the caller's listener handles both buttons and passes the
		// typed code on to handlePromoCodeEntered.
		LayoutInflater factory = LayoutInflater.from(this.getActivity());
  		final View textEntryView = factory.inflate(R.layout.alert_dialog_promocode_entry, null);
  		
  		AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
 			.setTitle(R.string.use_your_promocode)
 			.setView(textEntryView)
 			.setPositiveButton(R.string.alert_dialog_ok, promocodeAlertListener)
 			.setNegativeButton(R.string.alert_dialog_cancel, promocodeAlertListener)
 			.create();
 		

  		// restore last used promocode if available
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
         // Pre-fills the field with the code saved by handlePromoCodeEntered under the same key;
         // an empty value leaves the field blank.
         String lastPromocode = prefs.getString("pxb_last_promocode", "");
         if (lastPromocode!=null && lastPromocode.length() > 0) {
        	 EditText codeEditText = (EditText)textEntryView.findViewById(R.id.promocode_edit);
        	 codeEditText.setText(lastPromocode);
         }
         
  		dialog.show();
		
	}

	/**
	 * Richiesta la validazione di un promocode
	 * @param promoCode
	 */
	@Override
	public void handlePromoCodeEntered(String promoCode) {
		// reset last valid promocode and used magazines in preferences
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
         // The previous valid code, its magazine set and the unlock-all flag are cleared before
         // validation, so a failed check leaves no stale unlock behind.
         SharedPreferences.Editor prefEditor = prefs.edit();
         prefEditor.putString("pxb_last_valid_promocode", "");
         prefEditor.putStringSet("pxb_last_valid_promocode_magazines", new HashSet<String>());
         prefEditor.putBoolean("pxb_last_valid_promocode_unlock_all_magazines", false);
         prefEditor.commit();
 		// store last entered promocode
        prefEditor.putString("pxb_last_promocode", promoCode);
        // The entered code is stored even when empty, which then clears the pre-fill for the next
        // dialog. promoCode must not be null, because length() is called on it below.
        prefEditor.commit();
		
 		// An empty code is not sent for validation; the result of a real check arrives in
 		// promoCodeGotResponse.
 		if(promoCode.length()>0)
 		{
 		 	Newsstand newsstand = Shared.getNewsstand(getActivity());
 			//passo me stesso come ascoltatore: nella successiva inizio la validazione
 		 	newsstand.getMagazinesForPromoCode(promoCode, this);
 		}		
	}

	/**
	 * Richiesta la validazione di un login
	 * @param username
	 * @param password
	 */
	@Override
	public void handleLoginEntered(String username, String password) {
		// Only the MD5 of the password goes into the credentials; the task reports back through
		// didAuthenticate on this controller.
		AppUserCredentials newCredential = new AppUserCredentials(username,StringUtils.MD5Encode(password));
		AuthenticationTask.create(getActivity(), newCredential, this).execute();
		
	}

	/**
	 * Callback su promocode
	 */
	@Override
	public void promoCodeGotResponse(Newsstand newsstand, List<Magazine> promoMagazines, boolean error) {
		// On error a generic message is shown and no magazine list is read.
		if(error) {
            AlertUtils.simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.alert_message_error_promocode)).show();
		}
		else {
			// A null or empty list counts as a code that unlocks nothing and gets the invalid-code
			// message.
			if(promoMagazines != null && promoMagazines.size() != 0) {

	         // popup promocode valido con riviste
	         String unlockedDialogMessage = getActivity().getString(R.string.alert_message_valid_promocode_prefix);
	         
	         // When the code unlocks at least as many magazines as the newsstand lists online, one
	         // "all magazines" line replaces the titles. For example, 5 online and 5 returned
	         // gives a single line, while 5 online and 2 returned lists the two titles, each
	         // followed by a newline.
	         if (promoMagazines.size()>=newsstand.getOnlineMagazines().size()) {
	        	 unlockedDialogMessage += getActivity().getString(R.string.alert_message_valid_promocode_all_magazines) + "\n";
	         }
	         else {
		         for(Magazine mag : promoMagazines) {
		         	unlockedDialogMessage += mag.getTitle() + "\n";
		         }	        	 
	         }
	       
	         AlertUtils.simpleAlertDialog(getActivity(), getActivity().getString(R.string.alert_title_valid_promocode), unlockedDialogMessage).show();  
			}
			else {

	         // popup promocode senza riviste
	            
	         AlertUtils.simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.alert_message_invalid_promocode)).show();  
			}
		}
	}
	
	/**
	 * Callback asincrono del login: setta le credenziali e lancia
	 * il listener 
	 */
	@Override
	public void didAuthenticate(AppUserCredentials credentials) {
		// On success the order is: tell the login listener, show confirmation, save credentials,
		// then broadcast, so receivers of EVENT_DID_LOGIN find the new credentials already saved.
		Log.d("BaseAppSecurity","Authenticator called didAuthenticate:"+credentials);
		if(credentials.isAuthenticated())
		{
			//se mi serve avvisare le Chi Ascolta che mi ha loggato...
			if(this.getLoginEventSource() != null)
				this.getLoginEventSource().didLoggedIn(credentials.getUser());
			//da sempre feed back a video
			AlertUtils.simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginok)).show();
			// Saved only on success; a failed attempt leaves the previous credentials in place.
			setCredentials(credentials);
			broadcastAuthEvent(credentials,WebServices.EVENT_DID_LOGIN);
		}
		else
		{
			AlertUtils.simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginerr)).show();
		}
		
	}

    /**
     * Writes the credentials to preferences and to the tree model under the shared lock, so both
     * always hold the same credentials.
     */
    private void setCredentials(AppUserCredentials credentials)
    {
        synchronized (lock)
        {
            AppUserCredentials.save(getActivity(), credentials);
            backStage.getTreeModel().setCredentials(credentials);
        }
    }

    /**
     * Re-authenticates the saved app user in the background. It skips when offline or when no
     * authenticated user is saved, and a success with unchanged permissions saves and broadcasts
     * nothing.
     */
    public void refreshCredentials()
    {
        if(NetworkUtils.isConnected(getActivity()))
        {
            AppUserCredentials savedCredentials = AppUserCredentials.getSavedCredentials(activity);
            if(savedCredentials.isAuthenticated())
            {
                // The password is read back separately and set on the credentials before they are
                // sent for re-authentication.
                final String savedPasword = AppUserCredentials.getSavedPasword(getActivity());
                savedCredentials.setPassword(savedPasword);
                // Captured before the request so the fresh result can be compared with the
                // permission granted last time.
                final String lastGrantedPermission = savedCredentials.getPermission();
                AuthenticationTask.create(getActivity(), savedCredentials, savedPasword, new AsyncAuthenticatorHandler<AppUserCredentials>() {
                    @Override
                    public void didAuthenticate(AppUserCredentials credentials) {
                        Log.d("BaseAppSecurity","Authenticator called didAuthenticate:"+credentials);
                        boolean success = credentials.isAuthenticated();
                        // A failed re-authentication takes priority over the permission check and
                        // logs the user out.
                        if(!success)
                        {
                            onCredentialsRevoked(credentials);
                        }
                        else if (AppUserCredentials.didPermissionsChange(credentials, lastGrantedPermission))
                        {
                            onPermissionsChanged(credentials, lastGrantedPermission);
                        }
                    }
                }).execute();
            }
        }
    }

    /**
     * Clears credentials, broadcasts a logout and reloads magazines, so content that depended on
     * the revoked login is rechecked.
     */
    private void onCredentialsRevoked(AppUserCredentials credentials)
    {
        Log.d("BaseAppSecurity","onCredentialsRevoked");
        clearCredentials();
        broadcastAuthEvent(credentials,WebServices.EVENT_DID_LOGOUT);
        handleUpdate();
    }

    /**
     * Saves the new credentials and broadcasts them together with the old permission string, then
     * reloads magazines for the new rights.
     */
    private void onPermissionsChanged(AppUserCredentials credentials,
                                                            String oldPermissions)
    {
        Log.d("BaseAppSecurity","onPermissionsChanged: new:"+credentials.getPermission()+" old:"+oldPermissions);
        setCredentials(credentials);
        broadcastAuthEvent(credentials, oldPermissions, WebServices.EVENT_PERMISSIONS_CHANGED);
        handleUpdate();
    }

    /**
     * Sent through LocalBroadcastManager on the application context, so only receivers inside this
     * app get it; PARAM_PERMISSIONS carries the previous permissions.
     */
    private void broadcastAuthEvent(AppUserCredentials credentials, String oldPermissions, String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra(AppUserCredentials.PARAM_CREDENTIALS, credentials);
        intent.putExtra(AppUserCredentials.PARAM_PERMISSIONS, oldPermissions);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Same as the overload above but without the old-permissions extra.
     */
    private void broadcastAuthEvent(AppUserCredentials credentials, String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra(AppUserCredentials.PARAM_CREDENTIALS, credentials);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }

	/**
     * Cambia lo stato del cestino. In pratica, quando viene selezionato
     * rende visibile l'icona a forma di cestino che permette di
     * annullare-confermare le cancellazioni. 
	 */
    @Override
    public void handleEdit() {
        //inverti e notifica a tutti (via observable)
        setDeleteAllowed(!isDeleteAllowed());
    }

    /**
     * Ricevo la richiesta di cancellazione di una rivista.
     */
	public void handleDoDelete(Magazine mag) {
        // Removes the magazine from the library directly; this method does not check the
        // delete-mode flag.
        Library lib = Library.getInstance(getActivity());
        lib.removeMagazine(mag);		
	}

    /**
     * Ricevo una indicazione che il folder e' chiuso.
     */
	public void handleFolderClose() {
        // Closing a folder always leaves delete mode.
        setDeleteAllowed(false);
	}
	
	/**
	 * Returns the activity when it implements LoginEventSource, otherwise null; callers check for
	 * null before notifying.
	 */
	public LoginEventSource getLoginEventSource()
	{
		return (this.getActivity() instanceof LoginEventSource)?(LoginEventSource)this.getActivity():null;		
	}

    /**
     * Listener whose clicks do nothing, used where an activation call needs a listener argument.
     */
    private class SubscriptionActivationAlertListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            return;
        }
    }

    /**
     * When online, shows the activation dialog fragment with the given code and whether it was
     * opened from a login; when offline nothing happens.
     */
    @Override
    public void handleSubscriptionActivation(DialogInterface.OnClickListener subscriptionActivationAlertListener, String code, Boolean fromLogin){
        if(NetworkUtils.isConnected(getActivity()))
        {
            ActivationDialog fr = new ActivationDialog();
            fr.setCode(code);
            fr.setFromLogin(fromLogin);
            fr.show(getActivity().getFragmentManager(), "act_sub");
        }
    }

    /**
     * When online, shows the subscription login fragment; its input comes back through
     * handleSubscriptionLoginEntered.
     */
    @Override
    public void handleSubscriptionLogin(DialogInterface.OnClickListener subscriptionLoginAlertListener) {
        if(NetworkUtils.isConnected(getActivity()))
        {
            LoginDialog fr = new LoginDialog();
            fr.show(getActivity().getFragmentManager(), "login_sub");
        }
    }

    /**
     * When online, shows the registration fragment; its input comes back through
     * handleSubscriptionSigninEntered.
     */
    @Override
    public void handleSubscriptionSignin(DialogInterface.OnClickListener subscriptionSigninAlertListener) {
        if(NetworkUtils.isConnected(getActivity()))
        {
            RegistrationDialog fr = new RegistrationDialog();
            fr.show(getActivity().getFragmentManager(), "registration");
        }
    }

    /**
     * Asks for confirmation first; choosing no just closes the dialog.
     */
    @Override
    public void handleSubscriptionLogout() {
        if(NetworkUtils.isConnected(getActivity()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getActivity().getString(R.string.are_you_sure));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SubscriptionUserCredentials emptyCred = new SubscriptionUserCredentials();
                    credentialsSource.setCredentials(emptyCred);
                    // Empty credentials go to the source right away, but magazines are reloaded
                    // only if saving them succeeds.
                    if(SubscriptionUserCredentials.save(getActivity(), emptyCred))
                        handleUpdate();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            // builder.show() creates and shows the dialog, so the message view exists and can be
            // centred.
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            dialog.show();
        }
    }

	/**
	 * Interactive subscription login: opens a progress dialog and starts the task with show_dialog
	 * true. The dialog is closed later in set_and_refresh_subscriptions_credentials or in the
	 * failure branch of didSubAuthenticate.
	 */
	@Override
	public void handleSubscriptionLoginEntered(String username, String password) {
		// The static field keeps the trimmed name, while the credentials below get the name as
		// typed.
		STORED_USERNAME_SUBSCRIPTION = username.trim();
		SubscriptionUserCredentials newCredential = new SubscriptionUserCredentials(username, password);
		MyProgressDialog.getInstance(getActivity(), this.getActivity().getString(R.string.app_user_subscription_check_account));
		SubscriptionAuthenticationTask.create(getActivity(), newCredential, this, true).execute();
	}

    /**
     * Silent login with no progress dialog; show_dialog false makes didSubAuthenticate save only
     * when the returned tokens differ from the stored ones.
     */
    public void handleSubscriptionLoginEnteredBackGround(String username, String password) {
        SubscriptionUserCredentials newCredential = new SubscriptionUserCredentials(username, password);
        SubscriptionAuthenticationTask.create(getActivity(), newCredential, this, false).execute();
    }

    /**
     * The registration fragment is passed along so didSubRegistration can dismiss it on success.
     */
    @Override
	public void handleSubscriptionSigninEntered(SubscriptionInfo info, DialogFragment dialog) {
		SubscriptionRegistrationTask.create(getActivity(), info, this, dialog).execute();
	}

	/**
	 * True only when both lists are non-null, have equal size and every item of sirio_s is
	 * contained in mine by equals, order ignored. Two empty lists give true. Duplicates count only
	 * by containment: mine [A,B] against [A,A] gives true, while mine [A,A] against [A,B] gives
	 * false.
	 */
	private boolean check_tokens(List<ExternalSubscription> mine, List<ExternalSubscription> sirio_s){
		boolean ok = false;
		// A null list or a size mismatch fails at once without comparing items.
		if(mine == null || sirio_s == null || mine.size() != sirio_s.size())
			return ok;
		ok = true;
		// Stops at the first item of sirio_s that mine does not contain.
		for(ExternalSubscription t_c : sirio_s){
			ok = mine.contains(t_c);
			if(ok == false)
				break;
		}
		return ok;
	}

    /**
     * Sets the credentials on the source, saves them, reloads magazines and closes the progress
     * dialog. A NullPointerException from handleUpdate or the dialog lookup is ignored.
     */
    private void set_and_refresh_subscriptions_credentials(SubscriptionUserCredentials credentials){
        this.credentialsSource.setCredentials(credentials);
        SubscriptionUserCredentials.save(getActivity(), credentials);
        // If handleUpdate throws, closeDialog is skipped, because both calls sit in the same try
        // block.
        try {
            handleUpdate();
            MyProgressDialog.getInstance().closeDialog();
        }catch(NullPointerException ne){}
    }

	/**
	 * Handles the subscription login result for both interactive and silent logins; show_dialog
	 * tells which one it was.
	 */
	@Override
	public void didSubAuthenticate(SubscriptionUserCredentials credentials, boolean show_dialog) {
		if(credentials.isAuthenticated())
		{
			//se mi serve avvisare le Chi Ascolta che mi ha loggato...
			if(this.getLoginEventSource() != null)
				this.getLoginEventSource().didLoggedIn(credentials.getUser());
			//feed back a video solo se richiesto
			if(show_dialog)
				AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginok)).show();
			// On the silent path the stored tokens are compared with the returned ones, so an
			// unchanged subscription does not trigger a save and reload.
			if(show_dialog == false) {
				// get saved tokens
				List<ExternalSubscription> tokens = this.credentialsSource.getCredentials().getData();
				if(check_tokens(tokens, credentials.getData()) == false)
				{
					// tokens changed: save and refresh
					this.set_and_refresh_subscriptions_credentials(credentials);
				}
			}
			else {
				this.set_and_refresh_subscriptions_credentials(credentials);
			}
		}
		else
		{
			// On failure the progress dialog is closed first, whatever the status.
			try{
				MyProgressDialog.getInstance().closeDialog();
			}catch (NullPointerException ne){}
			// Status "1" shows the login error, replaces the credentials with empty ones, saves
			// them and reloads magazines. Status "3" only shows the connection error. Statuses not
			// listed here change nothing further.
			if(credentials.getStatus().equals("1")) {
                AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginerr)).show();
                SubscriptionUserCredentials emptyCred = new SubscriptionUserCredentials();
                this.credentialsSource.setCredentials(emptyCred);
                SubscriptionUserCredentials.save(getActivity(), emptyCred);
                handleUpdate();
            }
            else if(credentials.getStatus().equals("3"))
                AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_connerr)).show();

            else if(credentials.getStatus().equals("2")){
                // For status "2" the returned credentials are kept on the source but not saved,
                // because the activation request that follows reads them from there. The
                // activation dialog opens with an empty code and fromLogin true.
                this.credentialsSource.setCredentials(credentials);
                handleSubscriptionActivation(new SubscriptionActivationAlertListener(), "", true);
            }
		}
		
	}
	
	/**
	 * Handles the activation result: on success it saves and reloads; otherwise each listed status
	 * shows its own message and other statuses do nothing.
	 */
	@Override
	public void didSubActive(SubscriptionUserCredentials credentials, final String code, final Boolean fromLogin) {
		if(credentials.isAuthenticated())
		{	
			//se mi serve avvisare le Chi Ascolta che mi ha loggato...
			if(fromLogin && this.getLoginEventSource() != null)
				this.getLoginEventSource().didLoggedIn(credentials.getUser());
			// The login listener is told only when the activation came from a login, but
			// credentials are set, saved and reloaded in both cases.
			this.credentialsSource.setCredentials(credentials);
			SubscriptionUserCredentials.save(getActivity(),credentials);
			handleUpdate();
		}
		else
		{
			// Statuses "1", "3" and "4" only show a centred message; "2" shows a dialog that
			// offers activation again.
			if(credentials.getStatus().equals("1"))
				AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_subscription_user_unknown)).show();
			else if(credentials.getStatus().equals("3"))
				AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_connerr)).show();
			else if(credentials.getStatus().equals("2")){
				// The message is centred after builder.show(), once the dialog's message view
				// exists.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		builder.setMessage(getActivity().getString(R.string.app_user_subscription_token_doesnt_exists)); 
	    		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the activation dialog with the same code and origin so the user
						// can correct the code.
						handleSubscriptionActivation(null,code, fromLogin);
					}
				});
	    		
	    		AlertDialog dialog = builder.show();
	    		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    		messageText.setGravity(Gravity.CENTER);
	    		dialog.show();
			}
			else if(credentials.getStatus().equals("4")){
				AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_subscription_token_already_active)).show();
			}
		}
		
	}

	/**
	 * Sends the code for activation using the credentials currently held by the source. A null or
	 * empty code only changes the feedback: it shows the connection-error message instead of the
	 * progress dialog, and the task is still started.
	 */
	@Override
	public void handleSubscriptionActivationEntered(String code, Boolean fromLogin) {
		if(code == null || code.isEmpty())
		{
            AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_connerr)).show();
		}
		else {
			MyProgressDialog.getInstance(getActivity(),
                    getActivity().getString(R.string.activation_progress_message));
		}
		// The result comes back through didSubActive with the same fromLogin value.
		SubscriptionAuthenticationActivationTask.create(getActivity(), this.credentialsSource.getCredentials(), code, this, fromLogin).execute();	
	}
	
	/**
	 * Handles the registration result: a null result or status "3" gives the connection error, and
	 * other statuses besides "0" and "1" do nothing.
	 */
	@Override
	public void didSubRegistration(final SubscriptionRegistrationResponse result, final DialogFragment dialog) {
		// Status "1" keeps the registration dialog open and shows the user-exists message.
		if(result != null && !result.getStatus().equals("3"))
		{
			if(result.getStatus().equals("1"))
				AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_subscription_user_exists)).show();
			else if(result.getStatus().equals("0")){
				// Status "0" closes the registration dialog before the success message, so the
				// message is not left behind it.
				dialog.dismiss();
                AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.subscription_registration_success)).show();
            }
        }
        else {
            AlertUtils.simpleAlertDialog_center(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_connerr)).show();
        }
    }

    /**
     * Shows the given error text under the validation title; showRegistrationErrors builds that
     * text.
     */
    @Override
    public void handleSubscriptionRegistrationError(String errors)
    {
        AlertUtils.simpleAlertDialog_center(
                this.getActivity(),
                this.getActivity().getString( R.string.subscription_validation_title),
                errors).show();
	}
	
	/**
	 * Views and dialogs shared by the bulk-dialog builders and runnableDownload; each is replaced
	 * when its dialog opens again.
	 */
	TextView downloadCounterText;
	TextView updateCounterText;
	AlertDialog downloadAllDialog;
    ListView mListView;
    ListView mListViewUpdate;
    AlertDialog updateAllDialog;

    /**
     * Posts runnableDownload 100 ms later on the adapter's handler. mListView must already hold
     * the download list with a MyAdapter.
     */
    private void trigger_download(){
        ((MyAdapter)mListView.getAdapter()).getHandler().postDelayed(runnableDownload, 100);
    }

    /**
     * Reset to 0 whenever a bulk download or update dialog opens.
     */
    int itemCount = 0;

    /**
     * Wires the cancel button and counter of the download-all dialog and sets up a
     * MyDownloadAdapter over the given magazines; the counter starts at the list size.
     */
    private ListView create_dialog_layout(View dialogView,final  AlertDialog dialog,final List<Magazine> mags){
        Button cancel_button = (Button)dialogView.findViewById(R.id.download_all_button_cancel);
        // The click reads mListView when it happens, which handleDownloadAll sets after this
        // method returns. Cancel stops the adapter, closes the dialog and releases the idle lock
        // taken when the dialog opened.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyAdapter)mListView.getAdapter()).cancelOperation();
                dialog.cancel();
                Utils.Device.lockIdle(false, activity);
            }
        });
        // Stored in a field because runnableDownload refreshes this counter on each run.
        downloadCounterText = (TextView)dialogView.findViewById(R.id.download_all_counter);
        downloadCounterText.setText(String.valueOf(mags.size()));
        ListView listView = (ListView) dialogView.findViewById(R.id.download_all_list);
        MyAdapter my_adapter = new MyDownloadAdapter(getActivity(), mags);
        listView.setAdapter(my_adapter);
        return listView;
    }

    /**
     * Same as create_dialog_layout but for the update dialog, which is tracked through
     * mListViewUpdate and updateCounterText.
     */
    private ListView create_dialog_layout_update(View dialogView,final AlertDialog dialog,final List<Magazine> mags){
        Button cancel_button = (Button)dialogView.findViewById(R.id.update_all_button_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyAdapter)mListViewUpdate.getAdapter()).cancelOperation();
                dialog.cancel();
                Utils.Device.lockIdle(false, activity);
            }
        });
        updateCounterText = (TextView)dialogView.findViewById(R.id.update_all_counter);
        updateCounterText.setText(String.valueOf(mags.size()));
        ListView listView = (ListView) dialogView.findViewById(R.id.update_all_list);
        // The update adapter also receives the list view and cancel button.
        MyAdapter my_adapter = new MyUpdateAdapter(getActivity(), mags, listView, cancel_button);
        listView.setAdapter(my_adapter);
        return listView;
    }

    /**
     * Returns the first magazine whose issue ID matches ignoring case, or null when none does or
     * the list is empty.
     */
    private Magazine findInMagList(String issueId, List<Magazine> magazines){
        for(Magazine magazine : magazines){
            if(magazine.getIssueID().equalsIgnoreCase(issueId)){
                return magazine;
            }
        }
        return null;
    }

    /**
     * Builds the list of library issues that have a newer version on the newsstand and shows the
     * update dialog for them; when there are none, nothing is shown.
     */
    public void handleCheckUpdates(){
        // Returns at once if an update dialog is already showing, so two update runs are never
        // open together.
        if(updateAllDialog != null && updateAllDialog.isShowing())
            return;
        List<Magazine> library_mags = ((TreeIssuesQuariZaActivity)getActivity()).getIssuesForUpdate();
        List<Magazine> complete_mags_in_newsstand = ((TreeIssuesQuariZaActivity)getActivity()).getAllMagsInNewsstand();
        List<Magazine> mags_to_update = new ArrayList<Magazine>();
        CredentialsSource cs = null;
        // Stays null when the activity is not a CredentialsSource; the cast exception is
        // swallowed, and every found update is then accepted.
        try{
            cs = ((CredentialsSource)getActivity());
        }catch(Exception e){
        }
        for(Magazine m : library_mags){
            Magazine newsstand_mag = findInMagList(m.getIssueID(),complete_mags_in_newsstand );
            // An issue counts as updated when the newsstand pub date is after the library insert
            // date, for example a newsstand copy published after the local copy was added. The
            // newsstand copy is the one queued.
            if(newsstand_mag != null && newsstand_mag.getPubDate().compareTo(m.getInsertDate()) > 0){
                // updated mag found
                if(cs != null && cs.isSubEnabled()){
                    if(cs.validateMag(newsstand_mag))
                        mags_to_update.add(newsstand_mag);
                }else{
                    mags_to_update.add(newsstand_mag);
                }
            }
        }
        if(mags_to_update.size() != 0){

            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View dialogView = factory.inflate(R.layout.dialog_update_all, null);
            updateAllDialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();

            // Keeps the device from idling while updates run; the cancel button in the dialog
            // releases it.
            Utils.Device.lockIdle(true, activity);
            ListView lv = create_dialog_layout_update(dialogView, updateAllDialog, mags_to_update);
            itemCount = 0;
            updateAllDialog.show();
            mListViewUpdate = lv;
        }
    }

	/**
	 * Opens the download-all dialog for the issues visible in the tree and starts the first
	 * download; the activity must be a TreeIssuesQuariZaActivity.
	 */
	@Override
	public void handleDownloadAll() {
		List<Magazine> mags = ((TreeIssuesQuariZaActivity)getActivity()).getVisibleIssuesFromTree();
		// With nothing visible a toast is shown instead of a dialog.
		if(mags.size() == 0)
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_message_no_download), Toast.LENGTH_LONG).show();
		else{
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View dialogView = factory.inflate(R.layout.dialog_download_all, null);
            downloadAllDialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();

            // The idle lock is released on cancel or when runnableDownload finds no items left.
            Utils.Device.lockIdle(true, activity);
            ListView lv = create_dialog_layout(dialogView, downloadAllDialog, mags);
            itemCount = 0;
            downloadAllDialog.show();
            // Assigned before trigger_download, because the posted runnable reads mListView to
            // find the adapter.
            mListView = lv;
			trigger_download();
		}
	}
	
	/**
	 * On each run it shows the adapter's current item count and closes the dialog with the idle
	 * lock released when it is zero. Otherwise it starts the download of the item at position 0
	 * and passes itself and the list to the adapter.
	 */
	private final Runnable runnableDownload= new Runnable()
	{
		@Override
		public void run()
		{	
			// Exceptions in this counter block are swallowed, so a failure here still lets the
			// download block below run.
			try{
				// leggo il numero di magazines da scaricare e, se 0, esco
				downloadCounterText.setText(String.valueOf(mListView.getAdapter().getCount()));
				downloadCounterText.requestLayout();
				// An empty list ends the run: the dialog is cancelled and the device may idle
				// again.
				if(mListView.getAdapter().getCount() == 0){
					downloadAllDialog.cancel();
					Utils.Device.lockIdle(false, activity);
					return;
				}
			}catch(Exception e){}
            // Always starts with position 0. A null magazine starts nothing, and any exception is
            // ignored.
            try{
            Magazine magazine = (((MyAdapter)mListView.getAdapter()).getMagazineFromItemPosition(0));
            if(magazine != null)
                ((MyDownloadAdapter)mListView.getAdapter()).startDownload(magazine, this, mListView);
            }catch(Exception e){}
		}
	};
	/**
	 * The TreeMap orders the messages by their integer key, each on its own dash-prefixed line:
	 * {3:"b", 1:"a"} becomes "- a\n- b\n". An empty map gives an empty text.
	 */
	public void showRegistrationErrors(Map<Integer,String> errors){
		String errs = "";
		Map<Integer, String> map =
			    new TreeMap<Integer, String>(errors);
		for(Map.Entry<Integer, String> err : map.entrySet()){
			errs += "- " + err.getValue()+"\n"; 
		}
		this.handleSubscriptionRegistrationError(errs);
	}

    /**
     * Upgrading everything is the same as checking for updates, including the skip when the update
     * dialog is already showing.
     */
    @Override
    public void handleUpgradeAll() {
        this.handleCheckUpdates();
    }
}
