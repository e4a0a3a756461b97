/*
 * Hosts a video trimmer view that reads its source from the static inputPath and reports its
 * result through the static outputPath. onCreate first picks a destination file and opens a stream
 * to it. It tries an "Upload" folder on external storage, reached through the FileProvider. If
 * that fails, it uses a temp file in the app's Pictures folder. When the trimmer delivers its
 * output, getResult copies it into that stream, or returns the trimmer's own path when no stream
 * could be opened. onDestroy then deletes the destination file unless it became outputPath.
 */
package com.melvonix.dhome.v2.utils.video

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.FileProvider
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.videotrimmer_view.*
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.UUID

class TrimVideo: DHomeBaseActivity(), VideoTrimmerListenerOnTrim {
    /**
     * Stream into file, opened in onCreate; it stays null when both destinations fail, which makes
     * getResult pass the trimmer's path through unchanged.
     */
    private var out: OutputStream? = null

    /**
     * Static hand-off between activities: the caller sets inputPath before launching and reads
     * outputPath after this activity finishes, with an empty value meaning no result.
     */
    companion object {
        var inputPath: String = ""
        var outputPath: String = ""
    }

    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.videotrimmer_view)
        StatusBarUtil.setTransparent(this)

        // Cleared so that a result left by an earlier run is never read as this run's result.
        outputPath = ""

        try {
            val uuid = UUID.randomUUID().toString()
            val root = Environment.getExternalStorageDirectory().toString()
            val myDir = File(root, resources.getString(R.string.app_name))
            myDir.mkdir()

            val uploadDir = File(myDir, "Upload")
            uploadDir.mkdir()

            this.file = File(uploadDir, "$uuid.mp4")
            // getUriForFile throws when the file lies outside the provider's configured paths, and
            // any such exception moves to the fallback below.
            out = contentResolver.openOutputStream(FileProvider.getUriForFile(this, "$packageName.fileprovider", this.file!!))
        } catch (e: Exception) {
            try {
                this.file = createImageVideo()
                out = contentResolver.openOutputStream(Uri.fromFile(this.file))
            } catch (e: Exception) {
                // When the fallback fails too, out stays null and trimming still proceeds; the
                // result then comes straight from the trimmer.
                var err = e.message ?: getString(R.string.error_video)
                showToastMessage(err)
            }
        }

        k4LVideoTrimmer.setVideoURI(Uri.parse(inputPath))
        k4LVideoTrimmer.setOnTrimVideoListener(this)
    }

    override fun onTrimStarted() {
    }

    override fun getResult(uri: Uri?) {

        var path = uri!!.path!!

        if (out != null) {
            try {
                var inputStream = contentResolver.openInputStream(Uri.fromFile(File(path)))
                // The 8 KiB buffer only affects copy speed; use closes the input stream, while out
                // is closed explicitly on the next line.
                inputStream!!.use { it.copyTo(out!!, 8 * 1024) }
                out!!.close()
                // Set before finish so that onDestroy sees the file as the result and keeps it.
                outputPath = file!!.absolutePath
                finish()
            } catch (e: Exception) {
                showToastMessage(e.message ?: getString(R.string.error_video))
            }
        } else {
            // Without an opened stream, nothing is copied and the trimmer's own output file
            // becomes the result.
            outputPath = path
            finish()
        }
    }

    override fun cancelAction() {
        onBackPressed()
    }

    override fun onError(message: String?) {
        showToastMessage("Failed, please try again")
        finish()
    }

    override fun onDestroy() {
        try {
            out?.close()
        } catch (e: IOException) {
        }
        // A cancelled run or a failed copy leaves outputPath different from the file's path, so
        // the unused destination is deleted here.
        if (file != null && outputPath != file!!.absolutePath) {
            file!!.delete()
        }
        super.onDestroy()
    }

    @Throws(IOException::class)
    private fun createImageVideo(): File {
        // The name is "MP4_" plus the time in yyyyMMdd_HHmmss form, and createTempFile adds a
        // unique part before ".mp4".
        val timeStamp = DateUtils.stringFromDate(Date(), "yyyyMMdd_HHmmss")
        val imageVideoName = "MP4_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageVideoName,  /* prefix */
            ".mp4",  /* suffix */
            storageDir /* directory */
        )
    }
}
