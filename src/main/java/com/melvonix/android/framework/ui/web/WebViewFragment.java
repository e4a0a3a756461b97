/*
 * Shows one web page in a WebView with back and forward actions in the options menu. newInstance
 * stores the URL and an optional authorization value in the arguments. onViewCreated configures
 * the WebView and turns that value into an "Authorization" entry in the shared header map. onStart
 * then loads the URL with whatever headers the map holds at that moment, so headers added through
 * the public methods before then are sent too.
 */
package com.melvonix.android.framework.ui.web;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.databinding.AafFragmentWebViewBinding;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {

    public static final String URL = "url";
    public static final String AUTHORIZATION_HEADER = "authorization.header";

    private AafFragmentWebViewBinding mBinding;
    /**
     * Extra request headers passed to every load in onStart; the map lives as long as the
     * fragment, so entries persist across stops and starts.
     */
    private final Map<String, String> mAdditionalHeaders = new HashMap<>();

    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------

    public static WebViewFragment newInstance(@NonNull String url, @Nullable String authorizationHeader) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        // The key is left out of the bundle when the value is null, which onViewCreated detects
        // with containsKey.
        if (authorizationHeader != null) {
            bundle.putString(AUTHORIZATION_HEADER, authorizationHeader);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public static WebViewFragment newInstance(@NonNull String url) {
        return newInstance(url, null);
    }

    // ------------------------------------------------------------
    // Override
    // ------------------------------------------------------------

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.aaf__fragment_web_view, container, false);
        // Kept in a field because onViewCreated, onStart and the menu handlers all reach the
        // WebView through it; getWebView returns null until this has run.
        mBinding = DataBindingUtil.bind(rootView);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up webView
        mBinding.webView.getSettings().setAllowContentAccess(true);
        mBinding.webView.getSettings().setJavaScriptEnabled(true);
        mBinding.webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may not read other file URLs or content from other origins, even though
            // file access itself is allowed above.
            mBinding.webView.getSettings().setAllowFileAccessFromFileURLs(false);
            mBinding.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // SimpleWebViewClient returns false for every navigation, so followed links load inside
        // this WebView.
        mBinding.webView.setWebViewClient(new SimpleWebViewClient());

        if (getArguments() != null && getArguments().containsKey(AUTHORIZATION_HEADER)) {
            // Stored under the header name "Authorization" with the value exactly as given; no
            // scheme prefix is added.
            mAdditionalHeaders.put("Authorization", getArguments().getString(AUTHORIZATION_HEADER));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, leaving only the back and forward
        // items.
        menu.clear();
        inflater.inflate(R.menu.aaf__web_view_navigation_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_back) {
            // When there is no history in that direction a short snackbar is shown instead of
            // navigating.
            if (mBinding.webView.canGoBack()) {
                mBinding.webView.goBack();
            } else {
                Snackbar.make(getView(), "Can't go back", Snackbar.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_forward) {
            if (mBinding.webView.canGoForward()) {
                mBinding.webView.goForward();
            } else {
                Snackbar.make(getView(), "Can't go forward", Snackbar.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment loads the URL from the arguments
        // again.
        if (getArguments() != null && getArguments().containsKey(URL)) {
            String url = getArguments().getString(URL);

            // A value that is neither http nor https, such as a bare host name, is passed through
            // URLUtil.guessUrl first.
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                mBinding.webView.loadUrl(url, mAdditionalHeaders);
            } else {
                // Let URLUtil guess a loadable URL
                mBinding.webView.loadUrl(URLUtil.guessUrl(url), mAdditionalHeaders);
            }
        }
    }

    // ------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------

    public @Nullable
    WebView getWebView() {
        return mBinding == null ? null : mBinding.webView;
    }

    /**
     * Takes effect on the next load, which happens in onStart.
     */
    public void putAdditionalHeader(@NonNull String key, @NonNull String value) {
        mAdditionalHeaders.put(key, value);
    }

    public void putAdditionalHeaders(@NonNull Map<String, String> headers) {
        mAdditionalHeaders.putAll(headers);
    }

    public void removeAdditionalHeader(@NonNull String key) {
        if (mAdditionalHeaders.containsKey(key)) {
            mAdditionalHeaders.remove(key);
        }
    }

    public AlertDialog.Builder simpleDialogBuilder(@StringRes int title, @StringRes int message) {
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message);
    }
}
