/*
 * Tests the health QR screens of SchoolParent, a parent with a child at a school and no unit. The
 * first test seeds temperatures for the parent and the child, then checks the parent's status and
 * QR, the child's row and QR, and the enlarged code in the dialog. The second test goes from the
 * Account tab to a child's QR card and saves it. It replays a granted storage permission by hand,
 * then checks the saved file and the notification whose intent opens it.
 */
package com.melvonix.dhome.visitors

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createqr.CreateQRHealthParentActivity
import com.melvonix.dhome.v2.createqr.CreateQRHealthStudentActivity
import com.melvonix.dhome.v2.edit.EditChildActivity
import com.melvonix.dhome.v2.edit.EditChildProfileActivity
import com.melvonix.dhome.v2.utils.document.ViewFileImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Health QR of a school parent without a unit: the parent's and the children's codes, and a child's printable card. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SchoolHealthQrTest {
    /**
     * The exact text each QR must decode to: the parent's has four comma-separated fields, and the
     * child's has five, ending with the parent's profile uuid.
     */
    private val parentCode = "${SchoolParent.SCHOOL_UUID},null,${SchoolParent.PROFILE_UUID},null"
    private val childCode = "${SchoolParent.SCHOOL_UUID},null,${SchoolParent.CHILD_UUID},null,${SchoolParent.PROFILE_UUID}"

    @Test
    fun theParentsHealthQrListsEachChildColouredByItsTemperature() {
        // 36.5 °C for the parent and 38.2 °C for the child; the assertions below expect the
        // approved status for the parent and the rejected status for the child.
        SchoolParent.temperature(36.5)
        SchoolParent.temperature(38.2, SchoolParent.CHILD_UUID)
        SchoolParent.signIn()
        val screen = AppDriver.open(getString(R.string.health)) as CreateQRHealthParentActivity
        val status = screen.findViewById<TextView>(R.id.statusQR)
        // The wait covers both the status text and the list of names, since the two parts can be
        // filled at different times.
        AppDriver.settleUntil { status.text.isNotEmpty() && "Nur Parent" in AppDriver.texts() }
        assertEquals(getString(R.string.green_approve2), status.text.toString())
        assertEquals(parentCode, qrText(screen.findViewById(R.id.qrImageView)))
        // Only the first entry of the child list is checked.
        val child = screen.findViewById<LinearLayout>(R.id.healthCodeList).getChildAt(0)
        assertEquals(getString(R.string.temp_rejected), child.findViewById<TextView>(R.id.childStatusTextView).text.toString())
        assertEquals(childCode, qrText(child.findViewById(R.id.childQRImageView)))

        AppDriver.clickText("Nur Parent")
        val enlarged = AppDriver.dialog()!!
        assertEquals(childCode, qrText(enlarged.findViewById(R.id.viewQRImageView)))
        // The dialog text is the failure message; texts are searched only within the dialog's own
        // window.
        assertTrue(AppDriver.dialogText(), getString(R.string.temp_rejected) in AppDriver.texts(enlarged.window!!.decorView))
    }

    @Test
    fun aChildsQrCardIsSavedToDownloadsAndAnnounced() {
        SchoolParent.signIn()
        AppDriver.openTab("Account")
        AppDriver.open("Children")
        AppDriver.waitFor<EditChildActivity>()
        AppDriver.clickText("Edit")
        val profile = AppDriver.waitFor<EditChildProfileActivity>()
        AppDriver.click(profile.findViewById(R.id.viewQRButton))
        val card = AppDriver.waitFor<CreateQRHealthStudentActivity>()
        assertEquals("Nur Parent", card.findViewById<TextView>(R.id.studentName).text.toString())
        assertEquals("Cedar School", card.findViewById<TextView>(R.id.studentSchool).text.toString())
        assertEquals(childCode, qrText(card.findViewById<ImageView>(R.id.qrImageView)))

        // The user taps Save and allows storage when the system asks.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The Downloads folder is created first, so saving the card has a folder to write into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        AppDriver.click(card.findViewById(R.id.submitButton))
        val asked = shadowOf(card).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // IntArray defaults to zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        card.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        AppDriver.settle()

        val name = "Nur Parent_Cedar School_C-014.jpg"
        // The card is expected in a folder named after the app, inside Downloads.
        val saved = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name)), name)
        assertTrue(saved.length() > 0)
        // single() fails if there is no notification or more than one.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(name, shadowOf(notification).contentText)
        // The notification's intent must open the saved file in ViewFileImageActivity, passing its
        // absolute path as the "path" extra.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ViewFileImageActivity::class.java.name, open.component!!.className)
        assertEquals(saved.absolutePath, open.getStringExtra("path"))
        // After saving, the card screen closes.
        AppDriver.settleUntil { AppDriver.top !is CreateQRHealthStudentActivity }
    }

    /**
     * Resolves against whichever activity is on top at the time of the call.
     */
    private fun getString(id: Int) = AppDriver.top.getString(id)
}
