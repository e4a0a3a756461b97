package com.melvonix.dhome.v2.dashboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.LaunchActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.TwilioCallActivity
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.listunit.ListUnitActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.builder.Builders
import java.util.Objects

/**
 * Shows the home dialogs, routes pending notification and call deeplinks, and handles Retrofit
 * callbacks.
 */
class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    companion object {

        // for connectivity test in healthcheck
        var connectivity: Connectivity? = null

        // Response from Server
        var multi_property = false

        /**
         * Holds the raw response body from the token server and is shared across instances.
         */
        var TWILIO_ACCESS_TOKEN: String? = null
        private var TWILIO_ACCESS_KEY_SID = "YOUR_TWILIO_API_KEY_SID"
        private var TWILIO_ACCESS_KEY_SECRET = "YOUR_TWILIO_API_KEY_SECRET"

        // variable used for reboot phone to restart voip if exception happens
        var REBOOT_PHONE = false

        /**
         * A null or empty value makes checkNotificationDeeplink fetch a new access token.
         */
        private var TWILIO_REG_ACCESS_TOKEN: String? = null
        /**
         * This is overwritten with the profile uuid on every token fetch.
         */
        private var TWILIO_IDENTITY = ""
        /**
         * Built once, when the companion is first initialised, from the configured server base.
         */
        private val TWILIO_ACCESS_TOKEN_SERVER_URL = BaseConfig.PRODTWILIOURL() + "accessToken"
        private var TWILIO_PUSH_SID = BaseConfig.PRODTWILIOPUSHSID()
    }

    // Alert Reminder for Biometric/FaceID
    @SuppressLint("InflateParams")
    private fun openAlertReminder(){
        // context!! and activity!! throw if the fragment is not attached, so call this only while
        // it is attached.
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_reminder, activity!!.findViewById(R.id.custom))

        // Fonts are applied to the whole inflated tree before it is placed in the dialog.
        Calligrapher(context).setViewFont(view)

        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        // Cancelable, so back or an outside tap also closes this reminder.
        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        // requireNonNull throws if the dialog has no window. The cast throws if the theme's
        // background is not an InsetDrawable.
        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        // Alpha 0 hides the default dialog frame so only the custom layout is visible.
        dialogBackground.alpha = 0

        alertButton.setOnClickListener{
            alertDialog.dismiss()

            val SETTING_UP = Intent(context, SettingUpActivity::class.java)
            // The static flag is set before the activity is started.
            SettingUpActivity.skipButton = true
            SETTING_UP.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(SETTING_UP)
            activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    //Alert dialog form Visitor Management
    @SuppressLint("InflateParams")
    private fun openAlertVisitorForm(viewLayout: Int, message: String?) {
        // Only null falls back to the default text. An empty string is shown as is.
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your visitor"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        detailsTitle.text = detailsMessage

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    //Alert dialog form Application Form
    @SuppressLint("InflateParams")
    private fun openAlertApplicationForm(viewLayout: Int, message: String?, messageTitle: String?) {
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your form application"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val alertTitle: TextView = view.findViewById(R.id.alertTitle)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        // A null title leaves the title text empty.
        alertTitle.text = messageTitle
        detailsTitle.text = detailsMessage

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        // Not cancelable, so the button is the only way to close this dialog.
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    //Alert dialog form Add Office
    @SuppressLint("InflateParams")
    private fun openAlertAddOffice(viewLayout: Int, message: String?, messageTitle: String?, buttonTitle: String?, btnSkip: Boolean?) {
        var detailsMessage = message
        if (detailsMessage == null) {
            detailsMessage = "Your request approval"
        }
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(viewLayout, activity!!.findViewById(R.id.custom))

        Calligrapher(context).setViewFont(view)
        val alertTitle: TextView = view.findViewById(R.id.alertTitle)
        val detailsTitle: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)
        val skipButton: AppCompatButton = view.findViewById(io.dhome.android.R.id.skipButton)

        // A null btnSkip throws here. When it is false, the skip button keeps its layout's default
        // visibility.
        if (btnSkip!!) {
            skipButton.visibility = View.VISIBLE
        }

        alertTitle.text = messageTitle
        detailsTitle.text = detailsMessage
        alertButton.text = buttonTitle

        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        val decorView = Objects.requireNonNull<Window>(alertDialog.window).decorView
        val dialogBackground = decorView.background as InsetDrawable
        dialogBackground.alpha = 0

        alertButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        skipButton.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
    }

    // check if notification intent available
    private fun checkNotificationDeeplink() {
        var nextIntent : Intent? = null
        // A null or unrecognised value leaves nextIntent null, so control falls to the call and
        // token branch. "privateMessage" and "comment" both open the message list.
        when (LaunchActivity.RequestCode.notification_intent) {
            "drlocker" -> {
                nextIntent = Intent(context, ListNotificationActivity::class.java)
            }
            "bill","bills" -> {
                nextIntent = Intent(context, ListBillActivity::class.java)
            }
            "form","applications","application" -> {
                nextIntent = Intent(context, ListFormActivity::class.java)
            }
            "visitor" -> {
                nextIntent = Intent(context, ListVisitorActivity::class.java)
            }
            "announcement" -> {
                nextIntent = Intent(context, ListAnnouncementActivity::class.java)
            }
            "privateMessage" -> {
                nextIntent = Intent(context, ListMessageActivity::class.java)
            }
            "comment" -> {
                nextIntent = Intent(context, ListMessageActivity::class.java)
            }
            "residence_unit","residence_units" -> {
                nextIntent = Intent(context, ListUnitActivity::class.java)
            }
        }

        if (nextIntent != null) {

            // The pending fields are copied into extras before they are cleared below, so the
            // target screen still receives them.
            nextIntent.putExtra("intent", LaunchActivity.RequestCode.notification_intent)
            nextIntent.putExtra("approved", LaunchActivity.RequestCode.notification_approved)
            nextIntent.putExtra("message", LaunchActivity.RequestCode.notification_message)
            nextIntent.putExtra("deeplink_body", LaunchActivity.RequestCode.notification_body)

            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivity(nextIntent)
            // Zero resources turn off the transition animation.
            activity?.overridePendingTransition(0,0)

            // reset deeplink name after triggered
            LaunchActivity.RequestCode.notification_intent = null
            // Clearing every field means a later check does not reopen the same screen.
            LaunchActivity.RequestCode.notification_approved = null
            LaunchActivity.RequestCode.notification_message = null
            LaunchActivity.RequestCode.notification_body = null

        } else {

            // A pending call is only handled when no notification deeplink matched, so at most one
            // screen is launched per check.
            if (LaunchActivity.RequestCode.call_intent != null) {

                // The call data is handed over through TwilioCallActivity's static field, then
                // cleared so it is not launched twice.
                TwilioCallActivity.twilio_intent_data = LaunchActivity.RequestCode.call_intent
                LaunchActivity.RequestCode.call_intent = null
                val TWILIO_INTENT = Intent(context, TwilioCallActivity::class.java)
                TWILIO_INTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity?.startActivity(TWILIO_INTENT)
                activity?.overridePendingTransition(0,0)

            }
            else if (TWILIO_REG_ACCESS_TOKEN.isNullOrEmpty()) {
                // retrieve access token from server
                retrieveAccessToken()
            }
        }
    }

    /**
     * Builds "<server>accessToken?identity=<profile uuid>&push_sid=<push sid>" and requests it
     * with Ion. On failure it only shows a toast and does not retry.
     */
    private fun retrieveAccessToken() {
        // get identity retrieve from account information
        TWILIO_IDENTITY = DHomeAccountController.profile.uuid.toString()

        // call server to get twilio access token
        val url = "$TWILIO_ACCESS_TOKEN_SERVER_URL?identity=$TWILIO_IDENTITY&push_sid=$TWILIO_PUSH_SID"
        (Ion.with(this).load(url) as Builders.Any.B).asString().setCallback { ex, result ->
            if (ex == null) {
                // if call server successful
                TWILIO_ACCESS_TOKEN = result
                // Registration runs only after the response body has been stored as the access
                // token.
                registerForCallInvites()
            } else {
                showToastMessage("Error register call service. Unable to receive calls")
            }
        }
    }

    // RetroFit Response

    override fun showError(message: String?) {
        if (message != null) {
            // Matching is by substring of the message text, and the timeout check comes first. An
            // "HTTP 401" message shows no toast.
            if (message.contains("SocketTimeoutException")) {
                showToastMessage("Time out exception")
            } else if (message.contains("HTTP 401")) {
                if (sharedPreferences!!.getBoolean("firebase_available", false)) {
                }

            } else {
                if (sharedPreferences!!.getBoolean("firebase_available", false)) {
                }

                showToastMessage("Server error. Please try again later")
            }
        } else {
            if (sharedPreferences!!.getBoolean("firebase_available", false)) {
            }

            showToastMessage("Unknown error. Please try again later")
        }
    }

    override fun showToast(message: String?) {
        // A null message falls back to the generic text.
        if (message != null) {
            showToastMessage(message)
        } else {
            showToastMessage("Unknown error. Please try again later")
        }
    }
}
