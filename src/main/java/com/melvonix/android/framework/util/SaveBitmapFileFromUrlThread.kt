/*
 * Copies the bytes at url into file on whichever thread runs it, then reports the file, or any
 * IOException, to the optional listener.
 */
package com.melvonix.android.framework.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * Downloads url into file, then tells the listener (on the downloading thread).
 */
class SaveBitmapFileFromUrlThread(private val url: String, private val file: File, private val listener: BitmapUtils.OnCompletedListener?) : Runnable {

    override fun run() {
        try {
            URL(url).openStream().use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            // Both streams are already closed here, so the file is complete when the listener
            // receives it.
            listener?.onCompleted(file)
        } catch (e: IOException) {
            listener?.onError(e)
        }
    }
}
