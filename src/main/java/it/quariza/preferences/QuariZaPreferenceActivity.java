package it.quariza.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.quariza.R;

/**
 * The settings screen: notifications and clearing the contents at the next start.
 */
public class QuariZaPreferenceActivity extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
