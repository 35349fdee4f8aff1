package it.quariza;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import it.quariza.preferences.AppSettingsManager;
import it.quariza.treenewsstand.TreeQuarizaApplication;
import stubs.server.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule: starts the web-service stand-in on a free port, points the app's setting at it and
 * forgets the process-wide web service, settings, decoded video URLs and reader of earlier tests.
 */
public class StandIn extends ExternalResource {

	public WebServiceStandIn server;

	@Override
	protected void before() throws Throwable {
		server = new WebServiceStandIn(new File("stubs/data"));
		int port = server.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pxbws_url", "http://localhost:" + port).commit();
		staticField(TreeQuarizaApplication.class, "mWebServices").set(null, null);
		staticField(AppSettingsManager.class, "instance").set(null, null);
		staticField(it.quariza.objects.videoembedded.VideoUrlCache.class, "mInstance").set(null, null);
		QuariZaApplication.readerNotActive();
		QuariZaApplication.readerDestroyed();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Changes an app setting for this test. */
	@SuppressWarnings("unchecked")
	public static void setting(String key, Object value) throws Exception {
		Field settings = AppSettingsManager.class.getDeclaredField("settings");
		settings.setAccessible(true);
		((Map<String, Object>) settings.get(AppSettingsManager.getInstance(RuntimeEnvironment.getApplication()))).put(key, value);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static Field staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
