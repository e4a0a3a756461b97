/*
 * Shows one image full-screen with pinch-to-zoom and, when a title is passed, offers to download
 * it into shared storage. onCreate reads the "getImageUrl" and "getImageTitle" extras, copies them
 * into companion fields, loads the image through Glide and sets the download button to request
 * storage permissions. The answer arrives in onRequestPermissionsResult, which reads those
 * companion fields back to build the file name and start FileDownloaderAsyncTask.
 */
package com.melvonix.dhome.v2.utils.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.utils.document.FileDownloaderAsyncTask
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.activity_viewimage.*

class ViewImageActivity: DHomeBaseActivity() {

    private var bitmapView : Bitmap? = null
    // Kept in the companion so onRequestPermissionsResult can still read the URL and title after
    // the permission dialog returns; each new launch of the screen overwrites both.
    companion object {
        var pngURL : String? = null
        var pngTitle : String? = null
    }
    // Request code that links the permission request made by the download button to its result in
    // onRequestPermissionsResult.
    private val GALLERY_REQUEST = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewimage)
        StatusBarUtil.setTransparent(this)

        val getImageUrl = intent.getStringExtra("getImageUrl")
        val getImageTitle = intent.getStringExtra("getImageTitle")

        pngURL = getImageUrl
        pngTitle = getImageTitle

        // The download controls appear only when a title extra exists, so a URL alone gives a
        // view-only screen.
        if (getImageTitle == null) {
            downloadFrameLayout.visibility = View.GONE
            downloadButton.visibility = View.GONE
        } else {
            downloadFrameLayout.visibility = View.VISIBLE
            downloadButton.visibility = View.VISIBLE
        }

        try {

            // The comparison ignores case, so a literal "null" or "NULL" string from the caller
            // counts as no URL and falls through to the bitmap branch.
            if (getImageUrl!!.isNotEmpty() && !getImageUrl.equals("null", true)) {

                loadImage(this, getImageUrl, zoomImage)

            } else if (bitmapView != null) {

                Glide.with(this)
                    .load(bitmapView)
                    .into(zoomImage)

            }

            zoomImage
                .setOnTouchListener(ImageMatrixTouchHandler(this))

        }catch (e : Exception){

        }

        downloadButton.setOnClickListener {

            ActivityCompat
                .requestPermissions( this, arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE ),
                    GALLERY_REQUEST
                )

        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out )
        bitmapView = null
    }

    // Does nothing for a null, empty or "null" URL; otherwise Glide caches both source and resized
    // data on disk and shows the image with no fade and no transformation.
    private fun loadImage(getContext: Context?, url: String?, image: ImageView?) {
        if (url != null && url.isNotEmpty() && !url.equals("null", true)) {
            try {

                val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .dontTransform()

                Glide.with(getContext!!)
                    .load(url)
                    .apply(options)
                    .into(image!!)

            } catch (e: Exception) {
                // Nothing
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == GALLERY_REQUEST) {

            // Both permissions are checked again here instead of reading grantResults, so the
            // download starts only when both are granted at this moment.
            if (ActivityCompat
                    .checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat
                    .checkSelfPermission( this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {

                SetupActivity.refreshUUID(this)

                val currentResidenceName = HomeFragment.selectedResidenceName

                if(pngTitle == null){
                    pngTitle = "Image_"
                }

                // The name is the title plus "(residence).png" with spaces turned to underscores:
                // title "Front Door" and residence "My Home" give "Front_Door(My_Home).png", and a
                // null title gives "Image_(My_Home).png".
                FileDownloaderAsyncTask(this, pngURL!!, "${pngTitle}${"($currentResidenceName).png"}".replace(" ", "_"), "png").execute()

            } else {

                showToastMessage("Permission is Denied")

            }

        }

    }

}
