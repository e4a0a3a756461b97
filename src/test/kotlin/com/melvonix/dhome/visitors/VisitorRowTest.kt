/*
 * Tests a visit that the resident reaches from its row in the visits list. The eve helper inserts
 * the visit on the server as the app stores one, with the IC encrypted under the residence-derived
 * key and iv, and then signs in. The first test edits the visit from the row's menu and checks the
 * new start time and remark on the server, with the IC still decrypting to the same value. The
 * second test turns on rotating e-passes and checks that the QR matches the server's code and goes
 * inactive after five minutes.
 */
package com.melvonix.dhome.visitors

import android.view.View
import android.widget.ImageView
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** A visit opened or edited from its row in the visits list. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisitorRowTest {
    private val residence = "aaaa0000-0000-4000-8000-000000000001"
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // The IC/passport key and iv the app derives from the residence.
    private val key = residence.repeat(4).substring(0, 32)
    /**
     * The iv is the first 16 characters of the residence uuid.
     */
    private val iv = (residence + residence).substring(0, 16)

    @Test
    fun aRowsEditMovesTheVisitAndKeepsTheIcEncrypted() {
        for (type in listOf("b1b10000-0000-4000-8000-000000000001", "b1b10000-0000-4000-8000-000000000002"))
            // Image attachment is turned off on both visitor types, so the edit can go on without
            // attaching a photo.
            server.store().update("visitor_types", type, JsonObject().apply { addProperty("attach_image_enabled", 0) })
        val uuid = eve()
        val list = AppDriver.open(AppDriver.top.getString(R.string.visits)) as ListVisitorActivity
        AppDriver.settleUntil { "Eve Guest" in AppDriver.texts() }
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // single() fails unless exactly one shown row holds Eve's name.
        val eve = (0 until rows.childCount).map { rows.getChildAt(it) }.single { "Eve Guest" in AppDriver.texts(it) }
        AppDriver.click(eve.findViewById<View>(R.id.dotsImageView))
        AppDriver.clickText(list.getString(R.string.vf_edit))
        val step1 = AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        // The category is filled once the visit has loaded, so fields are changed only after that.
        AppDriver.settleUntil { step1.findViewById<TextView>(R.id.categoryValue).text.isNotEmpty() }
        assertEquals("Edit visit", step1.findViewById<TextView>(R.id.titleTextView).text.toString())

        // The new start is two days ahead at 09:30 in the device's time zone.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30) }
        AppDriver.click(step1.findViewById(R.id.startFrameLayout))
        AppDriver.pickInCalendar(start)
        AppDriver.type(R.id.remarkValue, "Bring the parcel")
        AppDriver.click(step1.findViewById(R.id.nextButton))
        // The remark can be stored as JSON null; takeUnless turns that into null, so the wait goes
        // on until the edit is saved.
        AppDriver.settleUntil { server.store().get("visitors", uuid, listOf()).get("remarks")?.takeUnless { it.isJsonNull }?.asString == "Bring the parcel" }
        val stored = server.store().get("visitors", uuid, listOf())
        // The first 16 characters, yyyy-MM-dd HH:mm in UTC, are compared, so seconds do not
        // matter.
        assertEquals(utc.format(start.time).take(16), stored.get("start_time").asString.take(16))
        assertEquals("Eve Guest", stored.get("name").asString)
        // Decrypting with the same iv and key must give back the IC, so the edit must keep it
        // stored encrypted.
        assertEquals("880202-10-1234", AESUtil.decrypt(stored.get("ic_passport").asString, iv, key))
    }

    /** Eve's visit, an hour from now, stored as the app stores one (IC encrypted); then the resident signs in. Returns the visit's uuid. */
    private fun eve(): String {
        val row = JsonObject()
        // Start and end are one and two hours from now, so the visit is current and listed when
        // the resident signs in.
        listOf("residence_uuid" to residence, "unit_uuid" to "cccc0000-0000-4000-8000-000000000001", "created_by" to Resident.PROFILE_UUID,
            "user_profile_uuid" to Resident.PROFILE_UUID, "type" to "User", "status" to "VALID", "name" to "Eve Guest", "phone_number" to "60133334444", "car_plate_number" to "VAB123",
            "ic_passport" to AESUtil.encrypt("880202-10-1234", iv, key), "repeat_type" to "ONE_TIME", "visitor_type_uuid" to "b1b10000-0000-4000-8000-000000000001",
            "start_time" to utc.format(System.currentTimeMillis() + 3_600_000L), "end_time" to utc.format(System.currentTimeMillis() + 7_200_000L), "qr_code" to "QR-Eve")
            .forEach { (k, v) -> row.addProperty(k, v) }
        // checkpoint_times is added apart from the pairs above, because it is a number and the
        // list holds only strings.
        row.addProperty("checkpoint_times", 0)
        val uuid = server.store().insert("visitors", row).get("uuid").asString
        // The kept session is cleared before sign-in, as SchoolParent.signIn also does.
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
        AppDriver.signIn()
        return uuid
    }

    @Test
    fun aRotatingEpassIsDrawnFromTheServerAndGoesInactiveWhenItExpires() {
        server.store().update("residences", residence, JsonObject().apply { addProperty("falco_visitor_enabled", true) })
        // The access group id is set on the visit's type along with the residence flag.
        server.store().update("visitor_types", "b1b10000-0000-4000-8000-000000000001", JsonObject().apply { addProperty("access_group_id", 7) })
        val uuid = eve()
        AppDriver.open(AppDriver.top.getString(R.string.visits))
        AppDriver.settleUntil { "Eve Guest" in AppDriver.texts() }
        val details = AppDriver.open("Eve Guest") as CreateVisitorDetailsActivity
        val qr = details.findViewById<ImageView>(R.id.qrImageView)
        val inactive = details.findViewById<View>(R.id.inactiveFrameLayout)
        // The pass is ready once a QR is drawn and the inactive overlay is gone.
        AppDriver.settleUntil { qr.drawable != null && inactive.visibility == View.GONE }
        assertEquals(server.store().get("visitors", uuid, listOf()).get("qr_code").asString, qrText(qr))

        // 5 × 60,000 + 1,000 = 301,000 ms, one second past the code's lifetime.
        AppDriver.pass(5 * 60_000L + 1_000L) // the code lives 5 minutes
        assertEquals(View.VISIBLE, inactive.visibility)
        assertEquals("QR expired", ShadowToast.getTextOfLatestToast())
    }
}
