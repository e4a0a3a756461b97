/*
 * Turns incoming push messages into notification objects and builds the tap action that opens
 * LaunchActivity with routing extras. getNotificationFromRemoteMessage looks for the first known
 * payload key in the message data, in a fixed order, lets FirebaseUtils build the object, then
 * replaces its title with the app name. getResultPendingIntentFromPushNotification reads that
 * object's payload pair, or only its body text when there is no payload, and sets four string
 * extras on the LaunchActivity intent: "intent", "approved", "message" and "deeplink_body". Icons,
 * the call ringtone and a per-user cache key are supplied to the OrchestraMessagingService base
 * through overridden properties.
 */
package com.melvonix.dhome

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.TaskStackBuilder

import com.melvonix.android.dhome.data.controller.PushNotificationController
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.firebase.FirebaseUtils
import com.melvonix.android.framework.firebase.PushNotificationObject
import com.melvonix.android.framework.orchestra.identity.OrchestraProfile
import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

import java.util.Locale

class DHomeMessagingService : OrchestraMessagingService() {

    /**
     * Known payload keys. stringValue is both the data key that getNotificationFromRemoteMessage
     * searches for and the key exposed through PayloadType. BILL and BILLS both carry "bills".
     */
    enum class DHomePayloadType(var stringValue: String = ""): PushNotificationObject.PayloadType {
        ANNOUNCEMENT("announcement"),
        VISITOR("visitor"),
        PARCEL("parcel"),
        COMMENT("comment"),
        PRIVATEMESSAGE("privateMessage"),
        RESIDENCEUNITS("residence_unit"),
        BROADCASTMESSAGE("broadcast_message"),
        BILLS("bills"),
        BILL("bills"),
        DRLOCKER("drlocker");

        override val key: String
            get() = stringValue
    }

    private val NOTIFICATION_PENDING_INTENT_REQUEST = 1

    companion object {
        val NOTIFICATION_EXTRA = "com.melvonix.dhome.DHomeMessagingService.NOTIFICATION_EXTRA"
    }
    /**
     * Lowercased UUID of the signed-in user's profile, using the default locale. It is null when
     * the current user has no profile or the profile is not an OrchestraProfile.
     */
    override val cacheIdentifier: String?
        get() {
            val user = AuthUser.current()
            val profile = user.profile
            if (profile != null && profile is OrchestraProfile) {
                return profile.uuid.toString().lowercase(Locale.getDefault())
            }
            return null
        }

    override val smallNotificationIconResource: Int
        get() {
            return R.drawable.ic_app_notification
        }

    override val largeNotificationIconResource: Int
        get() {
            return -1
        }

    override val notificationCallRingtone: Int
        get() {
            return R.raw.incoming
        }

    override val notificationAnswerCall: Int
        get() {
            return R.drawable.ic_app_notification
        }

    override val notificationRejectCall: Int
        get() {
            return R.drawable.endcall_icon
        }

    /**
     * Checks keys in the order written here and stops at the first one present, so a message whose
     * data holds both "parcel" and "visitor" is read under "parcel". When none of the keys is
     * present, FirebaseUtils is called with a null key. A null message yields null.
     */
    override fun getNotificationFromRemoteMessage(remoteMessage: RemoteMessage?): PushNotificationObject? {
        var notification: PushNotificationObject? = null

        if (remoteMessage != null) {

            if (remoteMessage.data.containsKey(DHomePayloadType.ANNOUNCEMENT.stringValue)) {
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.ANNOUNCEMENT.stringValue)
            } else if (remoteMessage.data.containsKey(DHomePayloadType.PARCEL.stringValue)) {
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.PARCEL.stringValue)
            } else if(remoteMessage.data.containsKey(DHomePayloadType.COMMENT.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.COMMENT.stringValue)
            } else if(remoteMessage.data.containsKey(DHomePayloadType.PRIVATEMESSAGE.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.PRIVATEMESSAGE.stringValue)
            } else if(remoteMessage.data.containsKey(DHomePayloadType.BILL.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.BILL.stringValue)
            } else if(remoteMessage.data.containsKey(DHomePayloadType.BILLS.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.BILLS.stringValue)
            } else if (remoteMessage.data.containsKey(DHomePayloadType.VISITOR.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.VISITOR.stringValue)
            } else if (remoteMessage.data.containsKey(DHomePayloadType.RESIDENCEUNITS.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.RESIDENCEUNITS.stringValue)
            } else if (remoteMessage.data.containsKey(DHomePayloadType.BROADCASTMESSAGE.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.BROADCASTMESSAGE.stringValue)
            } else if (remoteMessage.data.containsKey(DHomePayloadType.DRLOCKER.stringValue)){
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, DHomePayloadType.DRLOCKER.stringValue)
            } else {
                notification = FirebaseUtils.getObjectFromRemoteMessage(remoteMessage, null)
            }
        }

        if (notification != null) {
            // Whatever title the parsed object had is replaced, so every non-null result carries
            // the app name as its title.
            notification.title = applicationContext.getString(R.string.app_name)
        }

        return notification
    }

    /**
     * There are two paths. With a payload, the payload key picks the route and the JSON value is
     * passed on as deeplink_body. Without one, keywords in the body text pick the route and
     * deeplink_body is empty. Both paths wrap the intent in a back stack and return a
     * PendingIntent for it.
     */
    override fun getResultPendingIntentFromPushNotification(notificationObject: PushNotificationObject): PendingIntent? {

        if (notificationObject.payload != null){

            val key: String? = notificationObject?.payload?.first
            val value: JSONObject? = notificationObject?.payload?.second
            val body: String? = notificationObject.body

            // Every keyed payload except an announcement increments the count in
            // PushNotificationController. This happens while the tap action is built, before any
            // routing.
            if (key != DHomePayloadType.ANNOUNCEMENT.stringValue){
                PushNotificationController.increaseBatchCount(applicationContext)
            }

            val intent = Intent(this, LaunchActivity::class.java)

            // A null body counts as not containing "reject". "approved" is "false" when the
            // lowercased body contains "reject", otherwise "true". For example, "Visitor Rejected"
            // gives "false".
            val isAcceptOrReject: String = if (body?.lowercase(Locale.getDefault())?.contains("reject") == true){
                "false"
            } else {
                "true"
            }

            // Matches the raw payload key, which can be a string that is not in DHomePayloadType,
            // such as "form" or "application". Routes that carry a status (residence units,
            // visitor, drlocker, application) pass approved and the body; the others pass empty
            // strings. value.toString() on a null JSONObject gives the text "null". An unmatched
            // key leaves the intent without extras.
            when (key){
                "residence_unit" ->{
                    intent.putExtra("intent", "residence_units")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                "residence_units" ->{
                    intent.putExtra("intent", "residence_units")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                "announcement" ->{
                    intent.putExtra("intent", "announcement")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())
                }
                "comment" ->{
                    intent.putExtra("intent", "comment")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())

                    // Comment and private-message pushes both send this same pair of broadcasts,
                    // so receivers registered for either action hear about both kinds of message.
                    // The broadcasts go out when the tap action is built, not when the user taps.
                    val broadcastIntent = Intent()
                    broadcastIntent.action = "update_comment_private"
                    broadcastIntent.putExtra("status", "updateComment")
                    applicationContext.sendBroadcast(broadcastIntent)

                    val broadcastIntent2 = Intent()
                    broadcastIntent2.action = "update_private_message"
                    broadcastIntent2.putExtra("status", "updateMessage")
                    applicationContext.sendBroadcast(broadcastIntent2)
                }
                "privateMessage" ->{
                    intent.putExtra("intent", "privateMessage")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())

                    val broadcastIntent = Intent()
                    broadcastIntent.action = "update_comment_private"
                    broadcastIntent.putExtra("status", "updateComment")
                    applicationContext.sendBroadcast(broadcastIntent)

                    val broadcastIntent2 = Intent()
                    broadcastIntent2.action = "update_private_message"
                    broadcastIntent2.putExtra("status", "updateMessage")
                    applicationContext.sendBroadcast(broadcastIntent2)
                }
                "visitor" ->{
                    intent.putExtra("intent", "visitor")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                "bills" ->{
                    intent.putExtra("intent", "bills")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())
                }
                "bill" ->{
                    intent.putExtra("intent", "bill")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())
                }
                "form" ->{
                    intent.putExtra("intent", "form")
                    intent.putExtra("approved", "")
                    intent.putExtra("message", "")
                    intent.putExtra("deeplink_body", value.toString())
                }
                "drlocker" ->{
                    intent.putExtra("intent", "drlocker")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                "application" ->{
                    intent.putExtra("intent", "application")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                "applications" ->{
                    intent.putExtra("intent", "applications")
                    intent.putExtra("approved", isAcceptOrReject)
                    intent.putExtra("message", body)
                    intent.putExtra("deeplink_body", value.toString())
                }
                else -> {

                }
            }

            // addNextIntentWithParentStack places the manifest parents of LaunchActivity beneath
            // it, so Back has somewhere to go after a tap. The request code is the current time
            // cut to an Int, which gives each notification its own PendingIntent. With a shared
            // code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification that
            // is still showing.
            val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
                addNextIntentWithParentStack(intent)
                getPendingIntent(System.currentTimeMillis().toInt(), PendingIntent.FLAG_UPDATE_CURRENT)
            }

            return resultPendingIntent

        } else {

            // Without a payload, only the body text is available, and the checks below require it
            // to be non-null.
            val body: String? = notificationObject.body

            val isAcceptOrReject: String = if (body!!.lowercase(Locale.getDefault()).contains("reject")){
                "false"
            } else {
                "true"
            }

            val intent = Intent(this, LaunchActivity::class.java)

            // The three tests are separate ifs, so a later match overwrites the extras set by an
            // earlier one. For example, "Application fee due" first sets intent to "application",
            // then "due" replaces it with "bill" and blanks approved and message. A body that
            // matches none of the tests leaves the intent without extras.
            if(body.lowercase(Locale.getDefault()).contains("application")){
                intent.putExtra("intent", "application")
                intent.putExtra("approved", isAcceptOrReject)
                intent.putExtra("message", body)
                intent.putExtra("deeplink_body", "")
            }

            // A body containing "staff id" in any letter case routes to "residence_units".
            if (body.lowercase(Locale.getDefault()).contains("staff id")) {
                intent.putExtra("intent", "residence_units")
                intent.putExtra("approved", isAcceptOrReject)
                intent.putExtra("message", body)
                intent.putExtra("deeplink_body", "")
            }

            // Matches "bill" or "due" anywhere in the lowercased body, so "bills" and "overdue"
            // also qualify.
            if (notificationObject.body!!.lowercase(Locale.getDefault()).contains("bill") || notificationObject.body!!.lowercase(
                    Locale.getDefault()).contains("due")){
                intent.putExtra("intent", "bill")
                intent.putExtra("approved", "")
                intent.putExtra("message", "")
                intent.putExtra("deeplink_body", "")
            }

            val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
                addNextIntentWithParentStack(intent)
                getPendingIntent(System.currentTimeMillis().toInt(), PendingIntent.FLAG_UPDATE_CURRENT)
            }

            return resultPendingIntent

        }

    }
}
