/*
 * Forwards installation and subscription requests to OrchestraRestClient and relays each outcome
 * to the caller's listener, narrowing the client's JsonRequestError callback to a plain Exception.
 * shared(context) hands out one instance and stores the context that every request method passes
 * to OrchestraRestClient.shared, so it must run before any request or the lateinit context throws.
 * Results arrive only through listeners; the methods return at once.
 */
package com.melvonix.android.framework.orchestra.installation

import android.content.Context

import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError

import java.util.ArrayList

class InstallationsController {
    companion object {
        private lateinit var context: Context
        private var _singleton: InstallationsController? = null
        /**
         * Each call overwrites the stored context, even when the instance already exists, so the
         * most recent caller's context is the one later requests use.
         */
        fun shared(context: Context): InstallationsController {
            if (_singleton == null) _singleton = InstallationsController()
            // Keeping the application context rather than the caller's avoids the companion
            // holding onto a short-lived Activity.
            InstallationsController.context = context.applicationContext
            return _singleton!!
        }
    }

    interface SimpleListener {
        fun onComplete(error: Exception?)
    }
    interface ListListener<T> {
        fun onComplete(records: ArrayList<T>, error: Exception?)
    }

    fun createInstallation(installation: Installation, listener: SimpleListener) {
        OrchestraRestClient.shared(context).createInstallation(installation, object: OrchestraRestClient.SimpleRequestListener{
            override fun onComplete(error: JsonRequestError?) {
                listener.onComplete(error)
            }
        })
    }

    /**
     * With no listener the request still runs and its outcome, error included, is dropped.
     */
    fun updateInstallation(installation: Installation, listener: SimpleListener? = null) {
        OrchestraRestClient.shared(context).updateInstallation(installation, object: OrchestraRestClient.SimpleRequestListener{
            override fun onComplete(error: JsonRequestError?) {
                listener?.onComplete(error)
            }
        })
    }

    fun unlinkUserFromInstallation(installation: Installation, listener: SimpleListener? = null) {
        OrchestraRestClient.shared(context).unlinkUserFromInstallation(installation, object: OrchestraRestClient.SimpleRequestListener {
            override fun onComplete(error: JsonRequestError?) {
                listener?.onComplete(error)
            }
        })
    }

    /**
     * The list and the error are passed through together exactly as the client reports them.
     */
    fun fetchSubscriptionsForInstallation(installation: Installation, listener: ListListener<Subscription>) {
        OrchestraRestClient.shared(context).fetchSubscriptionsForInstallation(installation, object: OrchestraRestClient.ListRequestListener<Subscription> {
            override fun onComplete(subscriptions: ArrayList<Subscription>, error: JsonRequestError?) {
                listener.onComplete(subscriptions, error)
            }
        })
    }

    fun createSubscription(subscription: Subscription, forInstallation: Installation, listener: SimpleListener? = null) {
        OrchestraRestClient.shared(context).createSubscription(subscription, forInstallation, object : OrchestraRestClient.SimpleRequestListener {
            override fun onComplete(error: JsonRequestError?) {
                listener?.onComplete(error)
            }
        })
    }
}
