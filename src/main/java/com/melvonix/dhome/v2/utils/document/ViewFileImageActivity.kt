/*
 * Decodes the image file named by the "path" extra into one bitmap and shows it in a zoomable
 * ImageView. When the extra is missing or the file cannot be decoded, it only shows a toast over
 * the empty layout.
 */
package com.melvonix.dhome.v2.utils.document

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.jaeger.library.StatusBarUtil
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R

/**
 * Shows a saved image file (extra "path") with pinch-to-zoom, on the layout of ViewImageActivity
 * without its download button.
 */
class ViewFileImageActivity : DHomeBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewimage)
        StatusBarUtil.setTransparent(this)

        // Both download views are hidden because the image is already a local file.
        findViewById<View>(R.id.downloadFrameLayout).visibility = View.GONE
        findViewById<View>(R.id.downloadButton).visibility = View.GONE

        val zoomImage = findViewById<ImageView>(R.id.zoomImage)
        val path = intent.getStringExtra("path")
        val bitmap = if (path != null) BitmapFactory.decodeFile(path) else null
        if (bitmap != null) {
            zoomImage.setImageBitmap(bitmap)
            zoomImage.setOnTouchListener(ImageMatrixTouchHandler(this))
        } else {
            showToastMessage("File not found")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super so that the fade replaces the default exit animation of the
        // finishing activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
