package com.melvonix.dhome

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.dhome.v2.listbill.ListBillActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A signed-in user taps a push and LaunchActivity routes it to its screen; an incoming call is answered on the call screen. */
@RunWith(AppTestRunner::class)
class PushRoutesTest {
    /** Each test starts as a fresh process would: no session, and nothing a push or call left behind (the sandbox keeps statics). */
    @Before @After
    fun freshProcess() {
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
        LaunchActivity.RequestCode.notification_intent = null
        LaunchActivity.RequestCode.call_intent = null
        LaunchActivity.RequestCode.call_status = null
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(vararg data: Pair<String, String>) {
        Robolectric.setupService(DHomeMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        AppDriver.settle()
    }

    /** The host starts what the notification's tap holds. */
    private fun tapLatest() {
        val intent = shadowOf(notifications.allNotifications.maxByOrNull { it.`when` }!!.contentIntent).savedIntent
        app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        AppDriver.settle()
    }

    @Test
    fun aTappedVisitorPushShowsItsResultOnTheDashboard() {
        AppDriver.signIn()
        receive("visitor" to """{"uuid":"eeee0000-0000-4000-8000-000000000001"}""", "body" to "Visitor Rejected")
        tapLatest()
        AppDriver.settleUntil { ShadowDialog.getShownDialogs().any { it.isShowing && AppDriver.texts(it.window!!.decorView).contains("Visitor Rejected") } }
    }

    @Test
    fun aTappedBillPushOpensTheBills() {
        AppDriver.signIn()
        receive("bills" to """{"uuid":"b1"}""", "body" to "A new bill")
        tapLatest()
        AppDriver.waitFor<ListBillActivity>(20_000)
    }

    @Test
    fun anIncomingCallRingsOnTheCallScreenIsAnsweredOnSpeakerAndHungUp() {
        AppDriver.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        receive("twi_account_sid" to "AC1", "twi_call_sid" to "CA1", "twi_from" to "client:Block_20A_guard_7", "twi_to" to "client:me",
            "twi_message_type" to "twilio.voice.call")
        val call = AppDriver.waitFor<TwilioCallActivity>()
        assertEquals("Guard House", call.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("Block A", call.findViewById<TextView>(R.id.txtUnit).text.toString())
        call.onRequestPermissionsResult(12, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))

        AppDriver.click(call.findViewById(R.id.btnAnswer))
        assertEquals(call.getString(R.string.text_on_call), call.findViewById<TextView>(R.id.txtStatusCalling).text.toString())
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.timer).visibility)
        AppDriver.click(call.findViewById(R.id.layoutSpeaker))
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)

        AppDriver.click(call.findViewById(R.id.btnHangup))
        assertTrue(call.isFinishing)
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast())
    }
}
