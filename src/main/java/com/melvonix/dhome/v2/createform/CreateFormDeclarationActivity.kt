/*
 * Shows a declaration text and title taken from the intent and lets the user accept them. The
 * result is kept in the companion flag acceptFormDeclaration: onCreate resets it to false, and the
 * accept button sets it to true just before closing the screen. As a companion field it outlives
 * this activity, so it still holds the last choice after the screen closes. When the "accepted"
 * extra is the string "true", the accept button is hidden and the screen can only be left by back,
 * which keeps the flag false.
 */
package com.melvonix.dhome.v2.createform

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil

class CreateFormDeclarationActivity : DHomeBaseActivity(){
    companion object{
        /**
         * False means the declaration was not accepted on the current visit, which includes
         * leaving by back.
         */
        var acceptFormDeclaration = false
    }

    private lateinit var getDeclarationText: String
    private lateinit var accepted: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createformdeclaration)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = this@CreateFormDeclarationActivity.getWindow()
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        Calligrapher(this).setFont(this@CreateFormDeclarationActivity)
        // Reset on each launch so an acceptance from an earlier visit does not carry over.
        acceptFormDeclaration = false

        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(this@CreateFormDeclarationActivity, leftIcon, R.color.blackColor)

        val backImageView = findViewById<ImageView>(R.id.leftIcon)
        backImageView.setOnClickListener {
            onBackPressed()
        }

        val backButton = findViewById<TextView>(R.id.backTextView)
        backButton.setOnClickListener {
            onBackPressed()
        }
        // Both extras are required, and a missing one throws NullPointerException here; a missing
        // title only leaves the title empty.
        getDeclarationText = intent.getStringExtra("getDeclarationText")!!
        accepted = intent.getStringExtra("accepted")!!
        val getTitle = intent.getStringExtra("getTitle")
        val declarationText = findViewById<TextView>(R.id.declarationText)
        declarationText.text = getDeclarationText

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = getTitle

        // This is an exact string match: "true" hides the button, while "True" or "false" leave it
        // visible.
        if (accepted == "true"){
            val acceptButton = findViewById<Button>(R.id.acceptButton)
            acceptButton.visibility = View.GONE
        }

        val acceptButton = findViewById<Button>(R.id.acceptButton)
        // The flag is set before onBackPressed, so it is already true when the screen closes.
        acceptButton.setOnClickListener {
            acceptFormDeclaration = true
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
