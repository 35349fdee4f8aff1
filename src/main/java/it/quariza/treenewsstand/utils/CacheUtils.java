/*
 * Opens an HTTP connection to a URL with gzip and deflate accepted and caching allowed, then wraps
 * the response stream in an ONLINE Reply.
 */
package it.quariza.treenewsstand.utils;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public class CacheUtils {


	public static void applyDefaultRequestHeaders(HttpURLConnection conn) {
		conn.setRequestProperty("Accept-Encoding","gzip, deflate");
	}

    public static Reply getReply(Context context, String urlPath) throws Exception {
        // prepare request
    	HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
        applyDefaultRequestHeaders(conn);
        // Lets an installed response cache answer or store this request.
        conn.setUseCaches(true);
        
        // prepare reply
    	return new Reply(Reply.Type.ONLINE, conn.getInputStream());
    }
}
