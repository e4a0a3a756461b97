/*
 * Hosts a payment page in a WebView: the fragment is built with a target URL and a JSON body,
 * which it turns into a form-urlencoded POST and loads once its view exists. A WebViewClient shows
 * a progress dialog while pages load and reports submission when the indirect payment page starts.
 * It also watches each finished URL for a decline page or a return page. On decline the fragment
 * pops itself and reports failure. On return it asks the page to pass its HTML to a JavaScript
 * bridge, which pops the fragment and reports success only if the body text reads "success";
 * onDetach then tells the optional fragment listener whether the exit was manual.
 */
package com.melvonix.dhome.v2.createbillspayment

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.google.gson.JsonParser
import java.net.URLEncoder
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class OnlineBankingFragment : BaseFragment() {

    companion object {
        private var urlKey = "com.melvonix.dhome.v2.createbillspayment.OnlineBankingFragment.URL"
        private var bodyKey = "com.melvonix.dhome.v2.createbillspayment.OnlineBankingFragment.BODY"
        val URL: String
            get() = urlKey
        val BODY: String
            get() = bodyKey

        /**
         * The listeners are stored in instance fields, not in the arguments Bundle, so only this
         * instance carries them; every callback goes through a ?. call and is skipped while its
         * listener is null.
         */
        fun newInstance(url: String, body: String, onResponseListener: OnResponseListener, onFragmentListener: OnFragmentListener? = null): OnlineBankingFragment {
            val fragment = OnlineBankingFragment()
            val bundle = Bundle()
            bundle.putString(URL, url)
            bundle.putString(BODY, body)
            fragment.arguments = bundle
            fragment.onResponseListener = onResponseListener
            fragment.onFragmentListener = onFragmentListener

            return fragment
        }
    }

    var onResponseListener: OnResponseListener? = null
    var onFragmentListener: OnFragmentListener? = null

    interface OnResponseListener {
        fun onOnlineBankingSubmitted()
        fun onOnlineBankingFinished(success: Boolean)
    }

    interface OnFragmentListener {
        fun onFragmentFinished(isManual: Boolean)
    }

    private var url: String? = null
    private var body: String? = null
    /**
     * Set by the first decline or return page that finishes loading; any later page finish is then
     * ignored, so that branch reports a result at most once.
     */
    var isResponseChecked = false
    /**
     * Reset when the view is created and set when a decline or return page is seen; onDetach
     * reports its negation as isManual.
     */
    var isFinishedAutomatically = false
    @Volatile
    private var isHtmlRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave url or body null, and onViewCreated then posts nothing.
        url = arguments?.getString(URL, "")
        body = arguments?.getString(BODY, "")
        SetupActivity.logEvent(context!!, "make_payment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_online_banking, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dialog = createProgressDialog(R.string.empty, R.string.title_loading)
        isFinishedAutomatically = false

        try {
            // Remote debugging of WebView content is enabled only when the app's flags include
            // FLAG_DEBUGGABLE.
            WebView.setWebContentsDebuggingEnabled((context!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        view.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        view.findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
        view.findViewById<WebView>(R.id.webView).settings.displayZoomControls = false
        view.findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        view.findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                activity?.runOnUiThread {
                    dialog.show()
                }

                // Reports submission on every page start whose URL contains fpx/indirect.php, so
                // repeated loads of that page report it again.
                if (url != null && url.contains("fpx/indirect.php")) {
                    onResponseListener?.onOnlineBankingSubmitted()
                }

                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                activity?.runOnUiThread {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }

                    if (url != null && !isResponseChecked) {
                        // Matching uses the lowercased URL, so a path such as /Gateway/Decline
                        // also matches.
                        if (url.toLowerCase().contains("gateway/decline")) {
                            isResponseChecked = true
                            isFinishedAutomatically = true
                            // The fragment pops itself first, so the listener runs after the back
                            // stack has changed.
                            fragmentManager!!.popBackStackImmediate()
                            onResponseListener?.onOnlineBankingFinished(false)
                        }
                        else if (url.toLowerCase().contains("webcash/return")) {
                            isResponseChecked = true
                            isFinishedAutomatically = true

                            // Hands the page's HTML to MyJavaScriptInterface.showHTML
                            isHtmlRequested = true
                            this@OnlineBankingFragment.view!!.findViewById<WebView>(R.id.webView).loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                        }
                    }
                }
                super.onPageFinished(view, url)
            }
        }
        // The bridge is registered as HtmlViewer, the name the script injected on the return page
        // calls.
        view.findViewById<WebView>(R.id.webView).addJavascriptInterface(MyJavaScriptInterface(context!!), "HtmlViewer")

        if (body != null) {
            val postData = convertEncode(body!!)
            if (url != null) {
                view.findViewById<WebView>(R.id.webView).postUrl(url!!, postData)
            }
        }
    }

    // Turns the JSON object into a form-urlencoded POST body
    private fun convertEncode(body: String): ByteArray {
        var result = ""

        // Each key becomes key=value& with only the value URL-encoded; e.g. {"a":"x y","b":"1"}
        // gives a=x+y&b=1& and then loses its final ampersand below.
        for (key in JsonParser().parse(body).asJsonObject.keySet()) {
            // asString expects primitive values, and the body is parsed again for every key.
            val value: String = JsonParser().parse(body).asJsonObject.get(key).asString
            val row = String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"))
            result += row
        }
        result = result.substring(0, result.length - 1)
        return result.toByteArray(Charsets.UTF_8)
    }

    override fun onDetach() {
        super.onDetach()
        // isManual is true unless a decline or return page ended the flow, e.g. when the user
        // leaves with the back button.
        onFragmentListener?.onFragmentFinished(!isFinishedAutomatically)
    }

    inner class MyJavaScriptInterface(private val ctx: Context) {

        @JavascriptInterface
        fun showHTML(html: String) {
            // Page scripts that call showHTML without the return-page request are ignored, and
            // clearing the flag means only one call is handled per request.
            if (!isHtmlRequested) {
                return
            }
            isHtmlRequested = false

            var isSuccess = false
            try {
                val doc: Document = Jsoup.parse(html)
                // Quotes are stripped before trimming and lowercasing, so a body of "Success" in
                // quotes counts as success; any other text, or a parse exception, leaves isSuccess
                // false.
                val text = doc.body().text()
                    .replace("\"", "")
                    .trim()
                    .toLowerCase()

                isSuccess = text == "success"
            }
            catch (e: Exception) {}

            // The pop and the callback are posted to the UI thread because this method runs on a
            // WebView background thread.
            activity?.runOnUiThread {
                fragmentManager!!.popBackStackImmediate()
                onResponseListener?.onOnlineBankingFinished(isSuccess)
            }
        }
    }
}
