/*
 * Reads the active network's state on each connectivity broadcast and passes HAVE_NETWORK or
 * NO_NETWORK on through DHomeBroadcastManager.
 */
package com.melvonix.dhome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered by DHomeBaseActivity for connectivity changes; tells the app whether it has a network.
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        // A missing ConnectivityManager, no active network, or a network that is not yet connected
        // all give NO_NETWORK.
        val status = if (networkInfo != null && networkInfo.isConnected) {
            DHomeBroadcastManager.BroadcastStatus.HAVE_NETWORK
        } else {
            DHomeBroadcastManager.BroadcastStatus.NO_NETWORK
        }
        DHomeBroadcastManager.sendBroadcastWithStatus(context, status)
    }
}
