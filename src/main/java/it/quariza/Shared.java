/*
 * Gives activities and other components shared instances of the newsstand, web services, text
 * store and tree model. Each static getter finds the Application: if it implements SharedResource
 * the app supplies the object, otherwise the SharedFallbackEnum singleton does. The fallback
 * creates a newsstand and a web service client lazily and returns null for the text store and tree
 * model. The application reference lives in the AppHolder enum, and every getter except
 * getTextStore refreshes it from the context passed in.
 */
package it.quariza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandImpl;
import it.quariza.searcher.TextStore;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.TreeNewsstand;

public class Shared {

	public interface SharedResource {
		Newsstand sharedNewsstand(Activity act);
		WebServices sharedWebServices(Context ctx);
		/**
		 * @return An {@link TextStore} or null if not available
		 */
		TextStore sharedTextStore();

		/**
		 * Obtain the {@link TreeNewsstand.TreeNewsstandModel} or null if not available
		 */
		TreeNewsstand.TreeNewsstandModel sharedTreeModel();
	}
	public interface SharedBitmapCache {
		public void clearCache();
	}
	public enum SharedFallbackEnum implements SharedResource {
		SHARED
		;
		/**
		 * Created from the first activity passed in and reused for every later activity.
		 */
		private Newsstand mNewsstand;
		@Override
		public Newsstand sharedNewsstand(Activity act) {
			if(mNewsstand == null) {
				mNewsstand = new NewsstandImpl(act);
			}
			return mNewsstand;
		}
		/**
		 * Created on first use; the ctx argument is not used.
		 */
		private static WebServices mWebServices;
		@Override
		public WebServices sharedWebServices(Context ctx) {
			if (mWebServices == null) {
				mWebServices = new WebServicesImpl();
			}
			return mWebServices;
		}
		@Override
		public TextStore sharedTextStore() {
			return null;
		}
		private final TreeNewsstand.TreeNewsstandModel treeModel = new TreeNewsstand.TreeNewsstandModel();
		@Override
		public TreeNewsstand.TreeNewsstandModel sharedTreeModel() {
			return null;
		}
	}
	/**
	 * Single-constant enum that holds the Application reference for the static getters.
	 */
	private enum AppHolder {
		SHARED;
		Application app;

		public Application getApp() {
			if(app == null) {
				// The context-free getter depends on setup, or a context-taking getter, having run
				// first.
				throw new IllegalStateException("App not set yet?!?!?!");
			}
			return app;
		}

		/**
		 * Overwrites the stored app on every call, using the activity's application or else the
		 * context's application context.
		 */
		public Application getApp(Context ctx) {
			if(ctx instanceof Activity) {
				Activity act = (Activity) ctx;
				setApp(act.getApplication());
			}
			else {
				setApp((Application)ctx.getApplicationContext());
			}
			return app;
		}

		private void setApp(Application app) {
			this.app = app;
		}

		public void setup(Application app) {
			this.app = app;

		}
	}

	public static void setup(Application app) {
		AppHolder.SHARED.setup(app);
	}
	public static Newsstand getNewsstand(Activity act) {
		Newsstand toret;
		Application app = AppHolder.SHARED.getApp(act);
		if(app instanceof SharedResource) {
			SharedResource sharedApp = (SharedResource) app;
			toret = sharedApp.sharedNewsstand(act);
		}
		else {
			toret = SharedFallbackEnum.SHARED.sharedNewsstand(act);
		}
		return toret;
	}
	public static WebServices getWebServices(Activity act) {
		WebServices webServices;
		Application app = AppHolder.SHARED.getApp(act);
		if(app instanceof SharedResource) {
			SharedResource sharedApp = (SharedResource) app;
			webServices = sharedApp.sharedWebServices(act);
		}
		else {
			webServices = SharedFallbackEnum.SHARED.sharedWebServices(act);
		}
		return webServices;
	}
/**
 * @param ctx A context that may be an Activity or not.
 */
public static WebServices getWebServices(Context ctx) {
		WebServices webServices;
		Application app = AppHolder.SHARED.getApp(ctx);
		if(app instanceof SharedResource) {
			SharedResource sharedApp = (SharedResource) app;
			webServices = sharedApp.sharedWebServices(ctx);
		}
		else {
			webServices = SharedFallbackEnum.SHARED.sharedWebServices(ctx);
		}
		return webServices;
	}
	/**
	 * The ctx argument is ignored and the stored application is used, so this throws
	 * IllegalStateException if none has been stored yet.
	 */
	public static TextStore getTextStore(Context ctx) {
		Application app = AppHolder.SHARED.getApp();
		if(app instanceof SharedResource) {
			SharedResource sharedApp = (SharedResource) app;
			return sharedApp.sharedTextStore();
		}
		return null;
	}

	public static TreeNewsstand.TreeNewsstandModel getTreeModel(Context ctx) {
		Application app = AppHolder.SHARED.getApp(ctx);
		if(app instanceof SharedResource) {
			SharedResource sharedApp = (SharedResource) app;
			return sharedApp.sharedTreeModel();
		}
		return null;
	}
}
