/*
 * Shows a local PDF file in a full-screen viewer with a back control. Callers set localpdfUri, and
 * optionally localpdfTitle, in the companion before starting it, since onCreate reads them from
 * there.
 */
package com.melvonix.dhome.v2.utils.document

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_viewpdf.*

class ViewLocalPDFActivity : DHomeBaseActivity() {

    companion object {

        /**
         * Shared by all instances and never cleared here, so a later start shows whatever values
         * were last set.
         */
        var localpdfUri: Uri? = null
        var localpdfTitle: String? = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_viewpdf)
        StatusBarUtil.setTransparent(this)
        Calligrapher(this).setFont(this)

        //change icon color
        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }

        // On API 23 and higher this assignment replaces any other system UI flags with the light
        // status bar flag alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            // Show icons to be dark
            decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        titleTextView.text = "View PDF"

        // A null or empty title keeps the default "View PDF".
        if (localpdfTitle != null) {
            if (localpdfTitle !!.isNotEmpty()) {
                titleTextView.text = localpdfTitle
            }
        }


        subtitleImageView.visibility = View.INVISIBLE

        // Opens on the first page with a spacing value of 10 between pages.
        pdfViewScreen.fromUri(localpdfUri)
                .defaultPage(0)
                .spacing(10)
                .load()


    }

    // Adds a fade transition after the default back handling.
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
