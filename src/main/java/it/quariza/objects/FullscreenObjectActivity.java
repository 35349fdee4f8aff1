package it.quariza.objects;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import it.quariza.QuariZaApplication;
import it.quariza.preferences.AppSettingsManager;

/**
 * Full-screen activity of a page object. It rotates freely when the setting named by
 * getPreferenceKeyForFreeRotation is true, else it keeps the app's fixed orientation.
 */
public abstract class FullscreenObjectActivity extends FragmentActivity {

	public abstract String getPreferenceKeyForFreeRotation();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Object freeRotation = AppSettingsManager.getInstance(this).getPreferenceForKey(getPreferenceKeyForFreeRotation());
		Integer orientation = Boolean.TRUE.equals(freeRotation) ? null : QuariZaApplication.teldeViaApplication().fixedOrientation();
		if (orientation != null) {
			setRequestedOrientation(orientation);
		}
	}
}
