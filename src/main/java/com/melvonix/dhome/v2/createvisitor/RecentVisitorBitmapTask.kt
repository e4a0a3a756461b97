/*
 * Runs on a background thread to load the face photo at the staged URL as a bitmap and save it
 * through the activity. It then copies every staged visitor field from
 * CreateMultipleVisitorStep2Activity's shared fields into CreateVisitorDetailsActivity's and
 * clears the staged fields. The progress dialog is dismissed through a DismissProgressRunnable
 * posted to the UI thread. RecentVisitorClickListener must stage the values before it starts this
 * task.
 */
package com.melvonix.dhome.v2.createvisitor

import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.bumptech.glide.Glide
import java.io.File

// Downloads the recent visitor's face photo in the background, then fills in the visitor details
class RecentVisitorBitmapTask(val listener: RecentVisitorClickListener, val progressDialog: PageProgressDialog?) : Runnable {
    override fun run() {
        // submit().get() blocks until Glide finishes loading, which is why this runs off the UI
        // thread.
        val bitmap = try {
            Glide.with(listener.activity)
                .asBitmap()
                .load(CreateMultipleVisitorStep2Activity.visitorUrl)
                .submit()
                .get()
        } catch (e: Exception) {
            // Any load failure hides the dialog and returns, leaving the staged values in place
            // and the details fields untouched.
            listener.activity.runOnUiThread(DismissProgressRunnable(this))
            return
        }

        if (bitmap != null) {
            // The saved file's path becomes visitorFile, so the details screen gets both the
            // bitmap and a file on disk.
            val path = listener.activity.savePhoto(bitmap)
            CreateMultipleVisitorStep2Activity.visitorBitmap = bitmap
            CreateMultipleVisitorStep2Activity.visitorFile = File(path)

            CreateVisitorDetailsActivity.visitorName = CreateMultipleVisitorStep2Activity.addVisitorName!!
            CreateVisitorDetailsActivity.visitorCompany = CreateMultipleVisitorStep2Activity.addVisitorCompany!!
            CreateVisitorDetailsActivity.visitorMobile = CreateMultipleVisitorStep2Activity.addVisitorMobile!!
            CreateVisitorDetailsActivity.visitorEmail = CreateMultipleVisitorStep2Activity.addVisitorEmail!!
            CreateVisitorDetailsActivity.visitorICPassort = CreateMultipleVisitorStep2Activity.addVisitorICPassport!!
            CreateVisitorDetailsActivity.visitorCarPlate = CreateMultipleVisitorStep2Activity.addVisitorCarPlate!!
            CreateVisitorDetailsActivity.visitorFaceBitmap = CreateMultipleVisitorStep2Activity.visitorBitmap
            CreateVisitorDetailsActivity.visitorFaceFile = CreateMultipleVisitorStep2Activity.visitorFile
            CreateVisitorDetailsActivity.visitorFaceURL = CreateMultipleVisitorStep2Activity.visitorUrl
            CreateVisitorDetailsActivity.visitorFaceID = CreateMultipleVisitorStep2Activity.visitorFRID

            // Clearing the staging fields means the next recent-visitor pick starts from nothing.
            CreateMultipleVisitorStep2Activity.addVisitorName = null
            CreateMultipleVisitorStep2Activity.addVisitorCompany = null
            CreateMultipleVisitorStep2Activity.addVisitorMobile = null
            CreateMultipleVisitorStep2Activity.addVisitorEmail = null
            CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
            CreateMultipleVisitorStep2Activity.visitorBitmap = null
            CreateMultipleVisitorStep2Activity.visitorFile = null
            CreateMultipleVisitorStep2Activity.visitorUrl = null
            CreateMultipleVisitorStep2Activity.visitorFRID = null

            // The dialog is hidden only after every details field has been set.
            listener.activity.runOnUiThread(DismissProgressRunnable(this))
        }
    }
}
