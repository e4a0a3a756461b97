/*
 * Sends network and update status to in-process receivers through LocalBroadcastManager, using the
 * action and extra key that DHomeBaseActivity listens for.
 */
package com.melvonix.dhome

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class DHomeBroadcastManager {

    companion object {

        const val BROADCAST_ACTION = "broadcast-action"

        const val BROADCAST_STATUS_ARGS = "broadcastPayload"

        fun sendBroadcastWithStatus(context: Context, status: BroadcastStatus) {
            val intent = Intent(BROADCAST_ACTION)
            intent.putExtra(BROADCAST_STATUS_ARGS, status)
            // sendBroadcastSync runs matching receivers before it returns, on the caller's thread.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent)
        }

    }

    enum class BroadcastStatus {
        NO_NETWORK,
        HAVE_NETWORK,
        FORCE_UPDATE,
    }

}
