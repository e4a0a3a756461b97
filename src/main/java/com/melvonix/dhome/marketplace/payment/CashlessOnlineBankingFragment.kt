/*
 * Posts a form built from a JSON body to a payment URL inside a WebView, then watches each loaded
 * page to report how the payment ended. newInstance stores the URL and body as arguments and
 * attaches the listeners, and onCreate reads the URL and body back. onViewCreated sets up the
 * WebView, installs a client that checks every finished page URL, registers a JavaScript bridge
 * and then posts the form. A return page triggers injected script that sends the page HTML to the
 * bridge, which reads the body text and reports success or failure after popping the back stack.
 * onDetach then tells the fragment listener whether the exit was manual.
 */
package com.melvonix.dhome.marketplace.payment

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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.fragment_online_banking.view.*
import org.jsoup.Jsoup

class CashlessOnlineBankingFragment: BaseFragment() {
    /**
     * The listeners are set only by newInstance and are not kept in the arguments, so on a
     * fragment the system recreates they stay null and every ?. call on them does nothing.
     */
    var onResponseListener: OnResponseListener? = null
    var onFragmentListener: OnFragmentListener? = null
    private var url: String? = null
    private var body: String? = null
    /**
     * Set once a decline or return URL has been handled, so later page loads skip the outcome
     * checks.
     */
    private var isResponseChecked: Boolean = false
    /**
     * True only when the fragment closes itself on a decline or return page; onDetach reports the
     * inverse as isManual.
     */
    private var isFinishedAutomatically = false
    /**
     * Atomic because showHTML runs on the JavaScript bridge thread rather than the UI thread, and
     * getAndSet there lets one callback through per request.
     */
    private val isHtmlRequested = AtomicBoolean(false)

    interface OnResponseListener {
        fun onOnlineBankingSubmitted()
        fun onOnlineBankingFinished(success: Boolean)
    }

    interface OnFragmentListener {
        fun onFragmentFinished(isManual: Boolean)
    }

    companion object {
        val URL: String = "com.melvonix.dhome.marketplace.payment.CashlessOnlineBankingFragment.URL"
        val BODY: String = "com.melvonix.dhome.marketplace.payment.CashlessOnlineBankingFragment.BODY"

        fun newInstance(url: String, body: String, onResponseListener: OnResponseListener, onFragmentListener: OnFragmentListener? = null): CashlessOnlineBankingFragment {
            val fragment = CashlessOnlineBankingFragment()
            val bundle = Bundle()
            bundle.putString(URL, url)
            bundle.putString(BODY, body)
            fragment.arguments = bundle
            fragment.onResponseListener = onResponseListener
            fragment.onFragmentListener = onFragmentListener

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key gives "", but null arguments give null, and then onViewCreated posts
        // nothing.
        url = arguments?.getString(URL, "")
        body = arguments?.getString(BODY, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_online_banking, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dialog = createProgressDialog(R.string.empty, R.string.title_loading)
        isFinishedAutomatically = false

        try {
            // Remote debugging is turned on only for debuggable builds; any exception is printed
            // and ignored.
            WebView.setWebContentsDebuggingEnabled((context!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        requireView().webView.settings.javaScriptEnabled = true
        requireView().webView.settings.loadWithOverviewMode = true
        requireView().webView.settings.useWideViewPort = true
        requireView().webView.settings.builtInZoomControls = true
        requireView().webView.settings.displayZoomControls = false
        requireView().webView.settings.domStorageEnabled = true
        requireView().webView.webChromeClient = WebChromeClient()
        requireView().webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                this@CashlessOnlineBankingFragment.activity?.runOnUiThread {
                    dialog.show()
                }

                // This runs on every page start, so each load of such a URL notifies the listener
                // again.
                if (url != null && url.contains("fpx/indirect.php")) {
                    this@CashlessOnlineBankingFragment.onResponseListener?.onOnlineBankingSubmitted()
                }

                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                this@CashlessOnlineBankingFragment.activity?.runOnUiThread {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }

                    // The checks are case-insensitive substring matches tried in order, and the
                    // kiplepay branch sets neither flag, so it can run again on a later page.
                    if (url != null && !isResponseChecked) {
                        if (url.toLowerCase().contains("https://kiplepay.com/")) {
                            CashlessPaymentGatewayActivity.verifyCashless = true
                            this@CashlessOnlineBankingFragment.activity?.onBackPressed()
                        }
                        else if (url.toLowerCase().contains("gateway/decline")) {
                            isResponseChecked = true
                            isFinishedAutomatically = true
                            // The back stack is popped synchronously before the failure is
                            // reported.
                            this@CashlessOnlineBankingFragment.fragmentManager!!.popBackStackImmediate()
                            this@CashlessOnlineBankingFragment.onResponseListener?.onOnlineBankingFinished(false)
                        }
                        else if (url.toLowerCase().contains("cashless/return")) {
                            isResponseChecked = true
                            isFinishedAutomatically = true
                            // Hands the page's HTML to MyJavaScriptInterface.showHTML
                            isHtmlRequested.set(true)
                            // The flag is set first so that showHTML accepts exactly this callback
                            // and ignores any other call.
                            requireView().webView.loadUrl("javascript:window.HtmlViewer.showHTML" + "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                            CashlessPaymentGatewayActivity.verifyCashless = true
                            // loadUrl returns at once, so this back press does not wait for
                            // showHTML to run.
                            this@CashlessOnlineBankingFragment.activity?.onBackPressed()
                        }
                    }
                }

                super.onPageFinished(view, url)
            }
        }
        // The name must match window.HtmlViewer in the script injected on the return page.
        requireView().webView.addJavascriptInterface(MyJavaScriptInterface(this.context!!), "HtmlViewer")

        if (this.body != null) {
            // Throws if the body is not a JSON object.
            val postData = convertEncode(this.body!!)
            if (this.url != null)
                requireView().webView.postUrl(this.url, postData)
        }
    }

    // Turns the JSON body into a URL-encoded form string for postUrl
    private fun convertEncode(body: String): ByteArray {
        val jsonParser = JsonParser()
        val jsonObject: JsonObject = jsonParser.parse(body).asJsonObject

        val stringBuilder = StringBuilder()

        val keys = jsonObject.keySet()

        for (key in keys) {
            // asString throws for nested objects, arrays and JSON null, so each value must be a
            // primitive.
            val value = jsonObject.get(key).asString
            // Only values are URL-encoded; keys are written as they are.
            val valueEntity = String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"))
            stringBuilder.append(valueEntity)
        }

        // This drops the trailing "&", so {"a":"x y","b":"1"} becomes "a=x+y&b=1&" and then
        // "a=x+y&b=1". With an empty object the builder is empty, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return stringBuilder.toString().substring(0, stringBuilder.toString().length - 1).toByteArray()
    }

    inner class MyJavaScriptInterface(private val ctx: Context) {

        @JavascriptInterface
        fun showHTML(html: String) {
            // Returns unless a return page asked for the HTML, and clears the request in the same
            // step.
            if (!isHtmlRequested.getAndSet(false)) {
                return
            }

            var isSuccess = false

            try {
                val doc = Jsoup.parse(html)
                // For example a body of "SUCCESS" (quotes included) becomes success and counts as
                // success, while any other text counts as failure.
                val respCode = doc.body().text().replace("\"","").trim().toLowerCase()

                isSuccess = respCode == "success"
            } catch (ex: Exception) {
                // Unparseable response counts as a failure
            }

            // The fragment transaction and the listener call are moved from the bridge thread to
            // the UI thread.
            this@CashlessOnlineBankingFragment.activity?.runOnUiThread {
                this@CashlessOnlineBankingFragment.fragmentManager!!.popBackStackImmediate()
                this@CashlessOnlineBankingFragment.onResponseListener?.onOnlineBankingFinished(isSuccess)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        // A kiplepay exit never sets isFinishedAutomatically, so it is reported as manual.
        onFragmentListener?.onFragmentFinished(!isFinishedAutomatically)
    }
}
