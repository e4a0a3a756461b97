/*
 * Exercises the dashboard's list screens and the attachment viewers against the stub server's
 * store, using Robolectric shadows for permissions, notifications, toasts and package lookups.
 * Each test seeds rows or blobs through the store, signs in and walks the screens with AppDriver.
 * It then checks the store, static URL fields on the viewers, files on disk or the intents sent
 * out of the app. Files are seeded with storedFile, which writes both the blob and its files row.
 * The download tests grant storage at app level and then answer each activity's own runtime
 * request with grantAsked. The parcel test watches activity creation through lifecycle callbacks,
 * because its screen closes before it could be waited for.
 */
package com.melvonix.dhome.listsforms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createmessage.CreateMessageActivity
import com.melvonix.dhome.v2.createmessage.CreateMessageDiscussionActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementActivity
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementDetailsActivity
import com.melvonix.dhome.v2.listassistance.ListAssistanceActivity
import com.melvonix.dhome.v2.listassistance.ListMade4uActivity
import com.melvonix.dhome.v2.listassistance.ListMade4uDetailsActivity
import com.melvonix.dhome.v2.listguide.ListGuideActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.listparcel.ListParcelActivity
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewFileImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.melvonix.dhome.v2.utils.video.ViewVideoActivity
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.esafirm.imagepicker.features.ImagePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Filter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Issue 13: announcements, notifications, guides, partners, parcels, messages and the viewers, from the dashboard. */
@RunWith(AppTestRunner::class)
class ListJobsTest {
    /**
     * Ids of rows in the seeded store that the tests attach notifications, guides, partners and
     * attachments to.
     */
    private val unit = "cccc0000-0000-4000-8000-000000000001"
    private val residence = "aaaa0000-0000-4000-8000-000000000001"
    private val announcement = "c3c30000-0000-4000-8000-000000000001"

    /**
     * Matches a substring of any visible text, whereas AppDriver.texts().contains needs one whole
     * text to be equal.
     */
    private fun shows(text: String) = AppDriver.texts().any { it.contains(text) }

    /**
     * Uses the store's timestamp pattern in UTC, so a seeded notification counts as created now
     * and falls inside the notification list's recent window.
     */
    private fun utcNow(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** A stored file (bytes and its "files" row), as an upload leaves it. */
    private fun storedFile(uuid: String, type: String, bytes: ByteArray): String {
        server.store().putBlob(uuid, type, bytes)
        server.store().insert("files", JsonObject().apply { addProperty("uuid", uuid); addProperty("type", type); addProperty("name", "file-$uuid"); addProperty("url", server.baseUrl() + "/api/files/" + uuid) })
        return uuid
    }

    private fun png(): File {
        // Every call writes the same cache file, so each call overwrites the image of the one
        // before.
        val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "lift.png")
        // An 8 by 8 ARGB bitmap compressed to PNG gives a small image that decodes.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun announcementOpensItsAttachmentAndLink() {
        val image = storedFile("f1f10000-0000-4000-8000-000000000001", "image/png", png().readBytes())
        // attachment1 holds the file uuid, which the details pager shows as an image page.
        server.store().update("announcements", announcement, JsonObject().apply { addProperty("attachment1", image) })
        val home = AppDriver.signIn()
        AppDriver.click(home.findViewById(R.id.allAnnouncementTextView))
        AppDriver.waitFor<ListAnnouncementActivity>()
        AppDriver.settleUntil { shows("Water supply interruption") }
        openFirstCard()
        val details = AppDriver.waitFor<ListAnnouncementDetailsActivity>()
        // Pages appear in the pager only once the attachment has loaded, so the tap waits for the
        // first child.
        AppDriver.settleUntil { details.findViewById<ViewPager>(R.id.viewPager).childCount > 0 }
        // the image page opens the image viewer
        AppDriver.click(details.findViewById<ViewPager>(R.id.viewPager).getChildAt(0).findViewById(R.id.viewFrameLayout))
        val viewer = AppDriver.waitFor<ViewImageActivity>()
        // The viewer receives the image url as an extra, and that url ends in the file uuid.
        assertTrue(viewer.intent.getStringExtra("getImageUrl")!!.endsWith(image))
        // its download is saved, and the notification opens the saved picture
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Storage is granted at app level, and grantAsked then answers the viewer's own runtime
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        AppDriver.click(viewer.findViewById(R.id.downloadButton))
        grantAsked(viewer)
        AppDriver.settleUntil { AppDriver.dialogText().contains("Downloaded") }
        // The newest posted notification belongs to the download, and sending its content intent
        // should open the saved picture.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent.send()
        val saved = AppDriver.waitFor<ViewFileImageActivity>()
        assertTrue(saved.findViewById<ImageView>(R.id.zoomImage).drawable != null)
        // Two backs return through the image viewer to the announcement details.
        AppDriver.back()
        AppDriver.waitFor<ViewImageActivity>()
        AppDriver.back()
        // the link in the text opens the web view
        val content = AppDriver.waitFor<ListAnnouncementDetailsActivity>().findViewById<TextView>(R.id.contentTextView)
        val text = content.text as Spanned
        // single requires exactly one link span in the announcement text, and calling its onClick
        // follows that link.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(content)
        AppDriver.settle()
        AppDriver.waitFor<WebViewActivity>()
        // The web view's url is read from a static field on the activity.
        assertEquals("https://example.com/notice", WebViewActivity.webViewURL)
    }

    @Test
    fun notificationIsMarkedSeenAndOpensItsScreen() {
        val row = server.store().insert("notifications", JsonObject().apply {
            // user_profile_uuid is stored as a JSON null, while the notice still names this unit
            // and residence.
            addProperty("residence_uuid", residence); addProperty("unit_uuid", unit); add("user_profile_uuid", null)
            addProperty("category", "announcements"); addProperty("category_uuid", announcement)
            // is_seen starts false and created_at is now, so the list shows the notice.
            addProperty("message", "New notice: water supply"); addProperty("is_seen", false); addProperty("created_at", utcNow())
        })
        AppDriver.signIn()
        AppDriver.openTab("Account")
        AppDriver.open("Notifications")
        AppDriver.waitFor<ListNotificationActivity>()
        AppDriver.settleUntil { shows("New notice: water supply") }
        // only the last 30 days are listed: the seed's notice of 2024 is not
        assertTrue(!shows("Water supply interruption"))
        // Opening the notice should mark it seen on the server, which the store check below waits
        // for.
        AppDriver.open("New notice: water supply")
        // the announcements screen opens the notice's announcement itself
        AppDriver.waitFor<ListAnnouncementDetailsActivity>()
        // Polls the stored row until is_seen turns true.
        AppDriver.settleUntil { server.store().get("notifications", row.get("uuid").asString, listOf()).get("is_seen").asBoolean }
    }

    @Test
    fun guideOpensItsPdf() {
        // A tiny PDF body is enough for the guide's file, because only the viewer's url is
        // checked.
        val pdf = storedFile("f2f20000-0000-4000-8000-000000000001", "application/pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        server.store().insert("guides", JsonObject().apply { addProperty("residence_uuid", residence); addProperty("title", "House rules"); addProperty("file", pdf) })
        AppDriver.signIn()
        AppDriver.openTab("Account")
        AppDriver.open("Guides")
        AppDriver.waitFor<ListGuideActivity>()
        AppDriver.settleUntil { shows("House rules") }
        AppDriver.open("House rules")
        AppDriver.waitFor<ViewPDFActivity>()
        // pdfURL is a static field, and it must end in the files path of the guide's uuid.
        assertTrue(ViewPDFActivity.pdfURL!!.endsWith("/files/$pdf"))
    }

    @Test
    fun partnerOpensInTheWebView() {
        AppDriver.signIn()
        AppDriver.open("Partners")
        AppDriver.waitFor<ListAssistanceActivity>()
        // This partner and its link come from the seeded data.
        AppDriver.settleUntil { shows("Home cleaning") }
        AppDriver.open("Home cleaning")
        AppDriver.waitFor<WebViewActivity>()
        assertEquals("https://example.com/cleaning", WebViewActivity.webViewURL)
    }

    @Test
    fun partnerAppNotInstalledOpensTheStoreLink() {
        val store = "https://play.google.com/store/apps/details?id=com.example.helper"
        // A partner of type app carries a launch url with a custom scheme and a store url to fall
        // back on.
        val partner = server.store().insert("assistance_apps", JsonObject().apply {
            addProperty("title", "Helper app"); addProperty("subtitle", "Book a handyman"); addProperty("launch_url", "helperapp://open")
            addProperty("play_store_url", store); addProperty("type", "app")
        })
        // Links the partner to the resident's residence so that it shows in the list.
        server.store().insert("residence_assistance_apps", JsonObject().apply { addProperty("residence_uuid", residence); add("assistance_app_uuid", partner.get("uuid")) })
        // the phone has a store app for the link, and no app for helperapp://
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Only the store link resolves; nothing is registered for the custom scheme, so launching
        // the partner finds no handler for it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" } })
        AppDriver.signIn()
        AppDriver.open("Partners")
        AppDriver.waitFor<ListAssistanceActivity>()
        AppDriver.settleUntil { shows("Helper app") }
        AppDriver.open("Helper app")
        // The last outgoing intent wraps the store link in EXTRA_INTENT, as a chooser does.
        val chooser = AppDriver.externalIntents.last()
        assertEquals(store, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun made4uBookingShowsItsHelper() {
        // The flag and url are set on the residence, and the test then expects this entry in the
        // partner list.
        server.store().update("residences", residence, JsonObject().apply { addProperty("made4u_enabled", true); addProperty("made4u_url", "https://example.com/made4u") })
        AppDriver.signIn()
        AppDriver.open("Partners")
        AppDriver.waitFor<ListAssistanceActivity>()
        AppDriver.settleUntil { shows("Made4U") }
        AppDriver.open("Made4U")
        AppDriver.waitFor<ListMade4uActivity>()
        // The booking labelled Confirmed and the helper's name below come from seeded data, not
        // from this test.
        AppDriver.settleUntil { shows("Confirmed") }
        AppDriver.open("Confirmed")
        AppDriver.waitFor<ListMade4uDetailsActivity>()
        AppDriver.settleUntil { shows("Siti Helper") }
    }

    @Test
    fun messageWithPhotoIsSentAndDiscussed() {
        AppDriver.signIn()
        AppDriver.open("Messages")
        val list = AppDriver.waitFor<ListMessageActivity>()
        AppDriver.settleUntil { shows("Lift out of order") }
        AppDriver.click(list.findViewById(R.id.newMessageButton))
        val create = AppDriver.waitFor<CreateMessageActivity>()
        // nothing filled in: nothing is sent
        AppDriver.click(create.findViewById(R.id.submitButton))
        // Submitting with nothing filled shows the blank-field toast, and the screen stays open
        // for the steps that follow.
        assertEquals(create.getString(R.string.error_blank), ShadowToast.getTextOfLatestToast())
        AppDriver.click(create.findViewById(R.id.categoryValue))
        // Takes the first category in the chooser dialog.
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.selectView))
        AppDriver.type(R.id.titleValue, "Water leak")
        AppDriver.type(R.id.descValue, "Water drips from the ceiling.")
        AppDriver.click(create.findViewById(R.id.uploadButtonFrameLayout))
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.galleryTextView))
        // The gallery choice starts the image picker, and the picker's result is delivered by hand
        // with the file uri of the test PNG.
        shadowOf(create).callOnActivityResult(ImagePicker.RC_IMAGE_PICKER, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
        // the user sends once the photo shows beside the upload button (the upload's reply has come back)
        AppDriver.settleUntil { create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).childCount == 2 }
        AppDriver.click(create.findViewById(R.id.submitButton))
        AppDriver.waitFor<ListMessageActivity>()
        // single means exactly one message with this title was stored.
        val message = server.store().find("messages", Filter.eq("title", "Water leak")).single()
        val linked = server.store().find("message_files", Filter.eq("message_uuid", message.get("uuid").asString)).single()
        // The uploaded photo is linked to the message through message_files, and its files row is
        // stored with class PrivateMessages.
        assertEquals("PrivateMessages", server.store().get("files", linked.get("file_uuid").asString, listOf()).get("class").asString)
        AppDriver.settleUntil { shows("Water leak") }

        AppDriver.open("Water leak")
        val discussion = AppDriver.waitFor<CreateMessageDiscussionActivity>()
        AppDriver.type(R.id.messageValue, "It is getting worse.")
        AppDriver.click(discussion.findViewById(R.id.sendButton))
        // sent: the field is emptied and the comment shows in the discussion
        AppDriver.settleUntil { discussion.findViewById<TextView>(R.id.messageValue).text.isEmpty() && shows("It is getting worse.") }
        // Exactly one comment row holds the text, so the send did not go through twice.
        assertEquals(1, server.store().find("message_comments", Filter.eq("content", "It is getting worse.")).size)
        // Tapping subtitleTextView2 is expected to resolve the message, which the store check then
        // waits for.
        AppDriver.click(discussion.findViewById(R.id.subtitleTextView2))
        AppDriver.settleUntil { server.store().get("messages", message.get("uuid").asString, listOf()).get("state").asString == "Resolved" }
    }

    @Test
    fun parcelNoticeOpensTheParcelScreenWhichClosesAtOnce() {
        // The residence has parcels on, but no line adds "Parcels" to the home menu: there is no tile, and the
        // parcel screen, reached only from a parcel notice, closes itself because the menu lacks it.
        server.store().insert("notifications", JsonObject().apply {
            addProperty("residence_uuid", residence); addProperty("unit_uuid", unit); add("user_profile_uuid", null)
            addProperty("category", "parcel"); addProperty("category_uuid", "c2c20000-0000-4000-8000-000000000001")
            addProperty("message", "A parcel arrived for you"); addProperty("is_seen", false); addProperty("created_at", utcNow())
        })
        // Collects each ListParcelActivity as it is created, because it finishes before waitFor
        // could return it.
        val parcelScreens = ArrayList<Activity>()
        ApplicationProvider.getApplicationContext<Application>().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { if (a is ListParcelActivity) parcelScreens.add(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        AppDriver.signIn()
        // No text on the home screen is exactly equal to Parcels.
        assertTrue(!AppDriver.texts().contains("Parcels"))
        AppDriver.openTab("Account")
        AppDriver.open("Notifications")
        val notices = AppDriver.waitFor<ListNotificationActivity>()
        AppDriver.open("A parcel arrived for you")
        // Exactly one parcel screen was created, and it was destroyed without any action by the
        // test.
        AppDriver.settleUntil { parcelScreens.isNotEmpty() && parcelScreens.single().isDestroyed }
        // An identity check: the notifications screen is on top again, with no new screen over it.
        assertTrue(AppDriver.top === notices)
    }

    @Test
    fun viewersOpenTheAnnouncementPdfAndVideo() {
        val pdf = storedFile("f3f30000-0000-4000-8000-000000000001", "application/pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        // 2048 bytes of cycling values give a known length to compare the saved file with.
        val video = storedFile("f4f40000-0000-4000-8000-000000000001", "video/mp4", ByteArray(2048) { it.toByte() })
        server.store().update("announcements", announcement, JsonObject().apply { addProperty("attachment1", pdf); addProperty("attachment2", video) })
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val home = AppDriver.signIn()
        AppDriver.click(home.findViewById(R.id.allAnnouncementTextView))
        AppDriver.waitFor<ListAnnouncementActivity>()
        AppDriver.settleUntil { shows("Water supply interruption") }
        openFirstCard()
        val details = AppDriver.waitFor<ListAnnouncementDetailsActivity>()
        val pager = details.findViewById<ViewPager>(R.id.viewPager)
        // The pager holds one page per attachment, the PDF and the video.
        AppDriver.settleUntil { pager.childCount == 2 }

        // the PDF page: the PDF viewer, and its download goes to Downloads and is opened from the notification
        tapPage(pager, R.id.pdfLinearLayout)
        val pdfViewer = AppDriver.waitFor<ViewPDFActivity>()
        assertTrue(ViewPDFActivity.pdfURL!!.endsWith("/files/$pdf"))
        // subtitleImageView starts the PDF download.
        AppDriver.click(pdfViewer.findViewById(R.id.subtitleImageView))
        grantAsked(pdfViewer)
        AppDriver.settleUntil { AppDriver.dialogText().contains("Downloaded") }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        notification.contentIntent.send()
        // The notification opens the saved PDF through an outgoing ACTION_VIEW intent of type
        // application/pdf.
        AppDriver.settleUntil { AppDriver.externalIntents.any { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" } }
        // No screen of the app opens for that intent, so the PDF viewer is still on top.
        AppDriver.waitFor<ViewPDFActivity>()
        AppDriver.back()

        // the video page: the video viewer downloads the video and plays it
        AppDriver.waitFor<ListAnnouncementDetailsActivity>()
        tapPage(pager, R.id.playImageView)
        val videoViewer = AppDriver.waitFor<ViewVideoActivity>()
        grantAsked(videoViewer)
        // The video is expected in the Video folder, inside the external storage folder named
        // after app_name, and is named by its file uuid.
        val saved = File(File(android.os.Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)), "Video/$video.mp4")
        // Waits until the whole file has been written.
        AppDriver.settleUntil { saved.isFile && saved.length() == 2048L }
    }

    /** Taps the first card of the announcement list (the card, not its title, takes the tap). */
    private fun openFirstCard() {
        val list = AppDriver.top.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the children that are laid out are scanned; first takes the first card whose frame
        // is visible and throws if none is.
        AppDriver.click((0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.viewFrameLayout) }.first { it.visibility == View.VISIBLE })
    }

    /** Taps the attachment page that shows [marker] (the PDF badge or the play icon). */
    private fun tapPage(pager: ViewPager, marker: Int) {
        // A page is told apart by which marker view is visible on it.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(marker).visibility == View.VISIBLE }
        AppDriver.click(page.findViewById(R.id.viewFrameLayout))
    }

    /** The host's part of a permission request that the user grants. */
    private fun grantAsked(activity: Activity) {
        val asked = shadowOf(activity).lastRequestedPermission
        // lastRequestedPermission is the activity's latest request; a result array of zeros grants
        // each permission, since PERMISSION_GRANTED is 0, and settle then runs the work the grant
        // starts.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        AppDriver.settle()
    }
}
