package com.melvonix.dhome

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.esafirm.imagepicker.features.ImagePicker
import com.melvonix.dhome.v2.createmessage.CreateMessageActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.utils.video.TrimVideo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.Filter
import java.io.File

/**
 * Issue 20: the video trim screen, from the program's start. Robolectric's MediaMuxer (the trimmer's cut) reaches
 * into java.io.FileDescriptor, which is why surefire's argLine opens java.base/java.io.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrimVideoTest {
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

    private fun attached(create: CreateMessageActivity) = create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).childCount - 1

    private fun uploaded() = server.store().find("files", Filter.eq("class", "PrivateMessages"))

    @Test
    fun aVideoLongerThan30SecondsIsTrimmedBeforeItIsAttached() {
        // a 45 s clip in the gallery; the phone's media framework reports its length and its one video track
        val video = File(app.cacheDir, "long.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val samples = ByteArray(2048) { (it * 7).toByte() }
        val source = DataSource.toDataSource(app, Uri.parse(video.absolutePath))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == source) 45_000 else 30_000, 0) }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), samples)

        val create = newMessage()
        AppDriver.click(create.findViewById(R.id.uploadButtonFrameLayout))
        AppDriver.clickInDialog(R.id.galleryTextView)
        shadowOf(create).callOnActivityResult(ImagePicker.RC_IMAGE_PICKER, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        AppDriver.settle()
        // too long: nothing is uploaded, the trim screen opens on the clip
        assertEquals(0, uploaded().size)
        val trim = AppDriver.waitFor<TrimVideo>()
        assertEquals(video.absolutePath, TrimVideo.inputPath)
        AppDriver.clickText("Save")
        AppDriver.waitFor<CreateMessageActivity>()
        AppDriver.settleUntil { attached(create) == 1 }
        // the cut clip is what was uploaded
        assertArrayEquals(samples, server.store().blob(uploaded().single().get("uuid").asString).data())
        assertEquals(View.VISIBLE, create.findViewById<ViewGroup>(R.id.addPhotoLinearLayout).getChildAt(1).findViewById<View>(R.id.playImageView).visibility)
        assertEquals(true, trim.isDestroyed)
    }
}
