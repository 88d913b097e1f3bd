/*
 * Shows one URL in a WebView that it builds in code instead of inflating a layout. The URL travels
 * in the fragment's argument Bundle under ARG_URL, so newInstance or newArgumentsForUrl must set
 * it before onCreateView reads it. getWebView returns null until onCreateView has run.
 */
package com.selvotia.wheredoyouwanttogo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one URL in a WebView. Links open in the same WebView, so MainActivity's back and up can
 * go back through its history.
 */
public class WebViewFragment extends Fragment {
    private static final String ARG_URL = "url";
    private WebView mWebView;

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(newArgumentsForUrl(url));
        return fragment;
    }

    /**
     * Package-private; InfoWebViewFragment builds its asset URLs through it, so subclasses share
     * the same argument key.
     */
    static Bundle newArgumentsForUrl(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // getArguments() must hold ARG_URL here, which only the two factory paths above provide.
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return mWebView;
    }

    public WebView getWebView() {
        return mWebView;
    }
}
