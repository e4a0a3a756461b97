/*
 * Captures a view's drawing cache as a bitmap, optionally writing it to a fixed file under
 * cache/images and returning a FileProvider content URI for it.
 */
package com.melvonix.android.framework.extensions

import android.graphics.Bitmap
import android.net.Uri
import android.view.View

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

fun View.getScreenshotBitmap(): Bitmap? {
    this.isDrawingCacheEnabled = true
    this.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_AUTO
    this.buildDrawingCache(true)

    if (this.getDrawingCache(true) == null)
        return null

    // Copied before the cache is destroyed below, so the returned bitmap stands apart from it.
    val bitmap = Bitmap.createBitmap(this.getDrawingCache(true))
    this.isDrawingCacheEnabled = false
    this.destroyDrawingCache()
    return bitmap
}

fun View.getScreenshotUri(
    manifestProviderAuthorities: String,
    compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    quality: Int = 100): Uri? {
    // Screenshot of view as Bitmap
    val bmp = getScreenshotBitmap()

    if (bmp != null) {
        // Create context URI of Bitmap and return
        val cachePath = File(context.cacheDir, "images")
        cachePath.mkdirs()

        // Any non-PNG format, WEBP included, gets a jpg extension.
        val format = if (compressFormat == Bitmap.CompressFormat.PNG) "png" else "jpg"

        // Fixed name: each call overwrites the last screenshot of that format.
        val file = "$cachePath/screenshot.$format"
        val fileOutputStream = FileOutputStream(file)
        fileOutputStream.use { bmp.compress(compressFormat, quality, it) }

        val imagePath = File(context.cacheDir, "images")
        val newFile = File(imagePath, "screenshot.$format")
        // The authority must name a FileProvider whose paths cover cache/images.
        return FileProvider.getUriForFile(context, manifestProviderAuthorities, newFile)
    }
    return null
}
