package com.melvonix.dhome.v2.createform

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AttachmentRemoveListener(
    private val myLayout: View,
    private val label: TextView,
    private val activity: CreateFormActivity,
    private val layout: LinearLayout
) : View.OnClickListener{

    override fun onClick(view: View?) {
        var position = layout.indexOfChild(myLayout)
        layout.removeView(myLayout)
        // Removing any attachment makes adding possible again.
        activity.addButton!!.visibility = View.VISIBLE
        // The removed row's position among this container's rows picks the matching entry of
        // this container, at the same index in all four parallel lists.
        for (i in 0 until activity.attachmentNameArray.size){
            if (activity.attachmentViewArray[i] === layout && position-- == 0){
                activity.attachmentViewArray.removeAt(i)
                activity.attachmentIDArray.removeAt(i)
                activity.attachmentNameArray.removeAt(i)
                activity.attachmentTypeArray.removeAt(i)
                break
            }
        }
    }
}
