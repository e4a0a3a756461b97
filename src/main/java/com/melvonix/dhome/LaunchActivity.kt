package com.melvonix.dhome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.sqlite.DBOthers

/**
 * The program's start. It keeps what a push or a call handed over (read later by HomeFragment,
 * DashboardActivity and TwilioCallActivity), then opens the sign-in when there is no session and
 * the dashboard once there is one.
 */
class LaunchActivity : DHomeBaseActivity() {

    object RequestCode {
        const val LOGIN_REQUEST = 100

        // The deep link of the push that opened the app ("intent", "approved", "message",
        // "deeplink_body"); HomeFragment uses and clears them.
        var notification_intent: String? = null
        var notification_approved: String? = null
        var notification_message: String? = null
        var notification_body: String? = null

        // The intent of an incoming call and what the user chose on its notification ("answer"
        // or "reject").
        var call_intent: Intent? = null
        var call_status: String? = null

        /**
         * Points DHomeRestClient at the servers of the region stored in DBOthers under
         * "selectedRegion" (MY, ID or VN; MY when none is stored).
         */
        fun updateBaseURL(context: Context) {
            val dbOthers = DBOthers(context)
            val region = dbOthers.getRecord("selectedRegion")
            dbOthers.close()
            when (region) {
                "ID" -> {
                    DHomeRestClient.BASE_URL = BaseConfig.PRODBASEURLIN()
                    DHomeRestClient.BASE_WEB_URL = BaseConfig.PRODPORTALIN()
                    DHomeRestClient.BASE_FR_URL = BaseConfig.PRODFRIN()
                    DHomeRestClient.BASE_EPASS_URL = BaseConfig.PRODEPASSIN()
                    DHomeRestClient.BASE_MARKETPLACE_URL = BaseConfig.PRODMARKETPLACEURLIN()
                }
                "VN" -> {
                    DHomeRestClient.BASE_URL = BaseConfig.PRODBASEURLVN()
                    DHomeRestClient.BASE_WEB_URL = BaseConfig.PRODPORTALVN()
                    DHomeRestClient.BASE_FR_URL = BaseConfig.PRODFRVN()
                    DHomeRestClient.BASE_EPASS_URL = BaseConfig.PRODEPASSVN()
                    DHomeRestClient.BASE_MARKETPLACE_URL = BaseConfig.PRODMARKETPLACEURLVN()
                }
                else -> {
                    DHomeRestClient.BASE_URL = BaseConfig.PRODBASEURLK8S()
                    DHomeRestClient.BASE_WEB_URL = BaseConfig.PRODPORTALK8S()
                    DHomeRestClient.BASE_FR_URL = BaseConfig.PRODFRK8S()
                    DHomeRestClient.BASE_EPASS_URL = BaseConfig.PRODEPASSK8S()
                    DHomeRestClient.BASE_MARKETPLACE_URL = BaseConfig.PRODMARKETPLACEURLK8S()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepExtras(intent)
        RequestCode.updateBaseURL(this)
        // Recreated after a configuration change while the sign-in is open: its result comes to
        // onActivityResult.
        if (savedInstanceState == null) {
            route()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        keepExtras(intent)
        route()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK && hasSession()) {
                openDashboard()
            } else {
                // Back from the sign-in without signing in leaves the app.
                finish()
            }
        }
    }

    private fun keepExtras(intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "ACTION_INCOMING_CALL", "ACTION_ACCEPT", "ACTION_REJECT" -> {
                RequestCode.call_intent = intent
                RequestCode.call_status = intent.getStringExtra("call_status")
            }
            "ACTION_CANCEL_CALL" -> {
                RequestCode.call_intent = null
                RequestCode.call_status = null
            }
        }
        if (intent.hasExtra("intent")) {
            RequestCode.notification_intent = intent.getStringExtra("intent")
            RequestCode.notification_approved = intent.getStringExtra("approved")
            RequestCode.notification_message = intent.getStringExtra("message")
            RequestCode.notification_body = intent.getStringExtra("deeplink_body")
        }
    }

    private fun route() {
        if (hasSession()) {
            openDashboard()
        } else {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivityForResult(loginIntent, RequestCode.LOGIN_REQUEST)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun hasSession(): Boolean {
        return AuthUser.current().session != null && AuthUser.current().profile != null
    }

    private fun openDashboard() {
        val dashboardIntent = Intent(this, DashboardActivity::class.java)
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(dashboardIntent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }
}
