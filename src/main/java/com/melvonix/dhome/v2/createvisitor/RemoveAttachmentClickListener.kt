/*
 * Removes an attachment's view from the photo layout. It then drops the attachment's entry from
 * the activity's parallel attachmentUUID and attachmentURL lists at the same index and refreshes.
 */
package com.melvonix.dhome.v2.createvisitor

import android.view.View
import android.widget.LinearLayout
import com.melvonix.dhome.R
import kotlin.jvm.internal.Ref

class RemoveAttachmentClickListener(val attachmentView: View, val attachmentUuid: String, val activity: CreateMultipleVisitorStep1Activity, val pass: Ref.BooleanRef) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        activity.findViewById<LinearLayout>(R.id.addPhotoLinearLayout).removeView(attachmentView)
        for (i in 0 until activity.attachmentUUID.size) {
            if (activity.attachmentUUID[i] == attachmentUuid) {
                activity.attachmentUUID.removeAt(i)
                activity.attachmentURL.removeAt(i)
                activity.refreshAttachment()
                // Stopping at the first match keeps the indices valid after removal; an unmatched
                // uuid leaves the lists unchanged.
                break
            }
        }
    }
}
