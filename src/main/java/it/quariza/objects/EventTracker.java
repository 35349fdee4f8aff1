package it.quariza.objects;

import android.content.Context;

import it.quariza.QuariZaApplication;
import it.quariza.pages.ObjectElement;
import it.quariza.services.Analytics;

/**
 * Sends a page object's analytics event: category "object", action the object's type, label its id,
 * value the page number (from 1). Nothing is sent while the app has no analytics.
 */
public class EventTracker {

	private final Context context;

	public EventTracker(Context context) {
		this.context = context.getApplicationContext();
	}

	public void sendAnalytics(int page, ObjectElement obj) {
		Analytics analytics = context instanceof QuariZaApplication ? ((QuariZaApplication) context).getAnalytics() : null;
		if (analytics != null) {
			analytics.trackEvent("object", obj.type, obj.id, page + 1);
		}
	}
}
