/*
 * Base activity that tracks network state, forced updates and session removal through local
 * broadcasts, and routes the user to InvalidStateActivity or LaunchActivity when needed. onStart
 * registers a connectivity receiver and the local broadcast receiver, and onStop unregisters both,
 * so the two calls must stay paired. The network and update flags live in the companion object and
 * are shared by all instances; each status broadcast updates them and then
 * navigateToInvalidStateActivityIfNeeded decides what to show. onCreate also keeps a chatId push
 * extra for ChatListActivity, starts Crashlytics and marks the opening notification as read.
 */
package com.melvonix.dhome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melvonix.android.dhome.data.controller.AnnouncementDataController
import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.controller.VisitorPassDataController
import com.melvonix.android.framework.BaseActivity
import com.melvonix.android.framework.extensions.optNullableUUID
import com.melvonix.android.framework.firebase.FirebaseUtils
import com.melvonix.android.framework.firebase.PushNotificationObject
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import org.json.JSONObject

open class DHomeBaseActivity : BaseActivity() {


    var isInterruptNetwork = false

    /**
     * Assigned in onStart and read in onStop, so onStop must not run before onStart.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver


    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * When run, finishes this activity on the main-looper handler.
     */
    var runnable: Runnable? = object : Runnable {
        override fun run() {
            this@DHomeBaseActivity.finish()
        }
    }


    /**
     * Handles two actions: "sessionRemovedAction" restarts the app, and BROADCAST_ACTION carries a
     * BroadcastStatus that updates the shared flags.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if(intent != null && intent.action == "sessionRemovedAction"){
                prepareAppForNewSession(intent)
            } else {

                // Get extra data included in the Intent
                val status = intent?.getSerializableExtra(DHomeBroadcastManager.BROADCAST_STATUS_ARGS) as? DHomeBroadcastManager.BroadcastStatus
                // status is null when the extra is missing or not a BroadcastStatus; that falls to
                // else, and the navigation check below still runs.
                when(status){
                    DHomeBroadcastManager.BroadcastStatus.NO_NETWORK -> connectedToNetwork = false
                    DHomeBroadcastManager.BroadcastStatus.HAVE_NETWORK -> connectedToNetwork = true
                    DHomeBroadcastManager.BroadcastStatus.FORCE_UPDATE -> requiresUpdate = true
                    else -> {}
                }

                navigateToInvalidStateActivityIfNeeded()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Each extra is wrapped into a JSONObject so a chatId can be read from a push intent; any
        // exception is dropped so onCreate goes on.
        try {
            var customData = this.intent.extras
            if (customData != null) {
                var json = JSONObject()
                val keys = customData.keySet()
                for (key in keys) {
                    json.put(key, JSONObject.wrap(customData.get(key)))
                }

                if (json.has("chatId")) {
                    var chatId = json.getString("chatId")
                    // Kept statically for ChatListActivity to pick up later.
                    ChatListActivity.intentChatID = chatId
                }
            }
        } catch (e: Exception) {
        }

        // Crashlytics is started with debugging on for every activity that extends this class.
        Fabric.with(
            Fabric.Builder(this)
                .kits(Crashlytics())
                .debuggable(true)  // Enables Crashlytics debugger
                .build()
        )

        markNotificationAsRead()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onStart() {
        super.onStart()
        networkChangeReceiver = NetworkChangeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and removed in onStop, so these receivers only run while the activity is
        // started.
        registerReceiver(networkChangeReceiver, intentFilter)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentFilter(DHomeBroadcastManager.BROADCAST_ACTION)
        )
        // The same receiver gets a second filter; the single unregisterReceiver call in onStop
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    IntentFilter("sessionRemovedAction")
                )

        // Re-checks on start, since the shared flags may have changed while this activity was
        // stopped.
        navigateToInvalidStateActivityIfNeeded()
    }
    /**
     * Checks run in order: do nothing while the forced-update screen is up; when online with no
     * pending update, close any open InvalidStateActivity; do nothing if one is already open;
     * otherwise launch it. Example: offline, no update, none open gives a SINGLE_TOP launch, and
     * this activity stays.
     */
    private fun navigateToInvalidStateActivityIfNeeded(){
        if(isShowingForceUpdatePasswordScreen){
            return
        }

        if(connectedToNetwork && !requiresUpdate){
            InvalidStateActivity.instance?.finish()
            return
        }

        if(InvalidStateActivity.instance != null){
            return
        }

        val i = Intent(this, InvalidStateActivity::class.java)
        i.putExtra("networkConnected", connectedToNetwork)
        i.putExtra("forceUpdate", requiresUpdate)
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // For a forced update the task is cleared, so the update screen is left alone and this
        // activity finishes below.
        if(requiresUpdate) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(i)


        if(requiresUpdate) {
            this.finish()
        }

        // While this stays true, later calls return at the first check.
        isShowingForceUpdatePasswordScreen = requiresUpdate

        // reset requiresUpdate after launching the activity
        requiresUpdate = false
    }

    /**
     * Each started activity has its own receiver, so one broadcast may reach several; the static
     * newLaunch flag lets only the first one restart at LaunchActivity and blocks repeats for 2000
     * ms.
     */
    private fun prepareAppForNewSession(intent: Intent){
        resetAllControllers()

        if(!newLaunch){
            newLaunch = true
            val launchIntent = Intent(this, LaunchActivity::class.java)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            finish()
            startActivity(launchIntent)
            // Handler() binds to the current looper, the main thread here since receivers are
            // called on it.
            Handler().postDelayed({
                newLaunch = false
            }, 2000)
        }
    }

    private fun resetAllControllers(){
        DHomeAccountController.resetController()
        VisitorPassDataController.resetController()
        AnnouncementDataController.resetController()
        BillDataController.resetController()
        ResidenceUnitDataController.resetController()
    }

    /**
     * Finds the stored notification whose payload UUID or "message_uuid" matches the intent extra,
     * marks it read and writes the whole list back.
     */
    private fun markNotificationAsRead() {
        val uuid = intent.getSerializableExtra(DHomeMessagingService.NOTIFICATION_EXTRA)
        Log.d("abcdef","markNotificationAsRead "+uuid)
        if (uuid != null) {
            val profileUuid = DHomeAccountController.profile.uuid.toString().toLowerCase()

            val notifications = FirebaseUtils.loadPushNotificationsFromFile(this, profileUuid) as ArrayList<PushNotificationObject>

            Log.d("abcdef","markNotificationAsRead "+notifications.size)


            // find marks only the first match; the list is saved even when nothing matched.
            notifications.find{it.payload?.second?.optNullableUUID() == uuid || it.payload?.second?.optNullableUUID("message_uuid") == uuid }?.let {push->
                Log.d("abcdef","markNotificationAsRead ${push}")
                push.isUnread = false
            }

            val profileUuidLowerCase = DHomeAccountController.profile.uuid.toString().toLowerCase()
            FirebaseUtils.savePushNotificationsToFile(this, notifications, profileUuidLowerCase)
        }
    }

    fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
        view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * One skeleton row for each 100 px of screen height, rounded up: 1920 px gives 19.2, so 20
     * rows.
     */
    fun getSkeletonRowCount(context: Context): Int {
        return Math.ceil(getDeviceHeight(context) / 100.00).toInt()
    }

    fun getDeviceHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels
    }

    /**
     * Shared by all instances of the class for the life of the process.
     */
    companion object {
        var isShowingForceUpdatePasswordScreen: Boolean = false
        var newLaunch : Boolean = false
        var requiresUpdate = false
        var connectedToNetwork = true
    }
}
