/*
 * Shows the messages the signed-in user created for the selected residence and unit, and can also
 * jump straight into one message's discussion when the screen is opened from a push notification.
 * onResume picks the path: if the static ListNotificationActivity.notificationDetailsUUID is set,
 * it asks for that one message, otherwise refreshMessage asks for the whole list. Both requests go
 * through RetrofitListAPI.messageListAPI with this activity as callback, and onResponseAPI
 * branches on the same static UUID. The notification branch copies the message into
 * CreateMessageDiscussionActivity's static fields and opens it, while the list branch rebuilds the
 * shared list and swaps the loading skeleton for the list or the empty page. A broadcast receiver
 * registered in onResume triggers a fresh list when another screen reports a message update.
 */
package com.melvonix.dhome.v2.listmessage

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createmessage.CreateMessageActivity
import com.melvonix.dhome.v2.createmessage.CreateMessageDiscussionActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitResourceMessage
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_listmessage.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

class ListMessageActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    // region Data
    private lateinit var listMessageAdapter: ListMessageAdapter
    /**
     * Null means no receiver is registered yet; registerReceiver checks it so that onResume, which
     * runs on every return to the screen, registers only one receiver.
     */
    private var updateReceiver: UpdateReceiver? = null
    /**
     * The same list instance is handed to the adapter and later passed to updateModel, so clearing
     * and refilling it in onResponseAPI is what changes the rows on screen.
     */
    private val listMessageObject = ArrayList<ListMessageObject>()
    // endregion

    // region Life Cycle
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listmessage)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // if come from opening the app through clicking push notification
        try {
            // The notification payload is a JSON string whose message_uuid is stored in the static
            // notificationDetailsUUID for onResume to fetch; missing extras skip this, and bad
            // JSON or a missing key is swallowed, leaving the normal list path.
            val deeplinkBody = intent.getStringExtra("deeplink_body")
            if (deeplinkBody != null) {
                val jsonObject = JSONObject(deeplinkBody)
                ListNotificationActivity.notificationDetailsUUID = jsonObject.getString("message_uuid")
            }
        } catch (e: Exception) {
        }

        // set back button on header
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }

        // set title on header
        titleTextView.text = getString(R.string.title_messages)

        // init list
        listMessageAdapter = ListMessageAdapter(this, this, listMessageObject, recyclerView)

        // set list layout
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = listMessageAdapter

        // update recyclerview when swipe refresh
        swipeRefresh.setOnRefreshListener {
            // The spinner is hidden by a fixed 6-second timer rather than by the response, since
            // the response handler never touches swipeRefresh.
            Handler().postDelayed({
                swipeRefresh.isRefreshing = false
            }, 6_000)
            refreshMessage()
        }

        // add new message button action
        newMessageButton.setOnClickListener {
            // A click only acts while the button is activated; CLEAR_TOP brings back an existing
            // CreateMessageActivity in the task instead of stacking a second one.
            if (newMessageButton.isActivated) {
                val intent = Intent(this, CreateMessageActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        newMessageButton2.setOnClickListener {
            if (newMessageButton2.isActivated) {
                val intent = Intent(this, CreateMessageActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        // enable new message buttons
        newMessageButton.isActivated = true
        // Both buttons are activated here so that their click handlers above will act.
        newMessageButton2.isActivated = true
        if (!newMessageButton.isActivated) {
            newMessageButton.visibility = View.GONE
            newMessageButton2.visibility = View.GONE
        }

        // log screen event
        SetupActivity.logEvent(applicationContext, "home_messages")
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()

        // leave if messages are not in the home menu
        if (!HomeFragment.menuArray.toString().toLowerCase().contains("messages")) {
            onBackPressed()
        } else {
            if (ListNotificationActivity.notificationDetailsUUID != null) {
                // fetch the message from the notification and open its discussion
                // refresh home UUID
                SetupActivity.refreshUUID(this)

                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                val messageUUID = ListNotificationActivity.notificationDetailsUUID
                val userProfileUUID = DHomeAccountController.profile.uuid.toString()
                // With residence R, unit U, profile P and message M this builds
                // "((residence_uuid=R) AND (unit_uuid=U) AND (creator_uuid=P) AND (uuid=M))".
                var filter = "((residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (creator_uuid=$userProfileUUID) AND (uuid=$messageUUID))"

                // delete part of unit uuid from the request if home is no unit type
                if (unitUUID == "no_unit_uuid") {
                    // The removed text must match the built filter exactly, leading space
                    // included; for unit "no_unit_uuid" the example becomes "((residence_uuid=R)
                    // AND (creator_uuid=P) AND (uuid=M))".
                    filter = filter.replace(" AND (unit_uuid=" + unitUUID + ")", "")
                }

                // The UUID is still set when this response arrives, which is what routes it to the
                // single-message branch of onResponseAPI.
                RetrofitListAPI.messageListAPI(this, this, filter, false)

            } else {
                refreshMessage()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is removed only here, so it keeps listening while the activity is paused or
        // stopped and can refresh the list in the background.
        unregisterReceiver()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Clearing the static UUID stops a later visit from fetching and opening the same notified
        // message again.
        ListNotificationActivity.notificationDetailsUUID = null
    }
    // endregion


    fun refreshMessage() {
        // The skeleton goes up before the request so it covers the list until
        // animateReplaceSkeleton fades it out when the response arrives.
        showSkeleton(true)
        // refresh home UUID
        SetupActivity.refreshUUID(this)

        // get message list
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val userProfileUUID = DHomeAccountController.profile.uuid.toString()
        // The same filter as the notification path, minus the uuid clause, so every message this
        // user created for the residence and unit is returned.
        var filter = "((residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (creator_uuid=$userProfileUUID))"

        // delete part of unit uuid from the request if home is no unit type
        if (unitUUID == "no_unit_uuid") {
            filter = filter.replace(" AND (unit_uuid=" + unitUUID + ")", "")
        }

        RetrofitListAPI.messageListAPI(this, this, filter, false)
    }

    // region API Call Back
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        // On success the body is read once as a string; a null response or body fails at the !!
        // here.
        if (success) {
            val gson = GsonBuilder().create()
            val jsonString = response!!.body()!!.string()

            // Only "MessageList" responses are handled; other successful responses, such as a
            // mark-seen call, are ignored.
            when (api) {
                "MessageList" -> {
                    // MessageList API
                    val messageResponse = gson.fromJson(jsonString, RetrofitResourceMessage::class.java)
                    if (ListNotificationActivity.notificationDetailsUUID != null) {
                        // Cleared first so the fallback refreshMessage below, and every later
                        // response, takes the list branch.
                        ListNotificationActivity.notificationDetailsUUID = null
                        for (i in 0 until messageResponse!!.resource!!.size) {
                            val resourceObject = messageResponse.resource!![i]
                            val uuid = resourceObject.uuid
                            val title = resourceObject.title
                            val details = resourceObject.details
                            val files = resourceObject.files_by_message_files
                            val state = resourceObject.state
                            val createdAt = resourceObject.created_at
                            val initiatedBy = resourceObject.initiated_by
                            val updatedAt = resourceObject.updated_at
                            val resolvedUUID = resourceObject.resolver_uuid
                            val resolvedDate = resourceObject.resolved_at
                            val isSeenLandlord = resourceObject.is_seen_landlord
                            val comments = resourceObject.message_comments_by_message_uuid
                            val user = resourceObject.user_profiles_by_initiated_by

                            var updateFileUUID: String? = null
                            var lastComment = 0L
                            // Each comment's created_at has spaces, dashes and colons stripped, so
                            // a "YYYY-MM-DD hh:mm:ss" value becomes the number YYYYMMDDhhmmss and
                            // numeric order follows time order; the strict < keeps the first of
                            // equal times. Any other leftover character makes toLong throw.
                            for (j in comments!!.indices) {
                                val commentObject = comments[j]
                                val updateDate = commentObject.created_at!!.replace(" ", "").replace("-", "").replace(":", "")
                                if (lastComment < updateDate.toLong()) {
                                    lastComment = updateDate.toLong()
                                    val commentTemp = commentObject.content
                                    updateFileUUID = commentObject.file_uuid
                                }
                            }

                            // get files attachment
                            if (files != null) {
                                // check last file attachment uuid
                                if (!files.isNullOrEmpty() && updateFileUUID == null) {
                                    for (f in files.indices) {
                                        updateFileUUID = files[f].uuid
                                    }
                                }
                            }

                            if (isSeenLandlord != null) {
                                // Only an explicit false triggers the mark-seen call; a null flag
                                // leaves the message as it is.
                                if (isSeenLandlord != true) {
                                    // update seen true
                                    RetrofitListAPI.messageMarkSeenAPI(this, this, uuid)
                                }
                            }

                            // The discussion screen receives its data through these static fields
                            // rather than intent extras, so they are all set before startActivity.
                            CreateMessageDiscussionActivity.messageUUID = uuid
                            CreateMessageDiscussionActivity.messageName = title
                            CreateMessageDiscussionActivity.messageDetails = details
                            CreateMessageDiscussionActivity.messageAttachment = files
                            CreateMessageDiscussionActivity.messageDate = createdAt
                            CreateMessageDiscussionActivity.messageInitiated = initiatedBy
                            CreateMessageDiscussionActivity.messageInitiatedName = user?.name
                            CreateMessageDiscussionActivity.messageInitiatedImage = user?.photo_url
                            // Reset to false on every message so a previous value never carries
                            // over; it becomes true only when the state lowercases to "resolved".
                            CreateMessageDiscussionActivity.messageResolved = false
                            CreateMessageDiscussionActivity.messageResolvedUUID = resolvedUUID
                            CreateMessageDiscussionActivity.messageResolvedDate = resolvedDate

                            var messageState: String? = null
                            if (state != null) {
                                messageState = state.toLowerCase()
                            }
                            when (messageState) {
                                "resolved" -> {
                                    CreateMessageDiscussionActivity.messageResolved = true
                                }
                            }

                            // open the discussion of the matched message
                            val intent = Intent(this, CreateMessageDiscussionActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                            // The list screen is finished after opening the discussion, which
                            // takes it off the back stack.
                            finish()
                        }
                        // no matching message, show the message list instead
                        if (messageResponse.resource!!.size == 0) {
                            // No message matched the notified UUID, so the screen falls back to
                            // loading the full list.
                            refreshMessage()
                        }
                    } else {
                        // region Clear current list
                        listMessageObject.clear()
                        // endregion

                        // region For Loop To Get Message Details
                        for (i in 0 until messageResponse!!.resource!!.size) {
                            val resourceObject = messageResponse.resource!![i]
                            val uuid = resourceObject.uuid
                            val title = resourceObject.title
                            val details = resourceObject.details
                            val files = resourceObject.files_by_message_files
                            val state = resourceObject.state
                            val createdAt = resourceObject.created_at
                            val initiatedBy = resourceObject.initiated_by
                            val updatedAt = resourceObject.updated_at
                            val resolvedUUID = resourceObject.resolver_uuid
                            val resolvedDate = resourceObject.resolved_at
                            val isSeenLandlord = resourceObject.is_seen_landlord
                            val comments = resourceObject.message_comments_by_message_uuid
                            val user = resourceObject.user_profiles_by_initiated_by

                            // Defaults to the message's own details and is replaced by the content
                            // of the newest comment, found by the same timestamp scan as above.
                            var updateDetails = details
                            var updateFileUUID: String? = null
                            var lastComment = 0L
                            for (j in comments!!.indices) {
                                val commentObject = comments[j]
                                val updateDate = commentObject.created_at!!.replace(" ", "").replace("-", "").replace(":", "")
                                if (lastComment < updateDate.toLong()) {
                                    lastComment = updateDate.toLong()
                                    updateDetails = commentObject.content
                                    updateFileUUID = commentObject.file_uuid
                                }
                            }

                            // check last file attachment uuid
                            if (files != null) {
                                if (!files.isNullOrEmpty() && updateFileUUID == null) {
                                    for (k in files.indices) {
                                        updateFileUUID = files[k].uuid
                                    }
                                }
                            }

                            // Arguments are positional and must keep the order of the
                            // ListMessageObject constructor: both the original details and the
                            // latest comment text are passed.
                            listMessageObject.add(ListMessageObject(uuid, title, details, files, state, createdAt, initiatedBy, user?.name, user?.photo_url, updatedAt, isSeenLandlord, updateDetails, updateFileUUID, resolvedUUID, resolvedDate))
                        }
                        // endregion

                        // update list
                        listMessageAdapter.updateModel(listMessageObject)
                        // updateModel gives the adapter the rebuilt list, then
                        // notifyDataSetChanged redraws every row, since no per-item changes are
                        // tracked.
                        listMessageAdapter.notifyDataSetChanged()

                        if (listMessageObject.size == 0) {
                            // With zero messages the empty page fades in in place of the skeleton
                            // and the first new-message button is hidden; with one or more, the
                            // recycler view fades in, the empty page is hidden and that button is
                            // shown.
                            animateReplaceSkeleton(empty_page_view)
                            newMessageButton.visibility = View.GONE
                            if (!newMessageButton.isActivated) {
                                newMessageButton.visibility = View.GONE
                                newMessageButton2.visibility = View.GONE
                            }
                        } else {
                            animateReplaceSkeleton(recyclerView)
                            empty_page_view.visibility = View.GONE
                            newMessageButton.visibility = View.VISIBLE
                            if (!newMessageButton.isActivated) {
                                newMessageButton.visibility = View.GONE
                                newMessageButton2.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        } else {
            if (ListNotificationActivity.notificationDetailsUUID != null) {
                ListNotificationActivity.notificationDetailsUUID = null
                // A failed request for the notified message clears the UUID and loads the whole
                // list, before the shared error handler runs.
                refreshMessage()
            }
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
    // endregion

    // region Supporting Function
    private fun showSkeleton(show: Boolean) {
        if (show) {
            // Old skeleton views are removed before a fresh one is inflated, so repeated refreshes
            // never stack skeletons.
            skeletonLayout.removeAllViews()

            val service = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonView = service.inflate(R.layout.v2_skeleton_listmessage,null)
            skeletonLayout.addView(skeletonView as ViewGroup)

            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.alpha = 1F
            // The skeleton is brought to the front and its alpha reset to 1, because
            // animateReplaceSkeleton leaves it fully transparent rather than gone.
            skeletonLayout.bringToFront()
        } else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0F
        // Result view and skeleton cross-fade over the same DashboardActivity.fadeTime; the
        // shimmer is stopped only when the skeleton fade ends.
        resultView.animate()
            .alpha(1F)
            .setDuration(DashboardActivity.fadeTime)
            .start()
        skeletonLayout.animate()
            .alpha(0F)
            .setDuration(DashboardActivity.fadeTime)
            .withEndAction {
                showSkeleton(false)
            }
            .start()
    }
    // endregion

    // region Receivers
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentUpdater = IntentFilter()
            intentUpdater.addAction("update_private_message")
            // Only broadcasts with the "update_private_message" action reach UpdateReceiver.
            registerReceiver(updateReceiver, intentUpdater)
        }
    }

    private fun unregisterReceiver() {
        // The field is not reset to null here, so after onDestroy the registerReceiver guard still
        // sees a receiver.
        updateReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * An inner class so onReceive can call this activity's refreshMessage; only a "status" extra
     * of "updateMessage" starts a refresh, and any exception thrown during it is swallowed.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                try {
                    when (intent.getStringExtra("status")) {
                        "updateMessage" -> {
                            refreshMessage()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
    // endregion
}
