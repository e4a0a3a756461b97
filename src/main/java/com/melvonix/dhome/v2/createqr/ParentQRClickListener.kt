/*
 * Shows the same QR dialog as the child listener, but reads the code, title, message and color
 * from the activity at click time. Changes to that activity state therefore appear on the next
 * click. The resubmit button follows the activity's button row: it appears only while that row is
 * visible, and pressing it calls the activity's createFrom.
 */
package com.melvonix.dhome.v2.createqr

import android.app.Dialog
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

internal class ParentQRClickListener(val activity: CreateQRHealthParentActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.v2_alert_qr_view, null)

        val alertDialog = Dialog(activity, R.style.DialogTheme2)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(dialogView)
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        alertDialog.show()
        Calligrapher(activity).setViewFont(dialogView)

        val imageView: ImageView = alertDialog.findViewById(R.id.viewQRImageView) as ImageView
        val titleTextView: TextView = alertDialog.findViewById(io.dhome.android.R.id.titleTextView) as TextView
        val messageTextView: TextView = alertDialog.findViewById(R.id.viewQRMessage) as TextView
        val resubmitButton: Button = alertDialog.findViewById(R.id.resubmitButton) as Button

        // This throws a NullPointerException if the activity's parentQR has not been set before
        // the click.
        val qrJson: String = activity.parentQR!!

        imageView.setImageBitmap(activity.generateQR(qrJson, 500, 500))
        titleTextView.text = activity.parentStatus
        messageTextView.text = activity.parentMessage
        val buttonLinearLayout: LinearLayout = activity.findViewById<LinearLayout>(R.id.buttonLinearLayout)
        // The button is shown only when the row is VISIBLE; a row that is INVISIBLE or GONE hides
        // it.
        if (buttonLinearLayout.visibility == View.VISIBLE) {
            resubmitButton.visibility = View.VISIBLE
        }else{
            resubmitButton.visibility = View.GONE
        }
        // parentQRColor is treated as a color resource id, and LIGHTEN tints only the dark
        // modules.
        imageView.setColorFilter(
                activity.resources.getColor(activity.parentQRColor),
                PorterDuff.Mode.LIGHTEN)

        resubmitButton.setOnClickListener {
            activity.createFrom()
        }
    }

}
