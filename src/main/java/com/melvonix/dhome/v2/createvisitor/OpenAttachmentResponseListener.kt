/*
 * Opens one visitor attachment full screen when its view is clicked, passing the URL at the held
 * index of the activity's shared attachment list to the image viewer.
 */
package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.view.View
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitResourceVisitor
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity

class OpenAttachmentResponseListener (
    private val index: Int,
    private val dataVisitor: RetrofitDataVisitor,
    private val walkinPhoto: String?,
    private val activity: CreateVisitorDetailsActivity,
    private val resourceVisitor: RetrofitResourceVisitor
    ):
    View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(activity, ViewImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The index must be within visitorattachmentURL when clicked.
        intent.putExtra("getImageUrl", CreateVisitorDetailsActivity.visitorattachmentURL[index])
        activity.startActivity(intent)
        // This call comes right after startActivity so the fade applies to that change of screen.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
