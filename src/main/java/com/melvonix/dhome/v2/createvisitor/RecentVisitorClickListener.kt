/*
 * Handles a tap on a recent-visitor entry by staging its fields in
 * CreateMultipleVisitorStep2Activity's shared fields and then moving them into
 * CreateVisitorDetailsActivity's. With face recognition enabled and a non-empty photo URL,
 * RecentVisitorBitmapTask does the move on a background thread behind a progress dialog. Otherwise
 * the move happens here at once. Either way the staged fields end up empty and addRecentList is
 * called.
 */
package com.melvonix.dhome.v2.createvisitor

import android.view.View
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.android.framework.ui.media.PageProgressDialog
import android.os.AsyncTask

class RecentVisitorClickListener (val uuid: String,
                                  val name: String?,
                                  val company: String?,
                                  val phone_number: String?,
                                  val email: String?,
                                  val ic_passort: String?,
                                  val car_plate_number: String?,
                                  val visitorUrl: String?,
                                  val visitorFRID: String?,
                                  val activity: CreateMultipleVisitorStep1Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Every field is written, nulls included, so nothing from an earlier pick survives; bitmap
        // and file are reset because only the download task produces them.
        CreateMultipleVisitorStep1Activity.recentUUID = uuid
        CreateMultipleVisitorStep2Activity.addVisitorName = name
        CreateMultipleVisitorStep2Activity.addVisitorCompany = company
        CreateMultipleVisitorStep2Activity.addVisitorMobile = phone_number
        CreateMultipleVisitorStep2Activity.addVisitorEmail = email
        CreateMultipleVisitorStep2Activity.addVisitorICPassport = ic_passort
        CreateMultipleVisitorStep2Activity.addVisitorCarPlate = car_plate_number
        CreateMultipleVisitorStep2Activity.visitorBitmap = null
        CreateMultipleVisitorStep2Activity.visitorFile = null
        CreateMultipleVisitorStep2Activity.visitorUrl = visitorUrl
        CreateMultipleVisitorStep2Activity.visitorFRID = visitorFRID

        // Example: with face recognition on but visitorUrl null or empty, the else branch runs and
        // the details get a null face bitmap and file.
        if (HomeFragment.visitor_fr_enabled && CreateMultipleVisitorStep2Activity.visitorUrl != null && !CreateMultipleVisitorStep2Activity.visitorUrl!!.isEmpty()) {
            val progressDialog = PageProgressDialog.show(activity)
            // The task reads the staged values from the shared fields, so they must be set before
            // this call; the listener is passed so the task can reach the activity.
            AsyncTask.execute(RecentVisitorBitmapTask(this, progressDialog))
            // addRecentList runs right away, without waiting for the download to finish.
            activity.addRecentList()
        } else {
            // Same copy-and-clear as RecentVisitorBitmapTask; a field that was null is copied as
            // an empty string.
            CreateVisitorDetailsActivity.visitorName = CreateMultipleVisitorStep2Activity.addVisitorName ?: ""
            CreateVisitorDetailsActivity.visitorCompany = CreateMultipleVisitorStep2Activity.addVisitorCompany ?: ""
            CreateVisitorDetailsActivity.visitorMobile = CreateMultipleVisitorStep2Activity.addVisitorMobile ?: ""
            CreateVisitorDetailsActivity.visitorEmail = CreateMultipleVisitorStep2Activity.addVisitorEmail ?: ""
            CreateVisitorDetailsActivity.visitorICPassort = CreateMultipleVisitorStep2Activity.addVisitorICPassport ?: ""
            CreateVisitorDetailsActivity.visitorCarPlate = CreateMultipleVisitorStep2Activity.addVisitorCarPlate ?: ""
            // On this path visitorBitmap and visitorFile were set to null above, so the details
            // get no face image, only the URL and ID.
            CreateVisitorDetailsActivity.visitorFaceBitmap = CreateMultipleVisitorStep2Activity.visitorBitmap
            CreateVisitorDetailsActivity.visitorFaceFile = CreateMultipleVisitorStep2Activity.visitorFile
            CreateVisitorDetailsActivity.visitorFaceURL = CreateMultipleVisitorStep2Activity.visitorUrl
            CreateVisitorDetailsActivity.visitorFaceID = CreateMultipleVisitorStep2Activity.visitorFRID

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

            // Here it runs only after the copy and clear, unlike the download path.
            activity.addRecentList()
        }
    }
}
