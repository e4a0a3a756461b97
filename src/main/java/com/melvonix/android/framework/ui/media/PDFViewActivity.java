/*
 * Displays a URL passed in the intent extras inside a WebView, choosing how to load it from the
 * MIME_TYPE extra. onCreate shows a non-cancelable progress dialog, reads the URL, MIME_TYPE and
 * TITLE extras, configures the WebView, and then loads the content. The WebViewClient dismisses
 * the dialog when a page finishes and shows a "No connection" alert when a load fails. The URL
 * extra has to be present, because it is rewritten before loading.
 */
package com.melvonix.android.framework.ui.media;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.melvonix.android.framework.BaseActivity;
import com.melvonix.android.framework.R;

public class PDFViewActivity  extends BaseActivity {

    /**
     * Both are filled from intent extras in onCreate; mimeType stays null when its extra is
     * absent, which sends loading to the plain URL branch.
     */
    private String str_url,mimeType;
    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfwebview);
        // Failures while setting up the dialog are swallowed, so the page still loads without a
        // progress indicator.
        try {
            mProgressDlg = createProgressDialog("", "Loading");
            mProgressDlg.setMessage("Loading...");
            mProgressDlg.setCancelable(false);
            mProgressDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Small_Inverse);
            mProgressDlg.setIndeterminate(true);
            mProgressDlg.show();
        } catch (Exception e) {
        }

        final WebView mWebView = (WebView) findViewById(R.id.pdfwebview);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Each extra is optional on its own; a TITLE extra replaces the activity title shown in
        // the toolbar.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("URL")) {
                str_url = getIntent().getStringExtra("URL");
            }
            if (getIntent().hasExtra("MIME_TYPE")) {
                mimeType = getIntent().getStringExtra("MIME_TYPE");
            }
            if (getIntent().hasExtra("TITLE")) {
                final String title = getIntent().getStringExtra("TITLE");
                setTitle(title);
            }
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Returning false from shouldOverrideUrlLoading keeps followed links inside this WebView
        // instead of handing them to another app.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(
                    final WebView view, final String url) {
                // Let the WebView handle every URL
                return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismissal is guarded because the dialog may not exist if its creation failed
                // above.
                try {
                    mProgressDlg.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The alert only informs: its OK button just closes it, and this method leaves the
                // progress dialog as it is.
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        PDFViewActivity.this).create();
                alertDialog.setTitle("No connection");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("No connection");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.dismiss();

                            }
                        });
                alertDialog.show();
            }

        });
        String str_pdfurl = "";

        // Clearing cache and history makes each opening fetch fresh content and start with an
        // empty back list.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // Spaces are encoded by hand, e.g. "a b.pdf" becomes "a%20b.pdf"; other characters pass
        // through unchanged.
        str_url = str_url.replaceAll(" ", "%20");

        if (mimeType != null && mimeType.equals("application/pdf")) {
            // PDFs are loaded through the drive_url string resource, with the document URL
            // appended directly after it.
            str_pdfurl = getString(R.string.drive_url) + str_url;
            mWebView.loadUrl(str_pdfurl);
        } else if (mimeType != null && mimeType.contains("image")) {
            // Image types such as image/png are wrapped in a minimal page that stretches the image
            // to full width; the URL is HTML-encoded so quotes in it cannot break out of the src
            // attribute.
            final String imagew_pdfurl =
                    "<html>" +
                            "<head></head>" +
                            "<body style=\"height: auto;" +
                            "width: 100%;" +
                            "margin: 0;" +
                            "padding: 0;\">" +
                            "<div style=\"position: absolute;" +
                            "top: 0;" +
                            "left: 0;" +
                            "height: auto;width: 100%;" +
                            "overflow: hidden;\">" +
                            "<img style=\"height: inherit;width: 100%\" src=\"" + TextUtils.htmlEncode(str_url) + "\" />" +
                            "</div>" +
                            "</body>" +
                            "</html>";
            mWebView.loadDataWithBaseURL(null, imagew_pdfurl, "text/html",
                    "utf-8", null);
        } else {
            // Any other type, including a missing MIME type, is loaded as the URL itself.
            str_pdfurl = str_url;
            mWebView.loadUrl(str_pdfurl);
        }

    }
}
