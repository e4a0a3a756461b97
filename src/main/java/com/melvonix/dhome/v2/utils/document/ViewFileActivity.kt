package com.melvonix.dhome.v2.utils.document

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvonix.dhome.DHomeBaseActivity
import java.io.File

/**
 * Opened from the download notification with the extra "path" (the downloaded file). Hands the
 * file to an app that can view its type, then closes.
 */
class ViewFileActivity : DHomeBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val path = intent.getStringExtra("path")
        if (path != null && File(path).isFile) {
            val file = File(path)
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.toLowerCase()) ?: "*/*"
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", file), type)
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(viewIntent)
            } catch (e: ActivityNotFoundException) {
                showToastMessage("No application found to open this file")
            }
        } else {
            showToastMessage("File not found")
        }
        finish()
    }
}
