/*
 * Feeds data-only FCM messages straight into a fresh DHomeMessagingService and checks what each
 * leaves behind: the saved push file, the notifications posted to the shadow NotificationManager,
 * the badge count, the services it starts and the extras on each notification's tap intent. A tap
 * is played by taking the saved intent out of the notification's PendingIntent and, where routing
 * matters, starting LaunchActivity with it, after which LaunchActivity's static RequestCode fields
 * are read. Those statics, the session and the controller's listener list outlive a test in the
 * shared sandbox, so freshProcess clears them before and after every test.
 */
package com.melvonix.dhome

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.android.dhome.data.controller.PushNotificationController
import com.melvonix.android.framework.firebase.FirebaseUtils
import com.melvonix.dhome.userprofile.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages arriving through DHomeMessagingService, and incoming calls on the Twilio stand-in. */
@RunWith(AppTestRunner::class)
class PushTest {
    /** Each test starts as a fresh process would: no session, and nothing a push or call left behind (the sandbox keeps statics). */
    @Before @After
    fun freshProcess() {
        // Invoking the private static withSession with null clears any signed-in session, which is
        // why the launcher below goes to the sign-in screen.
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
        // LaunchActivity's setup leaves its routing results in these statics, and the tests assert
        // on them, so a value left by an earlier test would be read as this test's result.
        LaunchActivity.RequestCode.notification_intent = null
        LaunchActivity.RequestCode.call_intent = null
        LaunchActivity.RequestCode.call_status = null
        // screens of earlier tests, never destroyed in this JVM, still listen to the badge count
        (PushNotificationController::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    /**
     * RuntimeEnvironment.getApplication is the Application Robolectric built for the running test;
     * its system services are the shadows asserted on below.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow keeps every posted notification, readable as a list or by id, as the call test
     * does with 404.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(vararg data: Pair<String, String>) {
        // setupService creates a new service instance for every message, so anything carried from
        // one push to the next must live outside it, in the saved file, the badge count or the
        // notification manager.
        val service = Robolectric.setupService(DHomeMessagingService::class.java)
        // Only the data map is set, with no notification part, so the title asserted below is
        // chosen by the service, not sent in the message.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    /** The tapped notification's intent, as the host would start it. */
    private fun tap(index: Int = 0): Intent = shadowOf(notifications.allNotifications[index].contentIntent).savedIntent

    @Test
    fun visitorPushIsSavedShownCountedAndOpensTheLauncher() {
        receive("visitor" to """{"uuid":"eeee0000-0000-4000-8000-000000000001"}""", "body" to "Visitor Rejected")

        // Loading with null reads back every saved push: exactly one, unread, with the data key as
        // its payload's first element.
        val saved = FirebaseUtils.loadPushNotificationsFromFile(app, null)
        assertEquals(1, saved.size)
        assertEquals("visitor", saved[0].payload!!.first)
        assertTrue(saved[0].isUnread)
        // single() also fails if one push posted more than one notification.
        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), shown.extras.getString("android.title"))
        assertEquals("Visitor Rejected", shown.extras.getString("android.text"))
        // The badge counts this one unread push.
        assertEquals(1, PushNotificationController.getCurrentBatchCount(app))

        // setup drives LaunchActivity through create, start and resume with the tap intent, as the
        // host would start it.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, tap()).setup().get()
        assertEquals("visitor", LaunchActivity.RequestCode.notification_intent)
        // The approval flag is text: "false" for the body "Visitor Rejected", against "true" for
        // the approved unit in the next test.
        assertEquals("false", LaunchActivity.RequestCode.notification_approved)
        // With the session cleared, the launcher moves on to the sign-in screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun routeExtrasFollowThePayloadKeyAndAnnouncementsLeaveTheBadge() {
        receive("announcement" to """{"uuid":"a1"}""", "body" to "New announcement")
        receive("bills" to """{"uuid":"b1"}""", "body" to "Your bill")
        receive("residence_unit" to """{"uuid":"u1"}""", "body" to "Unit approved")
        // Tap intents are keyed by their "intent" extra; associateBy keeps only one of two equal
        // keys, so the three-key set below also proves the routes differ.
        val routes = (0..2).map { tap(it) }.associateBy { it.getStringExtra("intent") }
        // The residence_unit key comes back as "residence_units", while the other two keep their
        // key.
        assertEquals(setOf("announcement", "bills", "residence_units"), routes.keys)
        assertEquals("true", routes["residence_units"]!!.getStringExtra("approved"))
        // Three pushes but a count of 2: the announcement is saved yet left out of the badge.
        assertEquals(2, PushNotificationController.getCurrentBatchCount(app))
        assertEquals(3, FirebaseUtils.loadPushNotificationsFromFile(app, null).size)
    }

    @Test
    fun incomingCallRingsAndACancelledOneShowsAsMissed() {
        // The cancel below reuses these same account, sid and party fields, changing only the
        // message type.
        val call = arrayOf("twi_account_sid" to "AC1", "twi_call_sid" to "CA1", "twi_from" to "client:Block_20A_guard_7", "twi_to" to "client:me")
        receive(*call, "twi_message_type" to "twilio.voice.call")
        val ringing = notifications.getNotification(404)
        // The caller's client name "client:Block_20A_guard_7" is shown as "Guard House from Block
        // A".
        assertEquals("Guard House from Block A", ringing.extras.getString("android.text"))
        assertEquals(listOf("Answer Call", "Reject call"), ringing.actions.map { it.title.toString() })
        // nextStartedService takes the oldest started service intent off the queue, so this reads
        // the ringing request and the later call reads the stop request.
        val service = shadowOf(app).nextStartedService
        assertEquals(TwilioNotificationService::class.java.name, service.component!!.className)
        assertEquals("ringing", service.getStringExtra("ringing_status"))
        val answer = shadowOf(ringing.actions[0].actionIntent).savedIntent
        Robolectric.buildActivity(LaunchActivity::class.java, answer).setup()
        // Answering records "answer" in call_status.
        assertEquals("answer", LaunchActivity.RequestCode.call_status)

        receive(*call, "twi_message_type" to "twilio.voice.cancel")
        // The cancel removes the ringing notification and leaves one missed-call notification.
        assertNull(notifications.getNotification(404))
        val missed = notifications.allNotifications.single()
        assertEquals("Missed call", missed.extras.getString("android.title"))
        assertEquals("stop", shadowOf(app).nextStartedService.getStringExtra("ringing_status"))
    }
}
