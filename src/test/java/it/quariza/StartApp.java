package it.quariza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.TreeNewsstand;
import it.quariza.treenewsstand.entities.Tree;
import stubs.server.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host, as Android would from the manifest: the
 * Application, then the launcher activity. The web-service stand-in is started on the shipped
 * setting's port (8089) unless one already answers there. Prints the screen's text and saves
 * target/screenshot.png (a phone's 411 x 731 dp screen, wide enough for the three tabs), then
 * opens each folder shown, prints its issues and saves its screenshot. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		WebServiceStandIn standIn = new WebServiceStandIn(new File("stubs/data"));
		try {
			standIn.start(8089);
		} catch (Exception alreadyRunning) {
			standIn = null;
		}
		TreeIssuesQuariZaActivity activity = Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup().get();
		// let the catalogue and the covers arrive
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		ActionBar bar = activity.getSupportActionBar();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < bar.getTabCount(); i++)
			screen.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(tabText(bar.getTabAt(i)))
					.append(i == bar.getSelectedNavigationIndex() ? "]" : "");
		screen.append("\nScreen:\n");
		View root = activity.findViewById(R.id.fragmentContainer);
		appendText(root, screen);
		System.out.println(screen);
		screenshot(activity, "target/screenshot.png");
		// open each folder shown at the top, print its issues, and go back
		TreeNewsstand.TreeNewsstandModel model = Shared.getTreeModel(activity);
		if (model.getTree() != null)
			for (Tree<TreeNewsstand.FileDesc> node : model.getTree().getChildren()) {
				TreeNewsstand.FileDesc folder = node.getContent();
				if (!folder.isFolderDesc() || !folder.isAllowed(model.getCredentials()))
					continue;
				activity.onFolderSelected(folder.getId());
				for (int i = 0; i < 50; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(100);
				}
				StringBuilder content = new StringBuilder("Folder " + folder.getTitle() + ":\n");
				appendText(root, content);
				System.out.println(content);
				screenshot(activity, "target/screenshot-" + folder.getId() + ".png");
				activity.onFolderClose();
			}
		if (standIn != null)
			standIn.stop();
	}

	private static void screenshot(TreeIssuesQuariZaActivity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(path);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static String tabText(ActionBar.Tab tab) {
		if (tab.getText() != null)
			return tab.getText().toString();
		StringBuilder custom = new StringBuilder();
		appendText(tab.getCustomView(), custom);
		return custom.toString().trim();
	}

	private static void appendText(View view, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendText(((ViewGroup) view).getChildAt(i), out);
	}
}
