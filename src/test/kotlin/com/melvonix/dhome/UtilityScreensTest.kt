/*
 * Signs in through AppDriver, opens a new message or a new visit, and drives the camera, QR-scan
 * and video-trim screens that start from there, with Robolectric shadows fed beforehand: a
 * camera's info and a synthetic preview frame, media durations and a video track. Results are
 * checked in the test server's store, through the file records of class PrivateMessages and their
 * blobs, and in the views of the screen that started each utility. newMessage is the shared setup
 * for the camera and trim tests. The media shadows in the trim test are registered before the clip
 * is picked.
 */
package com.melvonix.dhome

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.esafirm.imagepicker.features.ImagePicker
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
import com.melvonix.dhome.v2.utils.video.TrimVideo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.Filter
import java.io.File

/**
 * Issue 20: the utility screens the app starts (camera, QR scan, video trim), from the program's start. Robolectric's
 * MediaMuxer (the trimmer's cut) reaches into java.io.FileDescriptor, which is why surefire's argLine opens java.base/java.io.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilityScreensTest {
    /**
     * The test's Application, used to grant permissions, resolve strings and hold the cache file.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Signs in and opens a new message (Messages tile -> New). */
    private fun newMessage(): CreateMessageActivity {
        AppDriver.signIn()
        AppDriver.open("Messages")
        val list = AppDriver.waitFor<ListMessageActivity>()
        // Either of two new-message buttons may be the visible one, so the wait ends when either
        // is shown and the click goes to newMessageButton if shown, else to newMessageButton2.
        AppDriver.settleUntil { list.findViewById<View>(R.id.newMessageButton).isShown || list.findViewById<View>(R.id.newMessageButton2).isShown }
        AppDriver.click(list.findViewById<View>(R.id.newMessageButton).takeIf { it.isShown } ?: list.findViewById(R.id.newMessageButton2))
        // waitFor's type is inferred from the return type, so this waits for a
        // CreateMessageActivity.
        return AppDriver.waitFor()
    }

    /** The message's attachments: the upload button and one view per uploaded file. */
    private fun attached(create: CreateMessageActivity) = create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).childCount - 1

    /**
     * The file records of class PrivateMessages in the server's store; each test expects none or
     * exactly one.
     */
    private fun uploaded() = server.store().find("files", Filter.eq("class", "PrivateMessages"))

    @Test
    fun aPhotoTakenOnTheCameraScreenIsAttachedToTheMessage() {
        val create = newMessage()
        // Permissions are granted before the upload button is tapped, so the camera and storage
        // are available once the dialog's entry is chosen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        AppDriver.click(create.findViewById(R.id.uploadButtonFrameLayout))
        // The upload dialog's camera entry starts CameraTextureActivity.
        AppDriver.clickInDialog(R.id.cameraTextView)
        val camera = AppDriver.waitFor<CameraTextureActivity>()
        AppDriver.click(camera.findViewById(R.id.snapButton))
        // the camera screen closes and the message uploads the (watermarked) photo
        AppDriver.waitFor<CreateMessageActivity>()
        // attached is the child count less one for the upload button, so 1 means exactly one file
        // view was added.
        AppDriver.settleUntil { attached(create) == 1 }
        // single() fails unless exactly one file was recorded; its uuid is the key of the uploaded
        // blob.
        val photo = server.store().blob(uploaded().single().get("uuid").asString)
        // decodeByteArray returns null for bytes that are not a decodable image, so a non-null
        // bitmap shows a real picture was uploaded.
        assertNotNull(BitmapFactory.decodeByteArray(photo.data(), 0, photo.data().size))
    }

    @Test
    fun scanningABuildingsQrCodePicksItForTheVisit() {
        val residence = "aaaa0000-0000-4000-8000-000000000001"
        val tower = "aaaa0000-0000-4000-8000-0000000000f1"
        // The residence becomes a guest site and an Office-type residence named Tower One is added
        // under the uuid that the QR frame below encodes.
        server.store().update("residences", residence, JsonObject().apply { addProperty("is_guest_site", true) })
        server.store().insert("residences", JsonObject().apply { addProperty("uuid", tower); addProperty("name", "Tower One"); addProperty("type", "Office") })
        // A back-facing camera is registered as camera 0 so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        AppDriver.signIn()
        // Visits is found by its string resource, not a fixed text.
        AppDriver.open(app.getString(R.string.visits))
        // Opening Visits lands either on step 1 directly or on a list with one of two new-visitor
        // buttons; the wait ends on whichever comes first, and the branch below clicks a button
        // only in the list case.
        AppDriver.settleUntil { AppDriver.top is CreateMultipleVisitorStep1Activity || AppDriver.top.findViewById<View>(R.id.newVisitorButton2)?.isShown == true || AppDriver.top.findViewById<View>(R.id.newVisitorButton)?.isShown == true }
        if (AppDriver.top !is CreateMultipleVisitorStep1Activity) {
            AppDriver.click(AppDriver.top.findViewById<View>(R.id.newVisitorButton).takeIf { it.isShown } ?: AppDriver.top.findViewById(R.id.newVisitorButton2))
        }
        val step1 = AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        AppDriver.click(step1.findViewById(R.id.buildingFrameLayout))
        val list = AppDriver.waitFor<ListBuildingActivity>()
        // The switch to the scanner waits until the static building array is non-null.
        AppDriver.settleUntil { QRScanActivity.getBuildingArray != null }
        // the scanner's line blinks forever: screen frames come only as time passes (else idling never ends)
        ShadowChoreographer.setPaused(true)
        AppDriver.click(list.findViewById(R.id.switchQR))
        val scan = AppDriver.waitFor<QRScanActivity>()

        // the preview's surface comes up and the camera starts; then it sees the tower's code
        val surface = scan.findViewById<CameraSourcePreview>(R.id.mPreview).getChildAt(0) as SurfaceView
        // No real surface comes up, so the holder's surfaceCreated callbacks are fired by hand;
        // toList copies them first, so a callback that changes the list cannot break the loop.
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The scanner's camera is private in both classes, so reflection reaches it through
        // mCameraSource.
        val cameraSource = QRScanActivity::class.java.getDeclaredField("mCameraSource").apply { isAccessible = true }.get(scan)
        val camera = CameraSource::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(cameraSource) as Camera
        // The frame is built at the preview size the camera was given, so its size matches what
        // the preview callback receives.
        val size = camera.parameters.previewSize
        // The synthetic frame is delivered as if the camera had captured it.
        shadowOf(camera).invokePreviewCallback(nv21(tower, size.width, size.height))
        AppDriver.settle()

        AppDriver.waitFor<CreateMultipleVisitorStep1Activity>()
        // The scan picked the tower: step 1's building field shows its name.
        assertEquals("Tower One", step1.findViewById<TextView>(R.id.buildingValue).text.toString())
    }

    /** A camera frame (NV21) showing the QR code of [text]. */
    private fun nv21(text: String, width: Int, height: Int): ByteArray {
        // encode returns a width by height BitMatrix with the code scaled to fill it.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so the size is width*height*3/2, e.g. 640x480 gives 460800 bytes; 128 fills the chroma
        // with neutral values.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        // Only the luma plane is written: 0 for a dark module, 255 for a light one (stored as the
        // signed byte -1, the same bits), giving a black-and-white code.
        for (y in 0 until height) for (x in 0 until width) frame[y * width + x] = if (code[x, y]) 0 else 255.toByte()
        return frame
    }

    @Test
    fun aVideoLongerThan30SecondsIsTrimmedBeforeItIsAttached() {
        // a 45 s clip in the gallery; the phone's media framework reports its length and its one video track
        val video = File(app.cacheDir, "long.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // A patterned payload, so the uploaded bytes can be compared exactly with the track's
        // data.
        val samples = ByteArray(2048) { (it * 7).toByte() }
        // The shadows answer only for an equal DataSource, so it is built from the clip's absolute
        // path.
        val source = DataSource.toDataSource(app, Uri.parse(video.absolutePath))
        // MediaPlayer reports 45000 ms for this clip and 30000 ms for any other source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == source) 45_000 else 30_000, 0) }
        // 45000 ms is 45 s, longer than the 30 s the test name allows.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        // One AVC video track of 320 by 240 whose sample data is the payload above.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), samples)

        val create = newMessage()
        AppDriver.click(create.findViewById(R.id.uploadButtonFrameLayout))
        AppDriver.clickInDialog(R.id.galleryTextView)
        // The picker's result is delivered directly under ImagePicker's request code, carrying the
        // clip's Uri.
        shadowOf(create).callOnActivityResult(ImagePicker.RC_IMAGE_PICKER, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        AppDriver.settle()
        // too long: nothing is uploaded, the trim screen opens on the clip
        assertEquals(0, uploaded().size)
        val trim = AppDriver.waitFor<TrimVideo>()
        // The trim screen gets the original path through its static inputPath.
        assertEquals(video.absolutePath, TrimVideo.inputPath)
        AppDriver.clickText("Save")
        AppDriver.waitFor<CreateMessageActivity>()
        AppDriver.settleUntil { attached(create) == 1 }
        // the cut clip is what was uploaded
        assertArrayEquals(samples, server.store().blob(uploaded().single().get("uuid").asString).data())
        // The attachment view after the first child shows its play icon.
        assertEquals(View.VISIBLE, create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).getChildAt(1).findViewById<View>(R.id.playImageView).visibility)
        // The trim screen is destroyed, not only hidden, once Save returns to the message.
        assertEquals(true, trim.isDestroyed)
    }
}
