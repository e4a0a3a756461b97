/*
 * Drives the app under Robolectric through the access QR, the health QR, the visitors list and the
 * new-pass flow, and checks both what the screens show and which rows the stub server's store ends
 * up with. Each test seeds rows straight into the store with setResidence or visit, signs in
 * through AppDriver and opens a screen by its label. QR codes are checked by decoding the
 * ImageView's bitmap with ZXing, so the assertions compare the encoded text rather than pixels. On
 * a Step1 screen, typeAndStart has to run before nextAndSkip, because Next is only accepted once a
 * type and a start are set.
 */
package com.melvonix.dhome

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import com.melvonix.android.dhome.data.api.DHomeRestClient
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melvonix.dhome.v2.createqr.CreateQRHealthActivity
import com.melvonix.dhome.v2.createqr.CreateQRHomeActivity
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep2Activity
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.utils.AESUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.server.Filter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Visitors, the access QR and the health QR, from the program's start through the dashboard. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisitorsTest {
    /** Each test starts as a fresh process would: no session, and nothing a push or call left behind (the sandbox keeps statics). */
    @Before
    fun freshProcess() {
        // Invokes the non-public withSession statically (null receiver) with a null session, so no
        // signed-in user from an earlier test survives into this one.
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
        LaunchActivity.RequestCode.notification_intent = null
        LaunchActivity.RequestCode.call_intent = null
        LaunchActivity.RequestCode.call_status = null
    }

    /**
     * Ids of the residence and unit the signed-in resident belongs to in the store; the health QR
     * text and the IC encryption key and IV are built from them.
     */
    private val residence = "aaaa0000-0000-4000-8000-000000000001"
    private val unit = "cccc0000-0000-4000-8000-000000000001"
    /**
     * Formats in UTC with seconds, the layout the store's time columns are compared against;
     * hoursFromNow and minutes both go through it.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Reads back the text a QR ImageView encodes; the view must hold a BitmapDrawable, or the cast
     * throws.
     */
    private fun qrText(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the ARGB pixels row by row, with the bitmap width as the stride, so
        // RGBLuminanceSource sees the image unpadded.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader throws when it finds no code, so a blank or partly drawn image fails the
        // test instead of returning text.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * Applies a partial update to the residence row, for example "normal_temperature" to 37.5
     * takes the Number branch.
     */
    private fun setResidence(vararg values: Pair<String, Any?>) {
        val changes = JsonObject()
        // The branches exist because JsonObject.addProperty is overloaded by type; a null value
        // reaches the else branch and is stored as JSON null, and any other type fails the String
        // cast.
        for ((k, v) in values) when (v) {
            is Boolean -> changes.addProperty(k, v)
            is Number -> changes.addProperty(k, v)
            else -> changes.addProperty(k, v as String?)
        }
        server.store().update("residences", residence, changes)
    }

    /** [time] in UTC to the minute, as the server stores it (the calendar keeps the seconds of the moment it was opened). */
    private fun minutes(time: Calendar) = utc.format(time.time).take(16)

    /**
     * The multiplier is a Long literal, so the product is Long and cannot overflow; for example h
     * = -1 gives the UTC time one hour before now.
     */
    private fun hoursFromNow(h: Int): String = utc.format(System.currentTimeMillis() + h * 3_600_000L)

    /**
     * Inserts a VALID one-time visit owned by the resident, with a window relative to now, and
     * returns the uuid the store assigned; the qr_code is "QR-" plus the name, so a test can
     * predict it.
     */
    private fun visit(name: String, startH: Int, endH: Int, scan: String?): String {
        val row = JsonObject()
        listOf("residence_uuid" to residence, "unit_uuid" to unit, "created_by" to Resident.PROFILE_UUID, "user_profile_uuid" to Resident.PROFILE_UUID,
            "type" to "User", "status" to "VALID", "name" to name, "phone_number" to "60111111111", "repeat_type" to "ONE_TIME",
            "visitor_type_uuid" to "b1b10000-0000-4000-8000-000000000001", "start_time" to hoursFromNow(startH), "end_time" to hoursFromNow(endH),
            "latest_scan_type" to scan, "qr_code" to "QR-$name").forEach { (k, v) -> row.addProperty(k, v) }
        // Keeps the checkpoint count consistent with the scan: 0 for a visitor who has never been
        // scanned, 1 for one scanned.
        row.addProperty("checkpoint_times", if (scan == null) 0 else 1)
        return server.store().insert("visitors", row).get("uuid").asString
    }

    @Test
    fun accessQrShowsTheUsersOwnCodeFromTheServerWithItsCountdown() {
        AppDriver.signIn()
        val screen = AppDriver.open(getString(R.string.access)) as CreateQRHomeActivity
        val qr = screen.findViewById<ImageView>(R.id.qrImageView)
        // The code arrives from the server, so the image is only read once a drawable has been
        // set.
        AppDriver.settleUntil { qr.drawable != null }
        // single() also requires the resident to have exactly one user_qrcodes row.
        val code = server.store().find("user_qrcodes", Filter.eq("user_profile_uuid", Resident.PROFILE_UUID)).single()
        assertEquals(code.get("qr_code").asString, qrText(qr))
        // The countdown must read between 00:00:00 and 00:05:59 in hours:minutes:seconds.
        assertTrue(screen.findViewById<TextView>(R.id.checkTime).text.matches(Regex("00:0[0-5]:\\d\\d")))
    }

    @Test
    fun healthQrCarriesTheUserAndShowsTodaysTemperature() {
        // Turns the health code on with the hdf flag off and sets the temperature limit; 36.6 is
        // below 37.5, so the reading passes.
        setResidence("health_code_enabled" to true, "hdf_enabled" to false, "normal_temperature" to 37.5)
        val reading = JsonObject().apply { addProperty("user_profile_uuid", Resident.PROFILE_UUID); addProperty("residence_uuid", residence); addProperty("body_temperature", 36.6) }
        server.store().insert("user_temperatures", reading)
        AppDriver.signIn()
        val screen = AppDriver.open(getString(R.string.health)) as CreateQRHealthActivity
        val status = screen.findViewById<TextView>(R.id.statusQR)
        AppDriver.settleUntil { status.text.isNotEmpty() }
        assertEquals(getString(R.string.green_approve), status.text.toString())
        // The QR text is four comma-separated fields: residence, unit, profile uuid and the
        // literal text null.
        assertEquals("$residence,$unit,${Resident.PROFILE_UUID},null", qrText(screen.findViewById(R.id.qrImageView)))
    }

    @Test
    fun aTemperatureAtTheResidenceLimitRejectsTheHealthQr() {
        setResidence("health_code_enabled" to true, "hdf_enabled" to false, "normal_temperature" to 37.5)
        // A reading equal to the limit, 37.5, is refused: only readings below the limit pass.
        val reading = JsonObject().apply { addProperty("user_profile_uuid", Resident.PROFILE_UUID); addProperty("residence_uuid", residence); addProperty("body_temperature", 37.5) }
        server.store().insert("user_temperatures", reading)
        AppDriver.signIn()
        val screen = AppDriver.open(getString(R.string.health)) as CreateQRHealthActivity
        AppDriver.settleUntil { screen.findViewById<TextView>(R.id.statusQR).text.isNotEmpty() }
        assertEquals(getString(R.string.temp_rejected), screen.findViewById<TextView>(R.id.statusQR).text.toString())
    }

    @Test
    fun visitorsListSortsVisitsIntoTabsAndARowRevokesItsPass() {
        // Three visits, one per tab: Ana's window runs from 1 hour ago to 2 hours ahead and she
        // has scanned in; Ben's starts in 1 hour with no scan; Cy's ended an hour ago after a
        // scan.
        visit("Ana In", -1, 2, "IN")
        val upcoming = visit("Ben Later", 1, 3, null)
        visit("Cy Over", -4, -1, "IN")
        AppDriver.signIn()
        val list = AppDriver.open(getString(R.string.visits)) as ListVisitorActivity
        AppDriver.settleUntil { AppDriver.texts().containsAll(listOf("Ana In", "Ben Later", "Cy Over")) }
        val tabs = list.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Tabs 1 to 3 are expected to show exactly one of the three visitors each; tab 0 is not
        // checked.
        for ((tab, name) in listOf(1 to "Ana In", 2 to "Ben Later", 3 to "Cy Over")) {
            tabs.getTabAt(tab)!!.select()
            // Keeping only texts ending in the three name suffixes drops every other label on
            // screen, so the comparison sees visitor names alone.
            AppDriver.settleUntil { AppDriver.texts().filter { it.endsWith(" In") || it.endsWith(" Later") || it.endsWith(" Over") } == listOf(name) }
        }

        tabs.getTabAt(2)!!.select()
        AppDriver.settleUntil { AppDriver.texts().contains("Ben Later") }
        val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Finds the RecyclerView child that shows Ben; single() fails if the tab shows him in no
        // row or in several.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.single { AppDriver.texts(it).contains("Ben Later") }
        AppDriver.click(row.findViewById<View>(R.id.dotsImageView))
        AppDriver.clickText(getString(R.string.revoke))
        AppDriver.clickText("Yes")
        // The revoke is confirmed in the store first, then the row must leave the upcoming tab.
        AppDriver.settleUntil { server.store().get("visitors", upcoming, listOf()).get("status").asString == "REVOKED" }
        AppDriver.settleUntil { !AppDriver.texts().contains("Ben Later") }
    }

    @Test
    fun aNewVisitorPassIsStoredWithTheIcEncryptedAndTimesInUtc() {
        // The residence's visitor types ask for a photo (their flag is null): one is taken with the camera in Step1.
        org.robolectric.Shadows.shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Permissions are granted on the application beforehand, so the camera flow opens without
        // a permission prompt.
        AppDriver.signIn()
        AppDriver.open(getString(R.string.visits))
        // var because the same variable takes the second Step1 screen for the repeat pass.
        var step1 = newVisit()
        val start = typeAndStart(step1)
        val photo = attachPhoto(step1)

        AppDriver.click(step1.findViewById(R.id.addVisitorFramelayout))
        AppDriver.waitFor<CreateMultipleVisitorStep2Activity>()
        AppDriver.type(R.id.nameValue, "Dee Visitor")
        AppDriver.type(R.id.mobileValue, "60122223333")
        AppDriver.type(R.id.icpassportValue, "900101-14-5555")
        AppDriver.type(R.id.carValue, "WXY 1234")
        // Adding the visitor returns to Step1, where the visitor now counts toward the pass.
        AppDriver.click(AppDriver.top.findViewById(R.id.addButton))
        AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        nextAndSkip(step1)
        AppDriver.settleUntil { server.store().find("visitors", Filter.eq("name", "Dee Visitor")).isNotEmpty() }

        val stored = server.store().find("visitors", Filter.eq("name", "Dee Visitor")).single()
        // Only the first 16 characters are compared, down to the minute, because the calendar
        // still carries the seconds of the moment it was created.
        assertEquals(minutes(start), stored.get("start_time").asString.take(16))
        assertEquals("VALID", stored.get("status").asString)
        // The plate is stored without its space: "WXY 1234" becomes "WXY1234".
        assertEquals("WXY1234", stored.get("car_plate_number").asString)
        // walkin_photo holds a JSON array, as text, of the file uuids the server gave the photos.
        assertEquals("[\"$photo\"]", stored.get("walkin_photo").asString)
        // The residence id has 36 characters, so repeating it four times and keeping 32 gives its
        // first 32 characters as the key.
        val key = residence.repeat(4).substring(0, 32)
        // The IV is the first 16 characters of the residence id.
        val iv = (residence + residence).substring(0, 16)
        // Decrypting with that key and IV must give back the typed IC, so the store never holds it
        // in plain text.
        assertEquals("900101-14-5555", AESUtil.decrypt(stored.get("ic_passport").asString, iv, key))

        // Back on the list, the next pass offers Dee as a recent visitor: one tap fills the visitor in
        // (this time the types ask for no photo and set no leave limit, so the end is picked as well).
        for (type in listOf("b1b10000-0000-4000-8000-000000000001", "b1b10000-0000-4000-8000-000000000002"))
            // Turns off the photo requirement and the leave limits on both visitor types, which
            // lets the end time be picked in the calendar.
            server.store().update("visitor_types", type, JsonObject().apply { addProperty("attach_image_enabled", 0); addProperty("must_leave_before", null as String?); addProperty("must_leave_in", 0) })
        AppDriver.back()
        AppDriver.waitFor<ListVisitorActivity>()
        step1 = newVisit()
        // The end is two days ahead at 11:30 local time, passed to the calendar together with the
        // start.
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 11); set(Calendar.MINUTE, 30) }
        val start2 = typeAndStart(step1, end)
        // Tapping the recent visitor's name fills in the name, mobile and IC from the first pass.
        AppDriver.clickText("Dee Visitor")
        nextAndSkip(step1)
        AppDriver.settleUntil { server.store().find("visitors", Filter.eq("name", "Dee Visitor")).size == 2 }
        // The new row is the Dee row whose uuid differs from the first pass.
        val again = server.store().find("visitors", Filter.eq("name", "Dee Visitor")).single { it.get("uuid").asString != stored.get("uuid").asString }
        // Start and end are compared as a pair, so a failure shows both.
        assertEquals(minutes(start2) to minutes(end), again.get("start_time").asString.take(16) to again.get("end_time").asString.take(16))
        assertEquals("60122223333", again.get("phone_number").asString)
        // The IC copied from the recent visitor is stored encrypted with the same residence key.
        assertEquals("900101-14-5555", AESUtil.decrypt(again.get("ic_passport").asString, iv, key))
    }

    /** Picks the first visitor type, one time, and in the calendar tomorrow at 3:45 PM (with [end] too, where the type lets the end be picked); returns the start. */
    private fun typeAndStart(step1: CreateMultipleVisitorStep1Activity, vararg end: Calendar): Calendar {
        AppDriver.click(step1.findViewById(R.id.categoryFrameLayout))
        // The type picker dialog comes from a layout in another module's R class, so its Select
        // view is looked up there.
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<View>(io.dhome.android.R.id.selectView) != null }
        // Selecting without scrolling keeps the picker's first entry.
        AppDriver.click(AppDriver.dialog()!!.findViewById(io.dhome.android.R.id.selectView))
        AppDriver.click(step1.findViewById(R.id.onetimeSelect))
        // The start keeps the current seconds; only the day, hour and minute are set.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 45) }
        AppDriver.click(step1.findViewById(R.id.startFrameLayout))
        // Spreads end, so the calendar gets either only the start or the start and one end.
        AppDriver.pickInCalendar(start, *end)
        return start
    }

    /** Takes a photo with the camera from Step1's upload tile; returns the uuid the server filed it under. */
    private fun attachPhoto(step1: CreateMultipleVisitorStep1Activity): String {
        // Records the file uuids that exist before the photo, so the new upload can be told apart.
        val before = server.store().find("files", Filter.ALL).map { it.get("uuid").asString }
        AppDriver.click(step1.findViewById(R.id.uploadButtonFrameLayout))
        AppDriver.clickInDialog(R.id.cameraTextView)
        AppDriver.waitFor<com.melvonix.dhome.v2.utils.camera.CameraTextureActivity>()
        AppDriver.click(AppDriver.top.findViewById(R.id.snapButton))
        AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        // The photo strip must reach two child views before the upload is read back.
        AppDriver.settleUntil { step1.findViewById<android.widget.LinearLayout>(R.id.addPhotoLinearLayout).childCount == 2 }
        // single() fails unless exactly one new file row appeared.
        return server.store().find("files", Filter.ALL).map { it.get("uuid").asString }.single { it !in before }
    }

    private fun nextAndSkip(step1: CreateMultipleVisitorStep1Activity) {
        AppDriver.click(step1.findViewById(R.id.nextButton))
        // If Next stays on Step1, the check fails with the latest toast, which holds the app's
        // reason for refusing.
        check(AppDriver.top is CreateVisitorDetailsActivity) { "Next refused: " + ShadowToast.getTextOfLatestToast() }
        // Holds the details screen, because the wait below must read that screen even if another
        // screen comes on top.
        val details = AppDriver.top
        AppDriver.click(details.findViewById(R.id.skipButton))
        // the pass is made once the app has the server's reply: the skip button gives way to share
        AppDriver.settleUntil { !details.findViewById<View>(R.id.skipButton).isShown }
    }

    @Test
    fun visitorDetailsDrawTheServersCodeShareItsLinkAndRevoke() {
        val uuid = visit("Ben Later", 1, 3, null)
        AppDriver.signIn()
        AppDriver.open(getString(R.string.visits))
        AppDriver.settleUntil { AppDriver.texts().contains("Ben Later") }
        val details = AppDriver.open("Ben Later") as CreateVisitorDetailsActivity
        val qr = details.findViewById<ImageView>(R.id.qrImageView)
        AppDriver.settleUntil { qr.drawable != null }
        // The drawn code is the qr_code stored by visit, "QR-" plus the name.
        assertEquals("QR-Ben Later", qrText(qr))
        assertEquals("Maple Court", details.findViewById<TextView>(R.id.residenceLabel).text.toString())

        AppDriver.click(details.findViewById(R.id.shareButton))
        // The share is recorded as an outgoing intent instead of being delivered, so the test
        // waits for one to appear.
        AppDriver.settleUntil { AppDriver.externalIntents.isNotEmpty() }
        // Re-reads the stored code after sharing, and the drawn QR must still match it.
        val code = server.store().get("visitors", uuid, listOf()).get("qr_code").asString
        assertEquals(code, qrText(qr))
        // The recorded intent is a chooser; the message sits in the EXTRA_TEXT of the intent
        // wrapped in its EXTRA_INTENT.
        val shared = AppDriver.externalIntents.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message must end with the e-pass base URL, a slash and the visit's code; the shared
        // text is the failure message.
        assertTrue(shared, shared.startsWith("Hi! You've registered as visitor at Maple Court.") && shared.endsWith(DHomeRestClient.BASE_EPASS_URL + "/" + code))

        AppDriver.click(details.findViewById(R.id.cancelTextView))
        AppDriver.clickText("Yes")
        AppDriver.settleUntil { server.store().get("visitors", uuid, listOf()).get("status").asString == "REVOKED" }
    }

    /** On the visits list just opened: taps New visit (the list goes straight to it when there is nothing to list). */
    private fun newVisit(): CreateMultipleVisitorStep1Activity {
        // Waits for either outcome: Step1 already on top, or one of the two New visit buttons
        // shown; a missing view compares as not true.
        AppDriver.settleUntil { AppDriver.top is CreateMultipleVisitorStep1Activity || AppDriver.top.findViewById<View>(R.id.newVisitorButton2)?.isShown == true || AppDriver.top.findViewById<View>(R.id.newVisitorButton)?.isShown == true }
        if (AppDriver.top !is CreateMultipleVisitorStep1Activity) {
            // Prefers the first button when it is shown, else uses the second.
            val b = AppDriver.top.findViewById<View>(R.id.newVisitorButton).takeIf { it.isShown } ?: AppDriver.top.findViewById(R.id.newVisitorButton2)
            AppDriver.click(b)
        }
        return AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
    }

    @Test
    fun aRepeatingVisitNeedsAnEndDate() {
        AppDriver.signIn()
        AppDriver.open(getString(R.string.visits))
        val step1 = newVisit()
        AppDriver.click(step1.findViewById(R.id.categoryFrameLayout))
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<View>(io.dhome.android.R.id.selectView) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(io.dhome.android.R.id.selectView))
        AppDriver.click(step1.findViewById(R.id.repeatSelect))
        AppDriver.click(step1.findViewById(R.id.mondaySelect))
        // Sets tomorrow as the start straight through the screen's calendar callback, with null
        // for the second value, so no end date is ever set.
        step1.onResult(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }, null)
        AppDriver.click(step1.findViewById(R.id.nextButton))
        // Next must leave the same Step1 instance on top, with the end-repeat label turned red.
        assertTrue(AppDriver.top === step1)
        assertEquals(step1.getColor(R.color.redColor), step1.findViewById<TextView>(R.id.endrepeatLabel).currentTextColor)
    }

    /**
     * Resolves the string against whichever activity is on top at the call.
     */
    private fun getString(id: Int) = AppDriver.top.getString(id)
}
