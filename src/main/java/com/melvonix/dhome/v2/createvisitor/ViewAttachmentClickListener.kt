/*
 * Opens ViewImageActivity to show the attachment image, passed under the "getImageUrl" extra, with
 * a fade transition.
 */
package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.view.View
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import kotlin.jvm.internal.Ref

class ViewAttachmentClickListener(val image: String, val activity: CreateMultipleVisitorStep1Activity, val pass: Ref.BooleanRef) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(activity, ViewImageActivity::class.java)
        // CLEAR_TOP brings an existing ViewImageActivity in the task forward and closes the
        // activities above it instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("getImageUrl", image)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
