package it.quariza.webtab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web tab's page, shown in a WebView; its URL is kept in the arguments.
 */
public class WebFragment extends Fragment
{
    private static final String ARG_URL = "url";

    private WebView webView;

    public static WebFragment newInstance(String url)
    {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        webView = new WebView(getActivity());
        // links open in the tab, not in a browser
        webView.setWebViewClient(new WebViewClient());
        reset();
        return webView;
    }

    @Override
    public void onDestroyView()
    {
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    /**
     * Loads the tab's URL again.
     */
    public void reset()
    {
        if (webView != null)
            webView.loadUrl(getArguments().getString(ARG_URL));
    }
}
