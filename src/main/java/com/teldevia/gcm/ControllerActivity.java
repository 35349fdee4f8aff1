/*
 * Runs once per launch in onCreate. The analytics call is optional, and afterwards the activity
 * navigates back to the main screen, reusing that screen if it is already open.
 */
package com.teldevia.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.quariza.QuariZaApplication;
import it.quariza.services.Analytics;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

/**
 * Opened from a push notification: tracks its "trackingID", brings the user to the main screen
 * and finishes.
 */
public class ControllerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String trackingID = getIntent().getStringExtra("trackingID");
		QuariZaApplication app = QuariZaApplication.teldeViaApplication();
		// The application or the extra may be missing. In that case the event is skipped instead
		// of failing, and the navigation below still runs.
		Analytics analytics = app != null ? app.getAnalytics() : null;
		if (analytics != null && trackingID != null) {
			analytics.trackEvent("android", "notification_opened", trackingID, -1L);
		}
		// CLEAR_TOP with SINGLE_TOP reuses the existing main screen and removes whatever is
		// stacked above it, instead of stacking a new copy.
		startActivity(new Intent(this, TreeIssuesQuariZaActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
