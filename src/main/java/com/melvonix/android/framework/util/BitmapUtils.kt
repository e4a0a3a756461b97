/*
 * Decodes an image file into a bitmap, rotating it by its EXIF orientation and shrinking it when
 * its shorter side exceeds a limit, and can write the result back over the file as JPEG. Other
 * helpers grab a frame from a video, save a bitmap to a temporary JPEG in the app's external
 * cache, and hand a URL, target file and listener to a new background thread.
 */
package com.melvonix.android.framework.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {

    /**
     * Callback handed to the thread started by saveBitmapFileFromUrl.
     */
    interface OnCompletedListener {
        fun onError(e: IOException)
        fun onCompleted(file: File)
    }

    private var TAG = "BitmapUtils"

    @Throws(IOException::class)
    fun optimizedFromFile(bitmapFile: File, maxImageDimension: Int, shouldFixRotation: Boolean, overwriteFile: Boolean): Bitmap? {
        // Collects the rotation first and then a uniform scale; createBitmap applies both in one
        // pass.
        var dm = Matrix()
        var scaleFactor: Float

        // Fix the rotation if necessary
        var absoluteRotation = 0
        if (shouldFixRotation) {
            val imageExif = ExifInterface(bitmapFile.absolutePath)
            // Only the three rotation codes set an angle; a missing tag, the normal code or
            // mirrored orientations leave it at 0.
            val currentRotation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (currentRotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> absoluteRotation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> absoluteRotation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> absoluteRotation = 270
            }
        }
        try {
            // A file that cannot be decoded returns null here.
            var rotatedBitmap: Bitmap = BitmapFactory.decodeFile(bitmapFile.absolutePath) ?: return null

            dm.preRotate(absoluteRotation.toFloat())
            // Example: a 4000x3000 image with a limit of 1080 gives a scale of 1080/3000 = 0.36,
            // so the result is 1440x1080.
            val shouldScaleBitmap = Math.min(rotatedBitmap.width, rotatedBitmap.height) > maxImageDimension
            // With nothing to change, the decoded bitmap is returned as is, with no extra copy.
            if (!shouldScaleBitmap && absoluteRotation == 0) {
                Log.d(TAG, "Bitmap looks good, no rotation or resizing necessary")
            } else {
                if (shouldScaleBitmap) {
                    // Scale so that the shorter side matches maxImageDimension
                    scaleFactor = (maxImageDimension * 1.0 / Math.min(rotatedBitmap.width, rotatedBitmap.height)).toFloat()
                    dm.postScale(scaleFactor, scaleFactor)
                }

                // The filter flag smooths the scaled pixels; a 90 or 270 rotation swaps width and
                // height.
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.width, rotatedBitmap.height, dm, true)
            }

            if (overwriteFile) {
                val fOut = FileOutputStream(bitmapFile)
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.close()
            }

            return rotatedBitmap
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError caught while attempting to optimize bitmap from file")
            return null
        }
    }

    @Throws(IOException::class)
    fun saveBitmapFileFromUrl(url: String, file: File, listener: OnCompletedListener?) {
        // Returns at once, so the caller never waits for the download or the save.
        Thread(SaveBitmapFileFromUrlThread(url, file, listener)).start()
    }

    // Retrieve a Bitmap from a local or URL video
    @Throws(Throwable::class)
    fun retrieveBitmapFromVideo(videoPath: String): Bitmap? {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                // The header-map overload is used from API 14 on; an empty map sends no extra
                // headers.
                retriever!!.setDataSource(videoPath, HashMap<String, String>())
            else
                retriever!!.setDataSource(videoPath)

            // Null if no frame can be extracted.
            return retriever.frameAtTime
        } catch (e: Exception) {
            e.printStackTrace()
            // Every exception is rethrown as a Throwable carrying the original message; the
            // finally block releases the retriever on both paths.
            throw Throwable("Exception in retrieveBitmapFromVideo(String videoPath)" + e.message)
        } finally {
            retriever?.release()
        }
    }

    @Throws(Throwable::class)
    fun getFileFromBitmap(context: Context, bitmap: Bitmap, uuidString: String): File? {
        // createTempFile needs a prefix of at least three characters, or it throws
        // IllegalArgumentException.
        val prefix = uuidString.replace("-", "").toLowerCase()
        // If externalCacheDir is null, createTempFile falls back to the system temp directory.
        val file = File.createTempFile(String.format("%1s", prefix), ".jpg", context.externalCacheDir)
        // use closes the stream whether compression succeeds or throws.
        FileOutputStream(file).use { fos ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                throw Exception("Unable to compress image to JPEG")
            }
        }

        return file
    }
}
