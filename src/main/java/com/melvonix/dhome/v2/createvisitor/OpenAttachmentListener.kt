/*
 * Opens one visitor attachment full screen: a click starts the image viewer with the URL at the
 * held index of the activity's shared attachment list, fading between screens.
 */
package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.view.View
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity

class OpenAttachmentListener (
    private val index: Int,
    private val activity: CreateVisitorDetailsActivity
    ):
    View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(activity, ViewImageActivity::class.java)
        // CLEAR_TOP makes an existing viewer instance in the task come to the front, with the
        // activities above it cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The URL is read at click time, so the index must be within the shared list's bounds
        // then.
        intent.putExtra("getImageUrl", CreateVisitorDetailsActivity.visitorattachmentURL[index])
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
