package it.quariza;

import android.support.v7.app.AppCompatActivity;

import it.quariza.preferences.AppSettingsManager;

/**
 * Base of the app's screens: settings, orientation lock and visibility tracking.
 */
public class BaseQuariZaActivity extends AppCompatActivity {

	public AppSettingsManager getAppSettingsManager() {
		return AppSettingsManager.getInstance(this);
	}

	/**
	 * Applies the application's orientation lock, if any.
	 */
	public void forceOrientation() {
		Integer orientation = ((QuariZaApplication) getApplication()).fixedOrientation();
		if (orientation != null)
			setRequestedOrientation(orientation);
	}

	/**
	 * Offers the updates of the library's issues; screens that can show them override it.
	 */
	public void triggerUpdaterDialog() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		QuariZaApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		QuariZaApplication.activityPaused();
	}
}
