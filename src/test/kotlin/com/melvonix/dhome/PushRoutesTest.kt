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
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import android.app.Activity
import android.os.Bundle
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
        // a chat id a tapped marketplace push left pending (a new process starts without one)
        ChatListActivity.intentChatID = ""
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun clearNotifications() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

    private fun receive(vararg data: Pair<String, String>) = receive(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun receive(message: RemoteMessage) {
        Robolectric.setupService(DHomeMessagingService::class.java).onMessageReceived(message)
        AppDriver.settle()
    }

    /** The host starts what the notification's tap holds. */
    private fun tapLatest() = start(shadowOf(notifications.allNotifications.maxByOrNull { it.`when` }!!.contentIntent).savedIntent)

    private fun start(intent: Intent) {
        app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        AppDriver.settle()
    }

    /**
     * Every push type the app routes: keyed pushes by their key, keyless ones by words of their body, marketplace chats
     * by their title. A list screen opens; or, for a result (visitor, unit, application), the screen records it and
     * closes, and the dashboard shows the push's text.
     */
    @Test
    fun eachTappedPushOpensItsScreenOrShowsItsResult() {
        AppDriver.signIn()
        val opens = listOf<Pair<Array<Pair<String, String>>, Class<out Activity>>>(
            arrayOf("announcement" to """{"uuid":"a1"}""", "body" to "New announcement") to ListAnnouncementActivity::class.java,
            arrayOf("comment" to """{"uuid":"m1"}""", "body" to "New comment") to ListMessageActivity::class.java,
            arrayOf("privateMessage" to """{"uuid":"m1"}""", "body" to "New message") to ListMessageActivity::class.java,
            arrayOf("bills" to """{"uuid":"b1"}""", "body" to "A new bill") to ListBillActivity::class.java,
            arrayOf("drlocker" to """{"uuid":"d1"}""", "body" to "Parcel in locker 3") to ListNotificationActivity::class.java,
            // the bill words are checked last: they win over "application"
            arrayOf("body" to "Application fee bill is due") to ListBillActivity::class.java,
        )
        for ((data, screen) in opens) {
            clearNotifications()
            receive(*data)
            tapLatest()
            AppDriver.waitFor(20_000) { screen.isInstance(it) }
        }
        val results = listOf(
            arrayOf("visitor" to """{"uuid":"eeee0000-0000-4000-8000-000000000001"}""", "body" to "Visitor Rejected"),
            arrayOf("residence_unit" to """{"uuid":"u1"}""", "body" to "Unit A-01-02 approved"),
            arrayOf("body" to "Your application is approved"),
            arrayOf("body" to "Your staff ID is verified"),
        )
        for (data in results) {
            val body = data.last().second
            clearNotifications()
            receive(*data)
            tapLatest()
            AppDriver.settleUntil(20_000) { ShadowDialog.getShownDialogs().any { it.isShowing && AppDriver.texts(it.window!!.decorView).contains(body) } }
        }
        // a parcel push has no screen of its own: its tap opens the dashboard only
        clearNotifications()
        receive("parcel" to """{"uuid":"p1"}""", "body" to "A parcel for you")
        assertFalse(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent.hasExtra("intent"))
        // a marketplace chat opens the chat list, which opens the chat of that id once it is listed
        val chat = Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Marketplace"); putString("gcm.n.body", "A new chat message"); putString("chatId", "chat-1")
        }
        clearNotifications()
        receive(RemoteMessage(chat))
        tapLatest()
        AppDriver.waitFor<ChatListActivity>()
        assertEquals("chat-1", ChatListActivity.intentChatID)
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
        // the permission screen pauses and resumes the call screen, which asks no more
        val asked = shadowOf(call).lastRequestedPermission
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(call); callActivityOnResume(call) }
        assertSame(asked, shadowOf(call).lastRequestedPermission)

        AppDriver.click(call.findViewById(R.id.btnAnswer))
        assertEquals(call.getString(R.string.text_on_call), call.findViewById<TextView>(R.id.txtStatusCalling).text.toString())
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.timer).visibility)
        AppDriver.click(call.findViewById(R.id.layoutSpeaker))
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)

        AppDriver.click(call.findViewById(R.id.btnHangup))
        assertTrue(call.isFinishing)
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast())
        // once the screen is gone, the device's audio is back to normal
        AppDriver.settleUntil { call.isDestroyed }
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun aCallAnsweredFromItsNotificationConnectsOnTheCallScreen() {
        AppDriver.signIn()
        AppDriver.back()
        AppDriver.settleUntil { AppDriver.activities.isEmpty() }
        receive("twi_account_sid" to "AC1", "twi_call_sid" to "CA2", "twi_from" to "client:Lobby_admin_2", "twi_to" to "client:me",
            "twi_message_type" to "twilio.voice.call")
        val answer = notifications.getNotification(404).actions.first { it.title.toString() == "Answer Call" }
        start(shadowOf(answer.actionIntent).savedIntent)

        val call = AppDriver.waitFor<TwilioCallActivity>(20_000)
        assertEquals("Administrator", call.findViewById<TextView>(R.id.txtName).text.toString())
        assertNull(notifications.getNotification(404))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call.onRequestPermissionsResult(12, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppDriver.settle()
        assertEquals(call.getString(R.string.text_on_call), call.findViewById<TextView>(R.id.txtStatusCalling).text.toString())

        AppDriver.click(call.findViewById(R.id.btnHangup))
        assertTrue(call.isFinishing)
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast())
    }
}
