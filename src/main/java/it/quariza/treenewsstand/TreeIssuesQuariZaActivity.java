/*
 * Hosts the newsstand, library and web-content tabs of a support ActionBar, showing one fragment
 * at a time inside a single container, and answers which magazines are visible, downloadable or
 * valid for a subscription. onCreate reads the app settings, builds the TreeIssuesController (with
 * restored subscription credentials when subscriptions are on) and, on a fresh start, builds the
 * tabs and adds every fragment hidden. onStart then shows the fragment of the selected tab and
 * only afterwards makes this activity the tab listener, so later tab switches drive
 * setupFragmentVisibility. The webTabs list is shared state: each entry's ExtraTab tag holds the
 * URL that doubles as its WebFragment tag, so customizeActionBar must fill it before createUI
 * reads it. Magazine queries walk the tree from Shared.getTreeModel, filter folders by the model's
 * credentials and map issue ids back to Magazine objects.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.quariza.BaseQuariZaActivity;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.library.LibraryFragment;
import it.quariza.market.Store;
import it.quariza.newsstand.Newsstand;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.preferences.QuariZaPreferenceActivity;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.security.Security.Credentials;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.services.Analytics;
import it.quariza.services.WebServices;
import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.LoginDialog;
import it.quariza.subscriptions.RegistrationDialog;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitoringObservable;
import it.quariza.treenewsstand.utils.StringUtils;
import it.quariza.treenewsstand.utils.WeakHandler;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;
import it.quariza.webtab.ExtraTab;
import it.quariza.webtab.MyTabView;
import it.quariza.webtab.TabsProcessor;
import it.quariza.webtab.WebFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the tab callbacks, the implemented interfaces route newsstand updates, dialog button
 * clicks, folder navigation and credential storage into this one activity, which keeps the
 * controller and credentials they share.
 */
public class TreeIssuesQuariZaActivity extends BaseQuariZaActivity implements

        /*
         * This is a non-swipable ActionBar Tabs triggered by Tabs selection.
         */
        ActionBar.TabListener,
        BackStage,
        NetworkMonitoringObservable,
        NavigationDelegate,
        CredentialsSource,
        /*
         * used by {@link RegistrationDialog} to notify this
         * activity when user has completed its registration form
         */
        RegistrationDialog.NoticeDialogListener,
        LoginDialog.LoginNoticeDialogListener,
        ActivationDialog.NoticeActivationDialogListener,
        LoginEventSource,
        MenuItem.OnMenuItemClickListener,
        Newsstand.NewsstandCallback
{
    // Preference key holding the play store url
    public final static String KEY_PLAY_URL = "play_url";

    /**
     * Tags for fragments
     */
    public static final String NEWSSTAND_FRAGMENT_TAG = "newsstand_fragment";
    /**
     * The newsstand and library tags are also stored as their tabs' tags, so
     * setupFragmentVisibility can map a selected tab to its fragment by plain string equality; web
     * fragments use their ExtraTab URL as tag instead.
     */
    public static final String LIBRARY_FRAGMENT_TAG = "library_fragment";
    public static final String WEB_FRAGMENT_TAG = "web_fragment";

    /**
     * Private preference: device OpenUDID
     */
    private static final String KEY_PREF_OPENUDID = "pxb_device_openudid";


    /**
     * Contains the play store url
     */
    public static String PLAY_URL;


    public static enum IssuesQuariZaActivityTabs
    {
        NEWSSTAND_TAB,
        LIBRARY_TAB,
        WEB_TAB,
        INVALID_TAB
    }

    // controller of the issues
    private TreeIssuesController controller;
    /**
     * Created in onCreateOptionsMenu; onOptionsItemSelected and onPrepareOptionsMenu dereference
     * it, so they rely on the menu having been created first.
     */
    private NewsstandMenu newsstandMenu;

    private final static String TAG = "TreeIssuesQuariZaActivity";

    // navigation and action bar tabs
    protected Tab newsstandTab;
    /**
     * Both tabs are built once and reused, since customizeActionBar only creates them while null;
     * handleNavigateBackPressed compares the selected tab to newsstandTab by identity.
     */
    protected Tab libraryTab;

    // list of all the web view tabs
    List<Tab> webTabs = new ArrayList<Tab>();

    // list of extra tabs
    List<ExtraTab> tabs_list = null;

    // network monitoring
    private NetworkUtils.NetworkMonitor networkMonitor;

    /**
     * Set in onSaveInstanceState and cleared in onRestoreInstanceState, so it is true only between
     * a state save and the next restore.
     */
    boolean instanceStateSaved = false;

    /*
     * Subscriptions Users Validation
     */
    private SubscriptionUserCredentials sub_credentials;
    /**
     * Read once in onCreate; it decides whether the controller is built with credentials restored
     * from storage.
     */
    private boolean sub_enabled = false;
    private Boolean disableIssuesOnLogout = false;

    /**
     * Set in onCreate and cleared in onResume only when no reader instance exists, so it stays
     * true while a live ReaderActivity is being brought back to front.
     */
    boolean from_on_create = false;
    
    // used to save and restore selected tab
    private static final String TAB_SELECTED_IDX = TAG + ".TAB_SELECTED_IDX";
    /**
     * Both keys are prefixed with TAG, e.g. "TreeIssuesQuariZaActivity.TAB_SELECTED_IDX", which
     * keeps them apart from other keys written into the same saved-state Bundle.
     */
    private static final String TAB_SELECTED_TAG = TAG + ".TAB_SELECTED_TAG";

    /**
     * Gives each tab a listener while it is added in customizeActionBar without running this
     * activity's callbacks; setupActionBarTabsListener swaps in the real listener from onStart,
     * once the fragments have been added.
     */
    static final ActionBar.TabListener dummyListener
            = new ActionBar.TabListener()
    {
        public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft)
        {

        }

        public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft)
        {
        }

        public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft)
        {
        }

    };

    // Saves the selected tab
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Flagged before super so the flag is already set while the base class and fragments save
        // their state.
        instanceStateSaved = true;
        super.onSaveInstanceState(bundle);
        // Saves both the navigation index and, below, the selected tab's tag as a string; for web
        // tabs that string is the ExtraTab's toString, not its URL.
        bundle.putInt(TAB_SELECTED_IDX, getSupportActionBar().getSelectedNavigationIndex());

        ActionBar.Tab t = getSupportActionBar().getSelectedTab();

        // getTag().toString() needs every tab to carry a tag; each tab built in this class sets
        // one.
        if (t != null)
            bundle.putString(TAB_SELECTED_TAG, t.getTag().toString());

    }
    
    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // Cleared after super has restored the fragments, closing the window opened in
        // onSaveInstanceState.
        instanceStateSaved = false;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change can rebuild the tab strip, which may then collapse tabs into a
        // drop-down, so the no-collapse flag is set again.
        disableCollapsibleTabs();
    }

    /**
     * Called by the Newsstand this activity observes (registered in onCreate); credentials are
     * refreshed on every update, whatever the error flag says.
     */
    public void newsstandUpdated(Newsstand newsstand, List <Magazine> mags, boolean error)
    {
        Log.d("TST","Newsstand did update");
        getController(this).refreshCredentials();
    }

    /**
     * No action is taken here when an issue is bought.
     */
    public void issuePurchased(Newsstand newsstand, Magazine mag)
    {

    }

    /**
     * Reaches the support action bar's private "mTabScrollView" field by reflection and calls its
     * setAllowCollapse(false), so tabs never turn into a drop-down; any failure, including a null
     * field value or a missing member, is caught and only logged, which is why lifecycle methods
     * can call it repeatedly.
     */
    private void disableCollapsibleTabs()
    {
        try {
            Field actionViewField = getSupportActionBar().getClass().getDeclaredField("mTabScrollView");
            actionViewField.setAccessible(true);
            Object mTabScrollView = actionViewField.get(getSupportActionBar());
            Method setAllowCollapse = mTabScrollView.getClass().getDeclaredMethod("setAllowCollapse", boolean.class);
            setAllowCollapse.setAccessible(true);
            setAllowCollapse.invoke(mTabScrollView, false);

        } catch(Exception e) {
            DLog.e("HACK", "Error while disabling actionbar collapsible tabs");
        }
    }

    /**
     * Returns false if the action bar throws while removing tabs; webTabs is cleared on the same
     * path so getFragmentTags and createUI no longer see the removed web tabs.
     */
    private boolean clearActionBar() {
        // Initialization
        boolean cleared = true;
        try {

            getSupportActionBar().removeAllTabs();
            webTabs.clear();

        } catch (Exception e) {
            cleared = false;
            DLog.e(TAG, "action bar issue: " + e.getMessage());

        }
        return cleared;
    }

    /**
     * Procedure that get the URL string of the PlayStore of the application
     */
    public String get_play_url()
    {
        // Initialization
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Start processing
        return sharedPreferences.getString(KEY_PLAY_URL, "");
    }

    /**
     * Procedure that calculated the URL string of the PlayStore of the application
     */
    public void calculate_play_url()
    {
        // Initialization
        String lastUrl = get_play_url();

        // Start processing
        if (lastUrl.isEmpty())
        {
            // Runs only while no URL is stored under KEY_PLAY_URL; the full details URL is the
            // Play Store address plus this package name, e.g. ...details?id=<package name>.
            String url_long = "https://play.google.com/store/apps/details?id=" + getPackageName();
            // Nothing in this class writes KEY_PLAY_URL, so this request is made on every onCreate
            // until a value appears in the default preferences.
            Shared.getWebServices(this).shortUrl(url_long, this);
        }
    }

    /**
     * The newsstand singleton is fetched before anything else; then settings are read and the
     * controller built, and the tab UI is created only on a fresh start or when a restored action
     * bar has no selected tab; otherwise only the web tab list is reloaded from assets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
         /*
          * #TST we need the newsstand singleton ...
          */
        Shared.getNewsstand(this);

        DLog.d(TAG, "onCreate()");
        // Marks this pass as coming from onCreate; onResume clears it unless a reader is brought
        // back to front.
        from_on_create = true;

        /*
         *  TODO: Remove StrictMode
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            // A permitAll thread policy switches off StrictMode checks on this thread, so disk or
            // network work on the main thread raises no StrictMode penalty; applied only above API
            // level 9.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (savedInstanceState != null)
        {
            Log.d(TAG, "======================================= ACTIVITY RESTORING =======================================");
            Log.d(TAG, savedInstanceState.toString());
        }
        else
        {
            Log.d(TAG, "======================================= CREATING ACTIVITY =======================================");
        }


        // setContentView must come before createUI, because every fragment is added into
        // R.id.fragmentContainer from that layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.issues_activity_layout);


        // Starts the one-time registration with the web service; it repeats on later launches
        // until a call succeeds.
        appRegistration();

        // Unboxing a null preference into the boolean field throws NullPointerException, which is
        // caught to mean "disabled"; a value of another type would raise ClassCastException, which
        // is not caught.
        try {
            // #TST we need try/catch to check if we have the entry in the settings
            sub_enabled = (Boolean) getAppSettingsManager().getPreferenceForKey("ext_subscriptions_enabled");
        }
        catch (NullPointerException ignore)
        {
            sub_enabled = false;
        }

        // Cast into a Boolean object, so a missing setting stays null here instead of throwing.
        disableIssuesOnLogout = (Boolean) getAppSettingsManager().getPreferenceForKey("disable_issues_on_logout");

        // start monitoring network status
        networkMonitor = new NetworkUtils.NetworkMonitor(getApplicationContext());

        // With subscriptions on, credentials saved earlier are handed to the controller so a
        // logged-in user stays logged in across launches.
        if (sub_enabled)
        {
            /*
             * ripristino le credenziali salvate
             */
            SubscriptionUserCredentials savedCredentials = SubscriptionUserCredentials.restore(this);
            controller = TreeIssuesController.create(this, this, savedCredentials);

        }
        else
        {
            controller = TreeIssuesController.create(this, this);
        }

        // Calculates the play store url
        calculate_play_url();

        //Force orientation
        forceOrientation();

        // ActionBar (with Tabs) customization
        if (savedInstanceState == null)
        {
            // customizeActionBar must run first: its process_web_views fills webTabs, which
            // createUI iterates to create one WebFragment per web tab.
            customizeActionBar();
            createUI();

            /*
             * Registering this activity as an observer of newsstand updated event.
             */
            Shared.getNewsstand(this).addObserver(this);

            /*
             * Check the online magazines of the newsstand.
             */
            Shared.getNewsstand(this).checkOnlineMagazines();
        }
        else
        {
            // A restored activity whose action bar has no selected tab gets the full build again,
            // as on a fresh start, including the online magazine check.
            if (getSupportActionBar().getSelectedTab() == null)
            {
                customizeActionBar();
                createUI();
                /*
                 * Check the online magazines of the newsstand.
                 */
                Shared.getNewsstand(this).checkOnlineMagazines();
            }
            else
            {
                // Only tabs_list is reloaded here; the fragments restored by the framework are
                // reused as they are.
                setupWebTabsList();

                Log.d(TAG,"Activity Restored:");
                debugFragmentManager();
                // nothing to do here ...

            }
        }
    }

    /**
     * Adds every content fragment in one transaction, each hidden, so switching tabs later only
     * toggles visibility and keeps each fragment's state; onStart shows the selected one.
     */
    protected void createUI()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment newsstandFragment = new TreeNewsstandFragment();
        ft.add(R.id.fragmentContainer, newsstandFragment, NEWSSTAND_FRAGMENT_TAG);
        ft.hide(newsstandFragment);

        Fragment libraryFragment = new LibraryFragment();
        ft.add(R.id.fragmentContainer, libraryFragment, LIBRARY_FRAGMENT_TAG);
        ft.hide(libraryFragment);

        // Web fragments are tagged with their URL, so two ExtraTabs with the same URL get the same
        // tag and findFragmentByTag cannot tell them apart.
        for (Tab webTab : webTabs)
        {
            ExtraTab item = (ExtraTab) webTab.getTag();

            String url = item.getUrl();
            Fragment webFragment = WebFragment.newInstance(url);
            ft.add(R.id.fragmentContainer, webFragment, url);
            ft.hide(webFragment);
        }
        // commit() is asynchronous, so the fragments are attached on a later pass of the main
        // thread, not by the time this method returns.
        ft.commit();
    }

    /**
     * Reinitialises the store, then after super.onStart shows only the selected tab's fragment and
     * finally hands tab events to this activity; swapping the listener last means the visibility
     * set here is not repeated by a selection callback.
     */
    @Override
    protected void onStart()
    {
        DLog.d(TAG, "onStart");

        disableCollapsibleTabs();

        /*
         * reinitialize the store, if available.
         */
        try
        {
            // The store may not exist yet if the newsstand has not finished initialising; that
            // case is logged, and any exception from reinit is printed and swallowed so startup
            // continues.
            Store s = Shared.getNewsstand(this).getStore();

            if (s != null)
            {
                s.reinit();
            }
            else
                Log.d(TAG, "Newsstand store non initialized yet");
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        disableCollapsibleTabs();

        super.onStart();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // #TST Remember to call commit ...
        setupFragmentVisibility(ft);

        // setupFragmentVisibility only queues show and hide calls; this commit is what applies
        // them.
        ft.commit();
        setupActionBarTabsListener();
    }

    @Override
    protected void onRestart()
    {
        DLog.d(TAG, "onRestart()");

        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        DLog.d(TAG, "onResume()");

        debugFragmentManager();

        disableCollapsibleTabs();

        super.onResume();

        disableCollapsibleTabs();

        // Paired with stopMonitoring in onStop, so network changes are watched only while the
        // activity is in the foreground.
        networkMonitor.startMonitoring(getApplicationContext());

        /*
         * Bring the reader back to front if it is still alive
         */
        ReaderActivity ra = QuariZaApplication.getReaderReferenceInstance();

        // A ReaderActivity reference held by the application means a reader is still alive, so the
        // user is returned to it instead of staying on the issue list.
        if (ra !=null)
        {
            Intent readerIntent = new Intent(this, ReaderActivity.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT moves the existing ReaderActivity of this task to the
            // front instead of starting a new one.
            readerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(readerIntent);
        }
        else
        {
            /*
             * No reader to restore: clear the on-create flag.
             */
            from_on_create = false;
        }


        // Runs on every resume, whether or not the reader was brought forward, so the tree model's
        // observers are told to refresh with current data.
        getTreeModel().notifyChanged();

    }

    @Override
    public void triggerUpdaterDialog()
    {
        // The update check is not called directly; it is posted as a Runnable through a
        // WeakHandler and runs when that handler processes it.
        new WeakHandler().post(new Runnable() {

            @Override
            public void run()
            {
                getController().handleCheckUpdates();
            }

        });
    }

    @Override
    protected void onPause()
    {
        disableCollapsibleTabs();

        DLog.d(TAG, "onPause()");

        super.onPause();

        disableCollapsibleTabs();
    }

    @Override
    protected void onStop()
    {
        DLog.d(TAG, "onStop()");
        // Stopping before super.onStop ends the monitoring started in onResume while the activity
        // is still fully valid.
        networkMonitor.stopMonitoring(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        DLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }


    /**
     * The settings item opens preferences through onMenuItemClick; a new NewsstandMenu is built on
     * each menu creation with the current controller and adds its own items to the same menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.issues_actions, menu);
        MenuItem settingsItem = menu.findItem(R.id.settings);
        settingsItem.setVisible(true);
        settingsItem.setOnMenuItemClickListener(this);
        newsstandMenu = new NewsstandMenu(this, getController());
        newsstandMenu.onCreateOptionsMenu(menu, inflater);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The newsstand menu gets first chance at every item; only items it declines reach the
        // base class.
        return newsstandMenu.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Registered only on the settings item, so every click that arrives here opens the preference
     * screen.
     */
    public boolean onMenuItemClick(MenuItem item)
    {
        startActivity(new Intent(this, QuariZaPreferenceActivity.class));
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back first tries to close an open folder in the newsstand tab; if nothing closes,
     * moveTaskToBack(true) sends the whole task to the background instead of finishing the
     * activity. Back always returns true, so the default finish never runs; other keys go to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean didHandle = handleNavigateBackPressed();

            if (!didHandle)
            {
                moveTaskToBack(true);
            }
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        event.getKeyCode();
        event.getAction();

        return super.dispatchKeyEvent(event);


    }

    /**
     * This method say if the private area is available to be displayed or not
     *
     * @return boolean
     */
    public static boolean isPrivateAreaEnabled(Activity act)
    {
        // A missing "private_area_enabled" setting means false; a non-Boolean value would throw
        // ClassCastException, which is not caught.
        boolean privateAreaEnabled = false;

        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(act);

        Boolean privateAreaEnabledPref = (Boolean) appSettingsManager.getPreferenceForKey("private_area_enabled");

        if (privateAreaEnabledPref != null)
        {
            privateAreaEnabled = privateAreaEnabledPref;
        }

        return privateAreaEnabled;
    }

    // Procedure that manage the availability of the library
    public static boolean shouldHideLibrary(Activity act)
    {
        // Initialization
        boolean shouldHideLibrary = false;

        // Start processing
        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(act);
        // A missing "hide_library" setting means the library tab is shown; customizeActionBar
        // skips adding the library tab when this returns true.
        Boolean shouldHideLibraryPref = (Boolean) appSettingsManager.getPreferenceForKey("hide_library");
        if (shouldHideLibraryPref != null)
        {
            shouldHideLibrary = shouldHideLibraryPref;
        }

        return shouldHideLibrary;
    }

    /**
     * Switches the bar to tab mode, creates the newsstand and library tabs once, adds them, then
     * appends the web tabs; which tab starts selected depends on bundled content. Example: with 2
     * magazines bundled in assets, the newsstand is added unselected and the library added
     * selected; with none, the newsstand is selected.
     */
    protected void customizeActionBar()
    {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        if (newsstandTab == null)
        {
            newsstandTab = getSupportActionBar().newTab().setText(R.string.newsstand)
                .setIcon(R.drawable.newsstand).setTabListener(dummyListener);
            newsstandTab.setTag(NEWSSTAND_FRAGMENT_TAG);
        }

        if (libraryTab == null)
        {
            libraryTab = getSupportActionBar().newTab().setText(R.string.library)
                    .setIcon(R.drawable.library).setTabListener(dummyListener);
            libraryTab.setTag(LIBRARY_FRAGMENT_TAG);
        }

        /**
         * Conta le riviste presenti all'interno dell'app (assets)
         */
        boolean magazineBundled = (PXBFilesystem.getInstance(this).numberOfBundledMagazinesInAssets() > 0);

        /*
         * Rileva se ci sono issues bundled nell'app.
         * Nel caso ve ne siano seleziona la library, altrimenti il newsstand
         */
        getSupportActionBar().addTab(newsstandTab, !magazineBundled);

        // *****
        // ***** NASCONDO LA LIBRERIA
        // *****
        if (!shouldHideLibrary(this))
        {
            // When magazines are bundled but the library is hidden, neither of these two tabs is
            // added with the selected flag set.
            getSupportActionBar().addTab(libraryTab, magazineBundled);
        }

        // Adds the web tabs after the fixed ones and fills webTabs, which createUI relies on.
        process_web_views();

        // setDisplayOptions(0, mask) clears both the logo and title bits, and the next line turns
        // the title back on, so the net effect is title shown and logo off.
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }



    /**
     * Replaces the placeholder listener on every tab, so from here on each selection calls
     * onTabSelected and with it setupFragmentVisibility.
     */
    public void setupActionBarTabsListener() 
    {
        ActionBar actionBar = getSupportActionBar();
        int nTabs = actionBar.getTabCount();
        for (int i = 0; i < nTabs; i++) 
        {
            Tab tab = actionBar.getTabAt(i);
            tab.setTabListener(this);
        }
    }

    /**
     * Both drawables must be BitmapDrawable or the casts throw ClassCastException; the image
     * bitmap is scaled with filtering to the pattern's exact width and height and wrapped in a new
     * drawable, so the passed-in drawable object is not modified.
     */
    private Drawable resizeDrawable(Drawable image, Drawable pattern)
    {
        image.setFilterBitmap(true);
        Bitmap imageBitmap = ((BitmapDrawable)image).getBitmap(); 
        // Converting the drawable to bitmap due to resizing issue 
        Bitmap patternBitmap = ((BitmapDrawable) pattern).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(imageBitmap, patternBitmap.getWidth(), patternBitmap.getHeight(), true); 
         // Scale it to the size of the pattern
        image = new BitmapDrawable(getResources(), bitmapResized);

        return image; 
    } 

    /**
     * Looks up a drawable resource by name in the application package; Resources.getIdentifier
     * returns 0 when no drawable has that name.
     */
    public int getResId(String variableName, Class<?> c) 
    {
        Resources r = this.getResources(); 

        DLog.d(TAG, variableName + " " + this.getApplication().getPackageName());
        return r.getIdentifier(variableName, "drawable", this.getApplication().getPackageName());
    }

    /**
     * tabs_list is reset to null first, so a failed read leaves null rather than an older list; an
     * IOException from the assets yields false and no web tabs.
     */
    private boolean setupWebTabsList() 
    {
        TabsProcessor tabs_processor = new TabsProcessor(this);
        this.tabs_list = null;
        boolean tabsLoaded = true;
        try
        {
            this.tabs_list = tabs_processor.getExtraTabsFromAssets();
        } 
        catch (IOException e) 
        {
            tabsLoaded = false;
            DLog.d(TAG, "no webview tabs found!");
        }
        return tabsLoaded;
    }

    /**
     * For each ExtraTab from assets, builds a custom tab view with a localised title, a drawable
     * icon looked up by name and the configured size, tags the tab with the ExtraTab so its URL
     * can be recovered later, and adds it unselected while also appending it to webTabs.
     */
    private void process_web_views()
    {
        setupWebTabsList();

        if (this.tabs_list != null)
        {
            for (ExtraTab item : this.tabs_list) 
            {
                DLog.d(TAG, item.getTitle());
                MyTabView my_tab_view = (MyTabView) getLayoutInflater().inflate(R.layout.web_tab, null);
                String key = item.getTitle();
                String title = null;
                
                try {
                    // The title is used as a string resource name; if none matches, getIdentifier
                    // gives 0, getString(0) throws, and the raw title is shown. Example: a tab
                    // titled "news" with no string resource named "news" displays "news".
                    title = getStringResourceByName(key);
                }
                catch (Exception e) {
                    // We do not want to crash on missed strings from the bundle string file.
                    title = key;
                }
                
                my_tab_view.setTitle(title);
                my_tab_view.setIcon(getResId(item.getIcon(), Drawable.class));
                my_tab_view.setSize(item.getSize());

                ActionBar.Tab tab = getSupportActionBar().newTab().setTag(item)
                        .setTabListener(dummyListener)
                        .setCustomView(my_tab_view);

                this.webTabs.add(tab);

                getSupportActionBar().addTab(tab, false);
            }
        }
    }

    /**
     * Throws Resources.NotFoundException when no string resource has this name, since
     * getIdentifier then returns 0; process_web_views depends on that exception to fall back to
     * the raw name.
     */
    private String getStringResourceByName(String name) throws Exception
    {
        String packageName = this.getPackageName();
        int resId = getResources().getIdentifier(name, "string", packageName);
        return getString(resId);
    }



    /** ActionBarTabs Listeners **/
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

        /*
         * Here we can check which tab is the current one
         * masking and unmasking fragments only where
         * needed.
         *
         * Re-selezionando un tab del web, devo reloadare la webview
         */
        Log.d(TAG,"onTabReselected");
        // Only web tabs react to reselection: the WebFragment registered under the tab's URL is
        // reset; the newsstand and library tabs do nothing.
        debugFragmentManager();

        Object selectedTabTag = tab.getTag();
        if (selectedTabTag instanceof ExtraTab)
        {
            String url = ((ExtraTab) selectedTabTag).getUrl();
            // Assumes createUI added a WebFragment under this URL; if none exists the lookup
            // returns null and the reset call throws NullPointerException.
            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(url);
            webFragment.reset();
        }

    }

    // Debug hook, intentionally empty
    private void debugFragmentManager()
    {
    }

    /**
     * Maps the selected tab to a fragment tag (the URL for web tabs, the tag string otherwise),
     * then shows the fragment with that tag and hides all the others; tags with no fragment are
     * skipped. A tab must be selected, or getTag is called on null. The caller owns ft and must
     * commit it. Example: selecting the library tab yields "library_fragment", so the library is
     * shown and the newsstand and every web fragment are hidden.
     */
    protected void setupFragmentVisibility(FragmentTransaction ft)
    {
        /*
         * Prendo il fragment attualemente selezionato, questo deve essere sempre visibile.
         */

        Tab selectedTab = getSupportActionBar().getSelectedTab();

        /*
         * il tag che identifica il fragment può essere un ExtraTab oppure direttamente una stringa
         * nel caso di Newsstand o Library.
         */
        Object selectedTabTag = selectedTab.getTag();
        String selectedTag;
        if (selectedTabTag instanceof ExtraTab)
        {
            selectedTag = ((ExtraTab) selectedTabTag).getUrl();
        }
        else
        {
            selectedTag = selectedTabTag.toString();
        }

        /*
         * Se uno dei tab è quello selezionato deve essere mostrato in foreground
         * gli altri devono essere nascosti.
         *
         * NOTA: ricordarsi sempre il ft.commit()
         * 
         */
        List<String> fragmentTags = getFragmentTags();
        Fragment f;


        for (int i = 0; i < fragmentTags.size(); i++)
        {
            String tag = fragmentTags.get(i);
            boolean shouldBeShown;

            shouldBeShown = tag.equals(selectedTag.toString());

            f = getSupportFragmentManager().findFragmentByTag(tag);

            if (f != null) {
                if (shouldBeShown)
                {
                    ft.show(f);
                }
                else
                {
                    ft.hide(f);
                }
            }
        }



    }

    // permette di andare a prendere i tag di tutti i fragment nell'activity che controllano la tab bar
    private List<String> getFragmentTags()
    {
        // Tags come in a fixed order, newsstand then library, then web URLs in webTabs order;
        // after webTabs is cleared only the two fixed tags remain.
        List<String> tags = new ArrayList<String>();

        tags.add(NEWSSTAND_FRAGMENT_TAG);
        tags.add(LIBRARY_FRAGMENT_TAG);

        for (Tab webTab : webTabs)
        {
            ExtraTab item = (ExtraTab) webTab.getTag();

            String url = item.getUrl();
            tags.add(url);
        }
        return tags;

    }

    /**
     * The action bar supplies ft and executes it as part of the tab switch; since onTabUnselected
     * does nothing, hiding the old fragment happens entirely inside setupFragmentVisibility.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        Log.d(TAG,"onTabSelected");
        setupFragmentVisibility(ft);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        Log.d(TAG,"onTabUnselected");
    }

    /**
     * Registers the app once per install: the "app_registration" preference defaults to "NOT", the
     * web call runs on a background thread with the application context, and "OK" is written only
     * when it returns true, so a failed call is retried on the next onCreate.
     */
    private void appRegistration()
    {
        final Context context = this.getApplicationContext();
        final String bundleID = UtilsApplication.getBundleId(context);

        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);

        // Se l'App non è ancora registrata, la registro
        if (config.getString("app_registration", "NOT").equalsIgnoreCase("NOT"))
        {
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
            {

                @Override
                protected Boolean doInBackground(Void... params)
                {
                    WebServices ws = Shared.getWebServices(TreeIssuesQuariZaActivity.this);
                    return ws.appRegistration(context, bundleID);
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (result)
                    {
                        // Runs on the main thread after the background call; commit() writes the
                        // preference synchronously.
                        edit.putString("app_registration", "OK").commit() ;
                    }
                }
            };
            // Execute the network retrieval task in the background.
            task.execute();
        }
    }

    @Override
    public NetworkUtils.NetworkStatusObservable getNetworkMonitorObservable()
    {
        // Returns the monitor created in onCreate, whose monitoring runs only between onResume and
        // onStop.
        return networkMonitor;
    }

    /**
     * Lets callers holding only an Activity reach this activity's state; any other activity type
     * throws UnsupportedOperationException.
     */
    public static TreeIssuesState getState(Activity a)
    {
        if (!(a instanceof TreeIssuesQuariZaActivity))
            throw new UnsupportedOperationException();

        return ((TreeIssuesQuariZaActivity) a).getState();
    }

    /**
     * Same check as getState(Activity), returning the controller created in onCreate.
     */
    public static TreeIssuesController getController(Activity a)
    {
        if (!(a instanceof TreeIssuesQuariZaActivity))
            throw new UnsupportedOperationException();

        return ((TreeIssuesQuariZaActivity) a).getController();
    }

    public TreeIssuesState getState()
    {
        return getController().getState();
    }

    /*
     * Get Model Tree everywhere
     */
    public TreeNewsstandModel getTreeModel()
    {
        return Shared.getTreeModel(this);
    }

    /**
     * Looks one level deep only: keeps direct children that are leaves and not folder descriptors,
     * with no permission check on the credentials.
     */
    private List<Tree<FileDesc>> searchVisibleList(Tree<FileDesc> tItem)
    {
        List<Tree<FileDesc>> result = new ArrayList<Tree<FileDesc>>();

        for (Tree<FileDesc> t : tItem.getChildren())
        {
            if (t.isLeaf() && !t.getContent().isFolderDesc())
                result.add(t);
        }

        return result;
    }

    /**
     * Recursive, permission-aware search: the node itself must be an allowed folder, else the
     * result is empty, and only allowed subfolders are entered. Example: an allowed root holding
     * issue A, allowed folder F with issue B, and disallowed folder G with issue C gives [A, B]; a
     * null node gives an empty list.
     */
    private List<Tree<FileDesc>> searchVisibleNode(Tree<FileDesc> tItem)
    {
        List<Tree<FileDesc>> result = new ArrayList<Tree<FileDesc>>();

        Credentials credentials = getTreeModel().getCredentials();

        if (tItem != null && tItem.getContent() != null && tItem.getContent().isFolderDesc() && tItem.getContent().isAllowed(credentials))
        {
            for (Tree<FileDesc> t : tItem.getChildren())
            {
                if (t.isLeaf() && !t.getContent().isFolderDesc())
                    result.add(t);
                else if (t.getContent().isFolderDesc())
                    result.addAll(searchVisibleNode(t));
            }
        }

        return result;
    }

    public List<Magazine> getIssuesForUpdate()
    {
        return getController().magazineToUpdate();
    }

    /**
     * A root without content is treated as a synthetic top level and searched one level deep
     * without permission checks; otherwise the permission-aware recursive search is used. Issue
     * ids are then matched case-insensitively against the model's magazine list, and ids with no
     * matching magazine are dropped.
     */
    public List<Magazine> getAllMagsInNewsstand()
    {
        Tree<FileDesc> tree = getTreeModel().getTree();
        List<Tree<FileDesc>> result;

        if (tree != null && tree.getContent() == null)
            result = searchVisibleList(tree);
        else
            result = searchVisibleNode(tree);

        List<Magazine> l = getTreeModel().getData();



        List<Magazine> resultM = new ArrayList<Magazine>();
        for (Tree<FileDesc> m : result)
        {
            Magazine mag = findInMagList(m.getContent().getIssueId(), l);
            if (mag != null)
                resultM.add(mag);
        }

        return resultM;
    }

    /**
     * Collects issues under folders allowed for the current credentials that are purchased or free
     * and that the Library does not already hold both in its database and on the filesystem.
     * Example: a purchased issue recorded in the database but with no files on disk is included;
     * the two checks above it only log.
     */
    public List<Magazine> getVisibleIssuesFromTree()
    {
        Tree<FileDesc> tree = getTreeModel().getTree();

        List<Tree<FileDesc>> result = searchVisibleNode(tree);

        List<Magazine> l = getTreeModel().getData();



        List<Magazine> resultM = new ArrayList<Magazine>();
        for (Tree<FileDesc> m : result)
        {
            Magazine mag = findInMagList(m.getContent().getIssueId(), l);
            if (mag != null && (mag.isPurchased() || mag.isFree()))
            {
                if (Library.getInstance(this).isMagazineInDB(mag))
                    DLog.d("RESMAG solo db", mag.getIssueID());

                if (Library.getInstance(this).isMagazineOnFS(mag))
                    DLog.d("RESMAG solo fs", mag.getIssueID());

                if (!Library.getInstance(this).isMagazineInDBAndOnFS(mag))
                {
                    DLog.d("RESMAG non in entrambi", mag.getIssueID());

                    resultM.add(mag);
                }
            }
        }

        return resultM;
    }

    
    /**
     * Linear, case-insensitive search returning the first match or null; the list itself must not
     * be null.
     */
    private Magazine findInMagList(String issueId, List<Magazine> l)
    {
        for (Magazine magazine : l)
        {
            if (magazine.getIssueID().equalsIgnoreCase(issueId))
                return magazine;
        }

        return null;
    }
    
    public TreeIssuesController getController()
    {
        return this.controller;
    }

    /**
     * <p>NavigationDelegate</p>
     * <p>Returns the newsstand fragment as navigation delegate,
     * or null if it is not one.</p>
     */
    NavigationDelegate getNavigationDelegate()
    {
        // Returns null when the newsstand fragment is missing or is not a NavigationDelegate;
        // onFolderSelected and onFolderClose use the result without a null check, so they need
        // that fragment in place.
        Fragment f = getSupportFragmentManager().findFragmentByTag(NEWSSTAND_FRAGMENT_TAG);

        return f instanceof NavigationDelegate ? (NavigationDelegate) f : null;
    }

    public void onFolderSelected(String folderId)
    {
        getNavigationDelegate().onFolderSelected(folderId);
    }

    public boolean onFolderClose()
    {
        return getNavigationDelegate().onFolderClose();
    }

    /**
     * Only the newsstand tab handles back, by closing the current folder; on any other tab this
     * returns false and onKeyDown moves the task to the background.
     */
    public boolean handleNavigateBackPressed()
    {
        boolean didHandle = false;

        Tab currentTab = getSupportActionBar().getSelectedTab();

        if (currentTab == newsstandTab)
        {
            didHandle = onFolderClose();
        }
        return (didHandle);
    }

    /**
     * Null until setCredentials is called; validateMag treats null credentials as holding no
     * tokens.
     */
    public SubscriptionUserCredentials getCredentials()
    {
        return sub_credentials;
    }

    /**
     * This method used to check Subscription advanced option.
     *
     * @param activity The activity is current activity
     *
     * @return boolean active the advanced option otherwise it's not.
     */
    public static Boolean isSubscriptionEnabled(Activity activity)
    {
        boolean subscriptionEnabled = false;

        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(activity);
        Boolean subscriptionEnabledPref = (Boolean) appSettingsManager.getPreferenceForKey("ext_subscriptions_enabled");


        if (subscriptionEnabledPref != null)
        {
            subscriptionEnabled = subscriptionEnabledPref;
        }


        return subscriptionEnabled;
    }

    public static Boolean isSubscriptionRegistrationEnabled(Activity activity)
    {
        boolean subscriptionRegistrationEnabled = false;
        try {
            AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(activity);
            String subscriptionEnabledPref = (String) appSettingsManager.getPreferenceForKey("ext_subscription_reg_form");

            if (subscriptionEnabledPref != null)
            {

                if (subscriptionEnabledPref.startsWith("http") || subscriptionEnabledPref.startsWith("HTTP"))
                    subscriptionRegistrationEnabled = true;
                else
                    subscriptionRegistrationEnabled = false;
            }
        }
        catch (Exception ignore)
        {

        }
        return subscriptionRegistrationEnabled;
    }

    /**
     * Reads the setting on every call, unlike the sub_enabled field captured once in onCreate.
     */
    @Override
    public Boolean isSubEnabled()
    {
        return TreeIssuesQuariZaActivity.isSubscriptionEnabled(this);
    }

    /**
     * per ogni magazine eseguo dei controlli sulla sua validita:
     *  - free
     *  - presente in newsstand gratuito
     *  - token legituimizzati
     */
    public boolean validateMag(Magazine mag)
    {
        // Free issues pass at once; a paid issue also passes if the newsstand's own copy with the
        // same id (case-insensitive) is free. Otherwise the credential tokens are checked against
        // the issue, and on a match they are attached to the magazine as a side effect. The whole
        // newsstand list is rebuilt on every call.
        boolean z = true;

        if (!mag.isFree())
        {

            Magazine newsstmag;

            /*
             * is this magazine valid?
             */
            for (Magazine m : getAllMagsInNewsstand())
            {
                newsstmag = m;

                if (newsstmag.getIssueID().equalsIgnoreCase(mag.getIssueID()))
                {
                    if (newsstmag.isFree())
                    {
                        return true;
                    }
                }
            }
            /*
             * #TST: Da qui in avanti possiamo supporre che il contenuto non sia gratuito
             * ma che la source di questa decisione sia presa dal newsstand, se vedi una future
             * unnecessary computation, ecco perchè ...
             */

            /*
             * creo una lista con tutti gli id.
             * se contiene l'issueId dell'issue successivamente cliccata ho il permesso di dovnloadare
             * e quindi attivare quel titolo, altrimenti no.
             */
            List<ExternalSubscription> token_list = new ArrayList<ExternalSubscription>();

            SubscriptionUserCredentials c = getCredentials();
            if (c != null)
            {
                if (c.getData() != null)
                    token_list.addAll(c.getData());
            }

            // An empty token list is passed when no credentials or no data are held, so validation
            // then runs against no tokens.
            boolean validForSubscription = ExternalSubscription.validateIssueId(token_list, mag);

            if (validForSubscription)
                mag.setExtTokens(token_list);

            /*
             * se ho sottoscrizioe devo controllare il legamento tra subtokens
             * altrimenti non controllo nulla.
             */
            z = !(isSubEnabled() && !validForSubscription);
        }

        return z;
    }

    @Override
    public void setCredentials(SubscriptionUserCredentials credentials)
    {
        sub_credentials = credentials;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        dialog.getDialog();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }

    /**
     * Both fields must be non-empty before trimming, so a username of spaces passes this check but
     * reaches the controller as "" after trim; the password is not trimmed and goes through
     * StringUtils.MD5Encode. On empty input the dialog stays open; otherwise it is dismissed and
     * the soft keyboard is toggled.
     */
    @Override
    public void onDialogLoginPositiveClick(DialogFragment dialog)
    {
        Dialog dlg = dialog.getDialog();
        EditText usernameText = (EditText)dlg.findViewById(R.id.username);
        EditText passwordText = (EditText)dlg.findViewById(R.id.password);

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        if (!username.isEmpty() && !password.isEmpty())
        {
            // AsyncTask call ...
            controller.handleSubscriptionLoginEntered(username.trim(), StringUtils.MD5Encode(password));
            dialog.dismiss();
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        }
    }

    @Override
    public void onDialogLoginNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }

    /**
     * The code is trimmed before the empty check, so input of only spaces is rejected and the
     * dialog stays open; fromLogin is forwarded to the controller unchanged.
     */
    @Override
    public void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin)
    {
        Dialog dlg = dialog.getDialog();
        EditText code_text_edit = (EditText) dlg.findViewById(R.id.code);

        String code = code_text_edit.getText().toString().trim();

        if (code != null && !code.isEmpty())
        {
            // AsyncTask call ...
            controller.handleSubscriptionActivationEntered(code, fromLogin);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            dialog.dismiss();
        }
    }

    @Override
    public void onDialogActivationNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }

    public static boolean isDownloadAllEnabled(Activity activity) 
    {
        boolean downloadAllEnabled = false;

        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(activity);
        // A missing "download_all_contents" setting means false; a non-Boolean value would throw
        // ClassCastException.
        Boolean downloadAllEnabledPref = (Boolean) appSettingsManager.getPreferenceForKey("download_all_contents");
        if (downloadAllEnabledPref != null)
        {
            downloadAllEnabled = downloadAllEnabledPref;
        }

        return downloadAllEnabled;
    }

    public void didLoggedIn(String username)
    {
        // Analytics may be unavailable, in which case no login event is tracked; when present the
        // event carries the username as label and -1 as value.
        Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();

        if (analytics != null)
        {
            // new Accounting system
            analytics.trackEvent("android", "login", username, -1L);
        }

        JSONObject props = new JSONObject();

        try
        {
            props.put("app", this.getApplicationContext().getString(R.string.app_name));
            props.put("user", username);
        }
        catch (JSONException ignore)
        {
            DLog.e("APPLICATION", "JSON-ERROR");
        }


    }

    /**
     * Checks whether the upgrade all advanced preference is active or not.
     *
     * @param activity is the activity.
     *
     * @return boolean is active.
     */
    public static boolean isUpgradeAllEnabled(Activity activity)
    {
        boolean upgradeAllEnabled = false;

        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(activity);
        // A missing "upgrade_all_contents" setting means false, following the same pattern as the
        // other setting readers.
        Boolean upgradeAllEnabledPref = (Boolean) appSettingsManager.getPreferenceForKey("upgrade_all_contents");
        if (upgradeAllEnabledPref != null)
        {
            upgradeAllEnabled = upgradeAllEnabledPref;
        }

        return upgradeAllEnabled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // The base FragmentActivity forwards results to fragments that started the request, so no
        // handling is needed here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The framework calls onCreateOptionsMenu before this, so newsstandMenu already exists
        // when its items are prepared.
        newsstandMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
}
