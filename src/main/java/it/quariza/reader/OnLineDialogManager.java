package it.quariza.reader;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import it.quariza.R;

/**
 * Tells remote sources from local ones and warns when a remote one is asked for offline.
 */
public class OnLineDialogManager {

    public static boolean isAnUrl(Uri uri) {
        return uri != null && isAnUrl(uri.toString());
    }

    public static boolean isAnUrl(String source) {
        return source != null && (source.startsWith("http:") || source.startsWith("https:"));
    }

    public static void showOffLineToast(Context context) {
        Toast.makeText(context, R.string.reader_offline, Toast.LENGTH_LONG).show();
    }
}
