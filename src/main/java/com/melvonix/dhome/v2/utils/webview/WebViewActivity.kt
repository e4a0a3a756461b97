/*
 * Shows the page named by the static webViewURL in a full-screen WebView with a title bar, and
 * logs analytics events for some URLs. The caller sets the two static fields before starting the
 * activity. webViewURL must be non-null, since every use unwraps it. The WebView loads http and
 * https links itself. Other schemes go to external apps, or to a store page when an intent: link
 * names an app that is not installed. Back presses first walk the WebView's own history and leave
 * the activity only when that history is empty. Several link paths and any load error call
 * onBackPressed, so they either step back a page or close the screen.
 */
package com.melvonix.dhome.v2.utils.webview

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_webview.*
import java.net.URISyntaxException

class WebViewActivity : DHomeBaseActivity() {
    companion object {
        /**
         * Inputs set by the caller; the title is optional and is shown only when non-empty.
         */
        var webViewURL: String? = null
        var webViewTitle: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_webview)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        changeIconColor(this,leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        backTextView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        titleTextView.text = "Web View"

        webViewTitle?.let {
            if(it.length > 0){
                titleTextView.text = webViewTitle
            }
        }

        setupWebView()

        // setupWebView has already run, so these substring checks see the URL with its spaces
        // encoded.
        if(webViewURL!!.contains("cover")){
            SetupActivity.logEvent(this, "allianz_smart_home_view")
        }

        if(webViewURL!!.contains("travel")){
            SetupActivity.logEvent(this, "allianz_travel_care_view")
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Web history is used first, so the activity closes only once the WebView has nothing left
        // to go back to.
        if(webViewScreen.canGoBack()){
            webViewScreen.goBack()
        }else{
            if(webViewURL!!.contains("shopee")){
                SetupActivity.logEvent(this, "Shopee24h_webview_back")
            }

            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript, DOM storage and script-opened windows are enabled, and the page is fit to
        // the screen with pinch zoom but no on-screen zoom buttons.
        webViewScreen.settings.javaScriptEnabled = true
        webViewScreen.settings.loadWithOverviewMode = true
        webViewScreen.settings.useWideViewPort = true
        webViewScreen.settings.builtInZoomControls = true
        webViewScreen.settings.displayZoomControls = false
        webViewScreen.settings.domStorageEnabled = true
        webViewScreen.settings.pluginState = WebSettings.PluginState.ON
        webViewScreen.settings.javaScriptCanOpenWindowsAutomatically = true

        webViewScreen.webChromeClient = WebChromeClient()
        webViewScreen.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Returning false lets the WebView load http and https itself; every other scheme
                // is handled below and ends with true, so the WebView never tries to load it.
                if (URLUtil.isNetworkUrl(url)) {
                    return false
                }

                val parsedUri = Uri.parse(url)
                val pm = packageManager

                // Any app that accepts the raw URI is tried first, which covers schemes such as
                // tel: or mailto:.
                val viewIntent = Intent(Intent.ACTION_VIEW).setData(parsedUri)
                if (viewIntent.resolveActivity(pm) != null) {
                    startActivity(viewIntent)
                    return true
                }
                if (url.startsWith("intent:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // The component and selector are cleared and the browsable category is
                        // added, so only activities that accept browsable links can match, not a
                        // component named by the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                            // Once the app is launched, the WebView steps back a page, or the
                            // activity closes when there is no history.
                            onBackPressed()
                            return true
                        }

                        // Target app not installed: send the user to its store page
                        val targetPackage = intent.getPackage() ?: return true
                        // The store app's market: scheme is tried first, and the store web page is
                        // used when no activity handles it.
                        try {
                            val marketBrowserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + targetPackage))
                            startActivity(marketBrowserIntent)
                        } catch (e: ActivityNotFoundException) {
                            val marketBrowserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackage))
                            startActivity(marketBrowserIntent)
                        }

                        onBackPressed()
                        return true
                    } catch (e: URISyntaxException) {
                    }
                }
                // This point is reached only when no activity resolved the raw market: URI at the
                // view step; if the parsed intent carries no package, the link is consumed and
                // nothing opens.
                if (url.startsWith("market:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        val targetPackage = intent.getPackage() ?: return true
                        try {
                            val marketBrowserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + targetPackage))
                            startActivity(marketBrowserIntent!!)
                        } catch (e: ActivityNotFoundException) {
                            val marketBrowserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackage))
                            startActivity(marketBrowserIntent)
                        }

                        onBackPressed()
                    } catch (e: URISyntaxException) {
                    }
                }
                // Any other non-network scheme that nothing could handle is silently consumed.
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Every reported load error shows a toast and then backs out, which closes the
                // screen when the failing page is the first one.
                showToastMessage("Failed to open url")
                onBackPressed()
            }
        }

        // Clearing before the first load means back navigation starts from this page, and cached
        // content from earlier pages is not reused.
        webViewScreen.clearCache(true)
        webViewScreen.clearHistory()

        // Only spaces are encoded, so "a b.html" becomes "a%20b.html"; the result is written back
        // to the static field and every later check reads it.
        webViewURL = webViewURL!!.replace(" ", "%20")
        webViewScreen.loadUrl(webViewURL)
    }
}
