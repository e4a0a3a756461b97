/*
 * Shows a full-screen error message passed in by an extra and offers one button that signs the
 * user out. startActivity opens it in a fresh task, and onCreate shows the text. onClick clears
 * local records, logs out, resets the shopping cart, starts Twilio Voice unregistration for the
 * device's FCM token and finishes at once.
 */
package com.melvonix.dhome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.MarketplaceShoppingCartDataController
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.twilio.voice.RegistrationException
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice

class ErrorActivity : DHomeBaseActivity(), View.OnClickListener {

    companion object {
        val ERROR_MESSAGE = "com.melvonix.dhome.ErrorActivity.ERROR_MESSAGE"

        /**
         * NEW_TASK lets a non-Activity context start this screen. CLEAR_TASK removes whatever
         * activities were in that task, so the error screen is left alone in it.
         */
        fun startActivity(context: Context, errorMessage: String) {
            val intent = Intent(context, ErrorActivity::class.java)
            intent.putExtra(ERROR_MESSAGE, errorMessage)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_error)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        findViewById<Button>(R.id.actionLogout).setOnClickListener(this)

        init()
    }


    private fun init() {
        // When the extra is missing, the string is null and the TextView shows nothing.
        val errorMessage = intent.getStringExtra(ERROR_MESSAGE)
        val tvError = findViewById<TextView>(R.id.errorTextView)
        tvError.text = errorMessage
    }


    override fun onClick(v: View?) {
        val dbSqlite = DBOthers(this)

        // The wipe comes first, so the two keys written after it are the only records left. Their
        // values are written back each time, whatever was stored before.
        dbSqlite.deleteAllRecord()
        dbSqlite.deleteRecord("onboardingJourney2")
        dbSqlite.insertRecord("onboardingJourney2", "onboardingJourney2")
        dbSqlite.deleteRecord("profileFRPhoto")
        dbSqlite.insertRecord("profileFRPhoto", "skip")
        dbSqlite.close()

        trackEvent("Account", "Sign Out", null, null)
        AuthUser.current().logout(IdentityDelegate.CompletionListener { })
        MarketplaceShoppingCartDataController.resetController()

        val instanceId = FirebaseInstanceId.getInstance()
        // The token lookup is asynchronous, so unregistration runs after finish() below has
        // already been called. The listener it passes does nothing on either success or error.
        instanceId.getInstanceId().addOnSuccessListener( object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                val fcmToken = instanceIdResult.getToken()

                Voice.unregister(HomeFragment.TWILIO_ACCESS_TOKEN, Voice.RegistrationChannel.FCM, fcmToken, unregistrationListener())


            }
        });

        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun unregistrationListener(): UnregistrationListener {
        return object : UnregistrationListener {
            override fun onUnregistered(accessToken: String?, fcmToken: String?) {
            }

            override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {

            }
        }
    }

}
