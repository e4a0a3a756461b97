/*
 * Turns incoming Firebase Cloud Messaging pushes into one of three outcomes: a marketplace chat
 * notification, a Twilio Voice incoming or missed call, or a generic notification that subclasses
 * build and persist. onMessageReceived reads the data map and notification title, picks a branch,
 * and for calls hands the payload to the Twilio SDK, whose callbacks post or withdraw a ringing
 * notification and broadcast the event inside the app. The call paths share the fixed notification
 * id 404, so a cancelled invite clears the ringing notification posted for the invite. Activity
 * and ringing-service targets are looked up by class name at run time, and an empty Intent is used
 * when the lookup fails.
 */
package com.melvonix.android.framework.orchestra.installation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.melvonix.android.framework.firebase.FirebaseUtils
import com.melvonix.android.framework.firebase.PushNotificationObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice

import org.json.JSONObject

import java.util.Locale

/**
 * Base service that a concrete subclass completes by supplying icons, a cache key and the mapping
 * from a push message to a displayable notification and its tap target.
 */
abstract class OrchestraMessagingService : FirebaseMessagingService() {
    private val TAG = "orchestra.Firebase"

    private val REQUEST_CODE_FCM_PENDING_INTENT = 1

    private val CHANNEL_NAME = "Voip Name"
    private val CHANNEL_ID = "VoipChannel"


    /**
     * Key handed to FirebaseUtils.appendPushNotificationToFile when a generic push is saved.
     */
    abstract val cacheIdentifier: String?

    // The firebase notification icon.
    abstract val smallNotificationIconResource: Int

    // The reference for the large notification icon.
    abstract val largeNotificationIconResource: Int

    /**
     * Icon resources for the Answer and Reject actions added to the incoming-call notification.
     */
    abstract val notificationAnswerCall: Int
    abstract val notificationCallRingtone: Int
    abstract val notificationRejectCall: Int

    // Builds the push notification object from the received message.
    abstract fun getNotificationFromRemoteMessage(remoteMessage: RemoteMessage?): PushNotificationObject?

    // Returns the pending intent to open when the push notification is tapped.
    abstract fun getResultPendingIntentFromPushNotification(
        notificationObject: PushNotificationObject
    ): PendingIntent?

    companion object {
        // Process-wide flag that this class only ever sets to true, when a push whose title
        // mentions marketplace arrives; other code must read and clear it.
        var newMarketPlaceMessage = false
    }


    // This is the method for receiving push notification, this is called when any message is received.
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        super.onMessageReceived(remoteMessage)

        // Stays an empty object unless the push is a Twilio call, in which case it holds the whole
        // data map and is forwarded as a string in call intents and broadcasts.
        var callData : JSONObject = JSONObject()
        var chatId : String = ""

        var chatTitle = ""
        var chatBody = ""

        // Twilio voice pushes carry the account sid in their data.
        var isCall = false
        // With an empty data map the push is never treated as a call, even if it carries a
        // notification.
        if (remoteMessage.data.isNotEmpty()) {
            try {
                // JSONObject built from the string map, so every value is a string; a parse
                // failure is swallowed and leaves isCall false.
                val dataJson = JSONObject(remoteMessage.data)

                if (dataJson.has("twi_account_sid")) {
                    try {
                        callData = dataJson
                    } catch (e: Exception) {}
                    isCall = true
                }

            } catch (e: Exception) {

            }
        }

        // Each non-null assertion throws on a missing part, and the catch keeps whatever was
        // assigned before the failure: with no notification block all three stay empty, while a
        // missing chatId still keeps the title and body.
        try {
            chatTitle = remoteMessage.notification!!.title!!
            chatBody = remoteMessage.notification!!.body!!
            chatId = remoteMessage.data["chatId"]!!

        } catch (ex: Exception) {

        }

        // The marketplace test comes before the call test, so a push whose title contains
        // marketplace in any case takes this branch even if it also carries a Twilio account sid.
        if (chatTitle.lowercase(Locale.getDefault()).contains("marketplace")) {
            newMarketPlaceMessage = true

            // If the chat activity class cannot be loaded, the Intent has no component and the
            // notification tap resolves nothing specific.
            var i = Intent()
            try {

                val cls: Class<*> = Class.forName("com.melvonix.dhome.marketplace.chat.ChatListActivity")
                i = Intent(this@OrchestraMessagingService, cls)

            } catch (e: Exception) {

            }
            i.putExtra("chatId", chatId)
            // Request code 0 with FLAG_UPDATE_CURRENT means every marketplace notification shares
            // one PendingIntent whose chatId extra is overwritten by the latest message.
            val resultPendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
            FirebaseUtils.displayNotification(applicationContext, smallNotificationIconResource, largeNotificationIconResource, chatTitle, chatBody, resultPendingIntent)


            // setPackage limits the broadcast to receivers in this app, which listen for the
            // main_ui_update action and read the status extra.
            val orchestraUpdateMainUI = Intent()
            orchestraUpdateMainUI.action = "main_ui_update"
            orchestraUpdateMainUI.putExtra("status", "updateChat")
            orchestraUpdateMainUI.setPackage(applicationContext.packageName)
            applicationContext.sendBroadcast(orchestraUpdateMainUI)

        } else {

            if (isCall) {
                if (remoteMessage.data.isNotEmpty()) {
                    // The Twilio Voice SDK parses the data map and calls back onCallInvite for a
                    // new invite or onCancelledCallInvite when a ringing one is withdrawn.
                    Voice.handleMessage(
                        this,
                        remoteMessage.data,
                        object : MessageListener {
                            override fun onCallInvite(callInvite: CallInvite) {

                                callInvite.customParameters.toString()
                                // The ringing notification is posted before the broadcast, so the
                                // notification and ringing service are in place even if no
                                // receiver is running.
                                createCallNotification(callInvite, 404, callData)

                                    val orchestraUpdateMainUI = Intent()
                                    orchestraUpdateMainUI.action =
                                        "ACTION_INCOMING_CALL"
                                    orchestraUpdateMainUI.putExtra("status", "incoming_call")
                                    orchestraUpdateMainUI.putExtra(
                                        "call_intent",
                                        callData.toString()
                                    )
                                    orchestraUpdateMainUI.putExtra(
                                        "INCOMING_CALL_NOTIFICATION_ID",
                                        404
                                    )
                                    // The invite object itself travels in the broadcast as a
                                    // Parcelable extra so a receiver can accept or reject it
                                    // directly.
                                    orchestraUpdateMainUI.putExtra(
                                        "INCOMING_CALL_INVITE",
                                        callInvite
                                    )
                                    orchestraUpdateMainUI.setPackage(applicationContext.packageName)
                                    applicationContext.sendBroadcast(orchestraUpdateMainUI)

                            }

                            override fun onCancelledCallInvite(
                                cancelledCallInvite: CancelledCallInvite,
                                callException: CallException?
                            ) {
                                // Clears the ringing notification, posts a missed-call
                                // notification and stops the ringing service before the app is
                                // told to cancel its call UI.
                                handleCanceledCallInvite(cancelledCallInvite, 404, callData)

                                val orchestraUpdateMainUI = Intent()
                                orchestraUpdateMainUI.action =
                                    "ACTION_CANCEL_CALL"
                                orchestraUpdateMainUI.putExtra("status", "cancel_call")
                                orchestraUpdateMainUI.setPackage(applicationContext.packageName)
                                applicationContext.sendBroadcast(orchestraUpdateMainUI)

                            }
                        }
                    )
                }

            } else {
                // A null result ends handling with nothing saved or shown.
                val orchestraNotification = getNotificationFromRemoteMessage(remoteMessage)
                    ?: return
                // Marked unread before saving so the stored record starts unread.
                orchestraNotification.isUnread = true


                // Save the push notification to the local file.
                FirebaseUtils.appendPushNotificationToFile(applicationContext, cacheIdentifier, orchestraNotification)

                // A null pending intent still leaves the notification saved to the file, but
                // nothing is displayed.
                val resultPendingIntent = getResultPendingIntentFromPushNotification(orchestraNotification) ?: return
                // Display the notification.
                FirebaseUtils.displayNotification(applicationContext, smallNotificationIconResource, largeNotificationIconResource, orchestraNotification.title, orchestraNotification.body, resultPendingIntent)


            }
        }

    }

    /**
     * Turns a withdrawn Twilio invite into a missed-call notification whose tap opens the launch
     * activity with the cancelled invite attached.
     */
    private fun handleCanceledCallInvite(cancelledCallInvite: CancelledCallInvite, notificationId: Int, callData: JSONObject) {

        var i = Intent()
        try {

            val cls: Class<*> = Class.forName("com.melvonix.dhome.LaunchActivity")
            i = Intent(this@OrchestraMessagingService, cls)

        } catch (e: Exception) {

        }
        i.action = "ACTION_CANCEL_CALL"
        i.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite)

        // The ACTION_CANCEL_CALL action keeps this PendingIntent distinct from the accept, reject
        // and incoming ones that share the same request code.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The checks run in order and a later match overwrites an earlier one, so a caller string
        // containing both admin and reception is labelled Receptionist; with no match the text
        // reads "Unknown from".
        var type = "Unknown"
        var username = ""
        val callSession = cancelledCallInvite.from
        if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("guard")) {
            type = "Guard House"
        }
        if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("admin")) {
            type = "Administrator"
        }
        if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("reception")) {
            type = "Receptionist"
        }

        // The caller name precedes the role marker, with spaces encoded as "_20".
        try {
            // Example: "client:Ann_20Lee_guard_7" matches "_guard_", splits to "client:Ann_20Lee",
            // drops the prefix to "Ann_20Lee" and becomes "Ann Lee"; the contains test is on
            // lowercase text but split is case-sensitive, so "_Guard_" would leave the whole
            // string as the name.
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_guard_")) {
                username = callSession.split("_guard_").toTypedArray()[0]
                    .replace("client:", "").replace("_20", " ")
            }
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_admin_")) {
                username = callSession.split("_admin_").toTypedArray()[0]
                    .replace("client:", "").replace("_20", " ")
            }
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_reception_")) {
                username = callSession.split("_reception_").toTypedArray()[0]
                    .replace("client:", "").replace("_20", " ")
            }

        } catch (e: Exception) {

        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the fixed id 404 that createCallNotification posts under, whatever
        // notificationId was passed.
        notificationManager.cancel(404)

        FirebaseUtils.displayNotification(
            applicationContext,
            smallNotificationIconResource,
            largeNotificationIconResource,
            "Missed call",
            "$type from $username",
            pendingIntent
        )

        // Without a component the Intent stays empty, and the guard below then skips starting the
        // service instead of sending a stop request to nothing.
        var intent = Intent()
        try {

            val cls: Class<*> = Class.forName("com.melvonix.dhome.TwilioNotificationService")
            intent = Intent(this@OrchestraMessagingService, cls)
            intent.putExtra("ringing_status", "stop")

        } catch (e: Exception) {

        }

        if (intent.component != null) startService(intent)

    }

    /**
     * Builds and posts the incoming-call notification with Answer and Reject actions, then tells
     * the ringing service to start; the caller label and name come from the invite's from field in
     * the same way as for a missed call.
     */
    private fun createCallNotification(callInvite: CallInvite, notificationId: Int, callData: JSONObject) {

        var type = "Unknown"
        var username = ""
        try {
            val callSession = callInvite.from
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("guard")) {
                type = "Guard House"
            }
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("admin")) {
                type = "Administrator"
            }
            if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("reception")) {
                type = "Receptionist"
            }

            // The caller name precedes the role marker, with spaces encoded as "_20".
            try {
                if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_guard_")) {
                    username = callSession.split("_guard_").toTypedArray()[0]
                        .replace("client:", "").replace("_20", " ")
                }

                if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_admin_")) {
                    username = callSession.split("_admin_").toTypedArray()[0]
                        .replace("client:", "").replace("_20", " ")
                }

                if (callSession != null && callSession.lowercase(Locale.getDefault()).contains("_reception_")) {
                    username = callSession.split("_reception_").toTypedArray()[0]
                        .replace("client:", "").replace("_20", " ")
                }

            } catch (e: Exception) {

            }
            // Answer intent: ACTION_ACCEPT with call_status "answer", the raw call data, the
            // notification id and the invite, so the launch activity can accept and clear the
            // notification.
            var i = Intent()
            try {

                val cls: Class<*> = Class.forName("com.melvonix.dhome.LaunchActivity")
                i = Intent(this@OrchestraMessagingService, cls)

            } catch (e: Exception) {

            }
            i.putExtra("call_intent", callData.toString())
            i.putExtra("call_status", "answer")
            i.action = "ACTION_ACCEPT"
            i.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            i.putExtra("INCOMING_CALL_INVITE", callInvite)

            var rejectIntent = Intent()
            try {

                val cls: Class<*> = Class.forName("com.melvonix.dhome.LaunchActivity")
                rejectIntent = Intent(this@OrchestraMessagingService, cls)

            } catch (e: Exception) {

            }
            rejectIntent.putExtra("call_intent", callData.toString())
            rejectIntent.putExtra("call_status", "reject")
            rejectIntent.action = "ACTION_REJECT"
            rejectIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            rejectIntent.putExtra("INCOMING_CALL_INVITE", callInvite)

            var intent = Intent()
            try {

                val cls: Class<*> = Class.forName("com.melvonix.dhome.LaunchActivity")
                intent = Intent(this@OrchestraMessagingService, cls)

            } catch (e: Exception) {

            }
            intent.putExtra("call_intent", callData.toString())
            intent.action = "ACTION_INCOMING_CALL"
            intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            intent.putExtra("INCOMING_CALL_INVITE", callInvite)

            // All three PendingIntents share request code notificationId, but their actions differ
            // (ACTION_INCOMING_CALL, ACTION_ACCEPT, ACTION_REJECT), so Android keeps them as
            // separate intents rather than merging them.
            val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            val pendingIntentForAnswerCall = PendingIntent.getActivity(
                this,
                notificationId,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            val pendingIntentForRejectCall = PendingIntent.getActivity(
                this,
                notificationId,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Called with defaults, so it returns "default_channel", and that id replaces
            // CHANNEL_ID on the builder further down.
            val channelId = createChannel()

            // Sixty repetitions of 0, 1000, 0 give a 180-entry pattern whose durations add up to
            // 60,000 ms.
            val vibrationPatternList = mutableListOf<Long>()
            repeat(60) {
                vibrationPatternList.add(0)
                vibrationPatternList.add(1000)
                vibrationPatternList.add(0)
            }
            val vibrationPattern = LongArray(vibrationPatternList.size)
            for (j in vibrationPatternList.indices) {
                vibrationPattern[j] = vibrationPatternList[j]
            }

            // setAutoCancel(false) keeps the notification after a tap, so it persists until id 404
            // is cancelled or replaced.
            val notificationBuilder = NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setContentText("$type from $username")
                .setContentTitle("Incoming call")
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallNotificationIconResource)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(notificationAnswerCall, "Answer Call", pendingIntentForAnswerCall)
                .addAction(notificationRejectCall, "Reject call", pendingIntentForRejectCall)
                .setAutoCancel(false)
                .setVibrate(vibrationPattern)
                .setSound(null)

            // Overrides the channel given to the builder constructor; on Android O and later the
            // channel's settings decide sound and vibration.
            notificationBuilder.setChannelId(channelId)

            val notification = notificationBuilder.build()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posted under the fixed id 404, the same id cancelled in handleCanceledCallInvite and
            // broadcast to the app.
            notificationManager.notify(404, notification)

            // Asks the ringing service to start ringing.
            var intent2 = Intent()
            try {

                val cls: Class<*> = Class.forName("com.melvonix.dhome.TwilioNotificationService")
                intent2 = Intent(this@OrchestraMessagingService, cls)
                intent2.putExtra("ringing_status", "ringing")

            } catch (e: Exception) {

            }
            startService(intent2)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Create a notification channel with default options
     *
     * @param channelID The id of the channel to create.
     * @param channelName The name of the channel to create.
     * @param channelDescription The description of the channel.
     * @return The id of the created channel.
     */
    fun createChannel(
        channelID: String = "default_channel",
        channelName: String = "Default Channel",
        channelDescription: String = "Default channel for app notifications"
    ): String {

        // Below Android O no channel is created and the id is returned unchanged. Creating a
        // channel whose id already exists does not reset its importance or vibration, so these
        // settings apply only on first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH

            val mChannel = NotificationChannel(channelID, channelName, importance)
            mChannel.description = channelDescription
            mChannel.enableLights(true)

            mChannel.shouldVibrate()
            mChannel.enableVibration(true)
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)

            notificationManager.createNotificationChannel(mChannel)
        }

        return channelID
    }



}
