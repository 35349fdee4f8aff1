package it.quariza.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import it.quariza.utils.DLog;

/**
 * The app's settings, read once from the assets file settings.json: booleans, strings and arrays
 * (given as Object[]).
 */
public class AppSettingsManager {

	private static final String SETTINGS_FILE = "settings.json";
	private static AppSettingsManager instance;

	final Map<String, Object> settings = new HashMap<String, Object>();

	private AppSettingsManager(Context ctx) {
		try {
			InputStream in = ctx.getAssets().open(SETTINGS_FILE);
			JSONObject json = new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = json.get(key);
				if (value instanceof JSONArray) {
					JSONArray array = (JSONArray) value;
					Object[] values = new Object[array.length()];
					for (int i = 0; i < values.length; i++)
						values[i] = array.get(i);
					value = values;
				}
				settings.put(key, value);
			}
		} catch (Exception e) {
			DLog.e("AppSettingsManager", "settings not read: " + e.getMessage());
		}
	}

	public static synchronized AppSettingsManager getInstance(Context ctx) {
		if (instance == null)
			instance = new AppSettingsManager(ctx.getApplicationContext());
		return instance;
	}

	/**
	 * @return the setting's Boolean, String or Object[] value, or null when it is absent
	 */
	public Object getPreferenceForKey(String key) {
		return settings.get(key);
	}

	/**
	 * @return a drawable of the colour setting ("#RRGGBB"), or null when it is absent
	 */
	public ColorDrawable getColorDrawableForKey(String key) {
		Object value = settings.get(key);
		return value instanceof String ? new ColorDrawable(Color.parseColor((String) value)) : null;
	}
}
