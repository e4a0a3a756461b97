package com.melvonix.dhome

import android.Manifest
import android.app.Application
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melvonix.dhome.v2.createmessage.CreateMessageActivity
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.qr.CameraSource
import com.melvonix.dhome.v2.utils.qr.CameraSourcePreview
import com.melvonix.dhome.v2.utils.qr.QRScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.Filter

/** Issue 20: the utility screens the app starts (camera, QR scan), from the program's start; the video trim is in TrimVideoWip. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilityScreensTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Signs in and opens a new message (Messages tile -> New). */
    private fun newMessage(): CreateMessageActivity {
        AppDriver.signIn()
        AppDriver.open("Messages")
        val list = AppDriver.waitFor<ListMessageActivity>()
        AppDriver.settleUntil { list.findViewById<View>(R.id.newMessageButton).isShown || list.findViewById<View>(R.id.newMessageButton2).isShown }
        AppDriver.click(list.findViewById<View>(R.id.newMessageButton).takeIf { it.isShown } ?: list.findViewById(R.id.newMessageButton2))
        return AppDriver.waitFor()
    }

    /** The message's attachments: the upload button and one view per uploaded file. */
    private fun attached(create: CreateMessageActivity) = create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).childCount - 1

    private fun uploaded() = server.store().find("files", Filter.eq("class", "PrivateMessages"))

    @Test
    fun aPhotoTakenOnTheCameraScreenIsAttachedToTheMessage() {
        val create = newMessage()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        AppDriver.click(create.findViewById(R.id.uploadButtonFrameLayout))
        AppDriver.clickInDialog(R.id.cameraTextView)
        val camera = AppDriver.waitFor<CameraTextureActivity>()
        AppDriver.click(camera.findViewById(R.id.snapButton))
        // the camera screen closes and the message uploads the (watermarked) photo
        AppDriver.waitFor<CreateMessageActivity>()
        AppDriver.settleUntil { attached(create) == 1 }
        val photo = server.store().blob(uploaded().single().get("uuid").asString)
        assertNotNull(BitmapFactory.decodeByteArray(photo.data(), 0, photo.data().size))
    }

    @Test
    fun scanningABuildingsQrCodePicksItForTheVisit() {
        val residence = "aaaa0000-0000-4000-8000-000000000001"
        val tower = "aaaa0000-0000-4000-8000-0000000000f1"
        server.store().update("residences", residence, JsonObject().apply { addProperty("is_guest_site", true) })
        server.store().insert("residences", JsonObject().apply { addProperty("uuid", tower); addProperty("name", "Tower One"); addProperty("type", "Office") })
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        AppDriver.signIn()
        AppDriver.open(app.getString(R.string.visits))
        AppDriver.settleUntil { AppDriver.top is CreateMultipleVisitorStep1Activity || AppDriver.top.findViewById<View>(R.id.newVisitorButton2)?.isShown == true || AppDriver.top.findViewById<View>(R.id.newVisitorButton)?.isShown == true }
        if (AppDriver.top !is CreateMultipleVisitorStep1Activity) {
            AppDriver.click(AppDriver.top.findViewById<View>(R.id.newVisitorButton).takeIf { it.isShown } ?: AppDriver.top.findViewById(R.id.newVisitorButton2))
        }
        val step1 = AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        AppDriver.click(step1.findViewById(R.id.buildingFrameLayout))
        val list = AppDriver.waitFor<ListBuildingActivity>()
        AppDriver.settleUntil { QRScanActivity.getBuildingArray != null }
        // the scanner's line blinks forever: screen frames come only as time passes (else idling never ends)
        ShadowChoreographer.setPaused(true)
        AppDriver.click(list.findViewById(R.id.switchQR))
        val scan = AppDriver.waitFor<QRScanActivity>()

        // the preview's surface comes up and the camera starts; then it sees the tower's code
        val surface = scan.findViewById<CameraSourcePreview>(R.id.mPreview).getChildAt(0) as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val cameraSource = QRScanActivity::class.java.getDeclaredField("mCameraSource").apply { isAccessible = true }.get(scan)
        val camera = CameraSource::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(cameraSource) as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21(tower, size.width, size.height))
        AppDriver.settle()

        AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        assertEquals("Tower One", step1.findViewById<TextView>(R.id.buildingValue).text.toString())
    }

    /** A camera frame (NV21) showing the QR code of [text]. */
    private fun nv21(text: String, width: Int, height: Int): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) frame[y * width + x] = if (code[x, y]) 0 else 255.toByte()
        return frame
    }
}
