/*
 * Lets a signed-in user replace their password. onCreate writes a "resetPassword" record of
 * "true", and the change button checks for a user/password identity, validates both fields with
 * inputValidated, then asks AuthUser to change from the old password in the launching intent to
 * the typed new one. On success the record becomes an empty string and the new password goes back
 * to the caller with RESULT_OK. On failure, a JSON error with "length" or "format" keys opens the
 * custom alertInfoError dialog, and any other message opens a simple dialog whose OK ends with
 * RESULT_CANCELED.
 */
package com.melvonix.dhome.userprofile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.Identity
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.textfield.TextInputEditText
import com.jaeger.library.StatusBarUtil
import io.dhome.android.R as AppR
import org.json.JSONObject

class SetupAccountActivity : DHomeBaseActivity() {

    /**
     * Intent extra keys: OLD_PASSWORD_ARG is read from the launching intent, and NEW_PASSWORD_ARG
     * is put on the result intent.
     */
    companion object {
        const val NEW_PASSWORD_ARG = "com.melvonix.dhome.userprofile.SetupAccountActivity.NEW_PASSWORD_ARG"
        const val OLD_PASSWORD_ARG = "com.melvonix.dhome.userprofile.SetupAccountActivity.OLD_PASSWORD_ARG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_setup_account)
        StatusBarUtil.setTransparent(this) // transparent the status bar
        // The light status bar flag only exists from API 23, so older devices keep the default
        // status text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // set status text dark
        }
        Calligrapher(this).setFont(this)
        // Read once and captured by the click listener. If it is null, each click only flashes the
        // progress dialog and nothing is changed.
        val oldPasswordString = this.intent?.getStringExtra(OLD_PASSWORD_ARG)
        // mark that a password reset is pending
        var dbOthers = DBOthers(this)
        // The record is set before any change attempt is made, and in this code only a successful
        // change writes it back, as an empty string.
        dbOthers.deleteRecord("resetPassword")
        dbOthers.insertRecord("resetPassword", "true")
        dbOthers.close()

        this.findViewById<Button>(R.id.changePasswordButton).setOnClickListener {
            // Without a USERPASS identity, the user is told to log in again and the screen closes
            // with no exit animation.
            if(AuthUser.current().getExistingIdentities(IdentityType.USERPASS).size > 0) {
                val existingIdentity: Any? = AuthUser.current()
                        .getExistingIdentities(IdentityType.USERPASS)?.get(0)
                // The dialog is shown before validation, so each path must dismiss it: the else
                // branch when checks fail, or onComplete after the server replies.
                val progressDialog = createProgressDialog(R.string.empty, R.string.message_updating_new_password)
                progressDialog.show()
                // inputValidated shows its own dialog when it fails, so the else branch only needs
                // to dismiss progress.
                if (existingIdentity is Identity && inputValidated() && oldPasswordString != null) {
                    val newPasswordString = this.findViewById<TextInputEditText>(R.id.passwordTextInput).text.toString()
                    AuthUser.current().changeChallengeForIdentity(existingIdentity, oldPasswordString, newPasswordString, false, object : IdentityDelegate.CompletionListener {
                        override fun onComplete(error: AuthError?) {
                            progressDialog.dismiss()
                            if (error != null) {
                                try {
                                    // Example: {"length":"Too short","format":"Needs a digit"}
                                    // shows "Too short", a blank line, then "Needs a digit". With
                                    // only "format", that text alone is shown. With neither key,
                                    // the raw JSON is shown. A message that is not JSON makes the
                                    // JSONObject constructor throw, and the catch falls through to
                                    // the simple dialog.
                                    if (error.message != null) {
                                        var message = error.message!!
                                        var json = JSONObject(error.message!!)
                                        if (json.has("length")) {
                                            message = json.getString("length")
                                        }
                                        if (json.has("format") && json.has("length")) {
                                            message += ("\n\n" + json.getString("format"))
                                        } else if (json.has("format")) {
                                            message = json.getString("format")
                                        }
                                        // This dialog only closes itself, so the activity stays
                                        // open for another try. The return skips the simple
                                        // dialog.
                                        this@SetupAccountActivity.alertInfoError(this@SetupAccountActivity,this@SetupAccountActivity,getString(R.string.title_generic_error),message)
                                        return
                                    }
                                } catch (e: Exception) {
                                }
                                // If the message is null, no dialog appears and the activity stays
                                // open. Otherwise OK ends it with RESULT_CANCELED.
                                error.message?.let { message ->
                                    this@SetupAccountActivity.showSimpleDialog(getString(R.string.title_generic_error),
                                        message,
                                        getString(R.string.ok),
                                        DialogInterface.OnClickListener { dialog, _ ->
                                            dialog?.dismiss()
                                            setResult(Activity.RESULT_CANCELED)
                                            finish()
                                        })
                                }
                                return
                            }
                            // clear the pending password reset flag
                            var dbOthers = DBOthers(this@SetupAccountActivity)
                            dbOthers.deleteRecord("resetPassword")
                            dbOthers.insertRecord("resetPassword", "")
                            dbOthers.close()
                            // The caller gets the new password under NEW_PASSWORD_ARG.
                            val intent = Intent()
                            intent.putExtra(NEW_PASSWORD_ARG, newPasswordString)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    })
                } else {
                    progressDialog.dismiss()
                }
            } else {
                showToastMessage("Please login again")
                finish()
                overridePendingTransition(0, 0)
            }
        }
        this.findViewById<Button>(R.id.cancelPasswordButton).setOnClickListener {
            this.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        this.trackScreenView("Account Setup")
    }

    /**
     * Returns true only when the new password is not blank and exactly equals the confirmation.
     * Missing text counts as "". Example: "   " fails as empty, and "Abc" against "abc" fails as a
     * mismatch, since equals is case-sensitive.
     */
    fun inputValidated(): Boolean {
        val newPasswordString = this.findViewById<TextInputEditText>(R.id.passwordTextInput).text?.toString() ?: ""
        val confirmPasswordString = this.findViewById<TextInputEditText>(R.id.confirmPasswordTextInput).text?.toString() ?: ""

        if (newPasswordString.isBlank()) {
            this.showSimpleDialog(R.string.title_invalid_input, R.string.message_empty_password, R.string.ok)
            return false
        }
        if (!newPasswordString.equals(confirmPasswordString)) {
            this.showSimpleDialog(R.string.title_invalid_input, R.string.message_password_mismatch, R.string.ok)
            return false
        }
        return true
    }

    /**
     * Builds a dialog from v2_alert_info, filling the title and details text. The details view id
     * comes from the app's other R class. The yes button is the only way to close it.
     */
    protected fun alertInfoError(context: Context, activity: Activity, gettitle: String, getdetails: String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val custom = inflater.inflate(R.layout.v2_alert_info, activity.findViewById<ViewGroup>(R.id.custom))
        Calligrapher(context).setViewFont(custom)
        custom.setBackgroundColor(context.getResources().getColor(R.color.transparentBlackColor))
        val title = custom.findViewById<View>(R.id.title) as TextView
        val details = custom.findViewById<View>(AppR.id.details) as TextView
        val yesButton = custom.findViewById<View>(R.id.yesButton) as Button
        title.text = gettitle
        details.text = getdetails
        val builder = AlertDialog.Builder(context)
        builder.setView(custom)
        // Back presses and outside touches cannot dismiss it, so the user must press the yes
        // button.
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.show()
        // set transparent dialog
        val decorView = alertDialog.window!!.decorView
        val background = decorView.background as InsetDrawable
        // Making the window's own inset background invisible leaves only the custom layout's
        // semi-transparent black background on screen.
        background.alpha = 0
        val window = alertDialog.window!!
        window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
        yesButton.setOnClickListener { alertDialog.cancel() }
    }
}
