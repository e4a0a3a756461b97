package com.melvonix.android.framework.ui.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Every link tapped inside the page loads in this same WebView rather than being handed to another
 * app.
 */
public class SimpleWebViewClient extends WebViewClient {

    // ------------------------------------------------------------
    // Override
    // ------------------------------------------------------------

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false; // return false to load, return true to not load
    }
}
