package com.melvonix.dhome.v2.createform

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R

class AttachmentClickListener(
    private val fileUUID: String,
    private val label: TextView,
    private val activity: CreateFormActivity,
    private val layout: LinearLayout
) : View.OnClickListener{

    /**
     * The file's place in attachmentTypeArray and attachmentIDArray is looked up at each click, so
     * it stays right after an earlier attachment is removed.
     */
    override fun onClick(view: View?) {
        val position = activity.attachmentIDArray.indexOf(fileUUID)
        //If the attachment is an image, use the view image activity
        if (activity.attachmentTypeArray[position] == "img"){
            val detailIntent = Intent(activity, com.melvonix.dhome.v2.utils.camera.ViewImageActivity::class.java)
            // If the viewer is already in the task, the activities above it are cleared.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            detailIntent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + activity.attachmentIDArray[position])
            activity.startActivity(detailIntent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else { //Otherwise, use the view pdf activity
            val detailIntent = Intent(activity, com.melvonix.dhome.v2.utils.document.ViewPDFActivity::class.java)
            // The PDF viewer gets its URL and title through static fields rather than extras, and
            // they are assigned before the launch.
            com.melvonix.dhome.v2.utils.document.ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + activity.attachmentIDArray[position]
            com.melvonix.dhome.v2.utils.document.ViewPDFActivity.pdfTitle = label.text.toString()
            activity.startActivity(detailIntent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }
}
