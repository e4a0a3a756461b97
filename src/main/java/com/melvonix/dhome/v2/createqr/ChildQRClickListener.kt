/*
 * Shows a centered dialog with no title bar. The dialog holds a QR image built from JSON, tinted
 * with a stored color resource, and a status title and message. Every value is fixed when the
 * listener is constructed, so each click rebuilds the same dialog. The activity supplies both the
 * QR bitmap and the color lookup. The shared v2_alert_qr_view layout is reused, and its resubmit
 * button is hidden here.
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
import android.widget.TextView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher

/**
 * qrColor is a color resource id, not a color value, because it is resolved through
 * resources.getColor on each click.
 */
internal class ChildQRClickListener(
        val qrJson: String,
        val status: String?,
        val message: String?,
        val qrColor: Int,
        val activity: CreateQRHealthParentActivity,
        val getResponse: RetrofitPOJODataArray,
        val getImage: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {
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

        imageView.setImageBitmap(activity.generateQR(qrJson, 500, 500))
        titleTextView.text = status
        messageTextView.text = message
        // LIGHTEN keeps the lighter of each pixel and the tint, so dark QR modules take the tint
        // color while a white background stays white.
        imageView.setColorFilter(
                activity.resources.getColor(qrColor),
                PorterDuff.Mode.LIGHTEN)
        resubmitButton.visibility = View.GONE

        resubmitButton.setOnClickListener {
            alertDialog.dismiss()
        }

    }

}
