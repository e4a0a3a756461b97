package com.melvonix.dhome.v2.utils.document

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a URL into a file for FileDownloaderAsyncTask; downloadSuccess tells whether the last
 * download got a 200 answer and was written in full.
 */
object FileDownloader {
    var downloadSuccess: Boolean = false

    fun downloadFile(fileUrl: String, directory: File) {
        downloadSuccess = false
        try {
            val connection = URL(fileUrl).openConnection() as HttpURLConnection
            if (connection.responseCode == 200) {
                connection.inputStream.use { input ->
                    FileOutputStream(directory).use { output ->
                        input.copyTo(output, 8 * 1024)
                    }
                }
                downloadSuccess = true
            }
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
