package com.melvonix.dhome.v2.createvisitor

import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Environment
import android.view.View
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {
    companion object {
        var editVisitPass = false
        var editUUID: String? = null
        var recentUUID: String = ""
        var marketplaceVisitor = false
        var marketplaceVisitPass = false
        var editEndTimeOnly: Boolean = false
    }

    // Saves the bitmap as a JPEG under <external storage>/<app name>/Upload and returns its path
    fun savePhoto(bitmap: Bitmap): String {
        var os: FileOutputStream? = null
        var imageFile : File? = null
        try {
            val extStorageDirectory = Environment.getExternalStorageDirectory().toString()
            var folder = File(extStorageDirectory, resources.getString(R.string.app_name))
            // mkdir creates a single level and its result is ignored, so the app folder is made
            // before Upload and an existing folder is fine.
            folder.mkdir()
            folder = File(folder, "Upload")
            folder.mkdir()
            // A random UUID name keeps each saved photo from overwriting an earlier one.
            imageFile = File(folder, UUID.randomUUID().toString() + ".jpg")
            os = FileOutputStream(imageFile)
            val baos = ByteArrayOutputStream()
            // The JPEG is encoded at quality 100 in memory, then written in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val b = baos.toByteArray()
            os.write(b)
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            // Still release the stream before passing errors on
            try {
                os?.close()
                assert(imageFile != null)
                imageFile!!
            } catch (closeError: IOException) {
                closeError.printStackTrace()
            }
            throw e
        }
        return try {
            // Closing again is harmless after the close in the try block.
            os?.close()
            assert(imageFile != null)
            imageFile!!.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Convert Exif orientation to degrees.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> {
                0
            }
        }
    }
}
