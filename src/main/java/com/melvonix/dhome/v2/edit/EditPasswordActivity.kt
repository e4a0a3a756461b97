/*
 * Lets a signed-in user change their password. The save handler checks the three password fields;
 * when they pass, it sends the current and new password with the user's identity uuid through
 * RetrofitListAPI.changePasswordAPI, passing this activity as the callback. The result comes back
 * in onResponseAPI. On success it shows a confirmation dialog whose button sets
 * AccountFragment.accountLogout and closes the screen; on failure it hands the response to
 * RetrofitListAPI.onErrorResponseAPI. Local validation failures show either a toast or an error
 * dialog built from the same layout as the success dialog.
 */
package com.melvonix.dhome.v2.edit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.identity.OrchestraIdentity
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.AccountFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so it can be passed to RetrofitListAPI as the receiver of
 * the change-password result.
 */
class EditPasswordActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    companion object {
        /**
         * Lives in the companion object, so one value is shared by every instance and outlives any
         * single activity.
         */
        var logout: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_editpassword)

        val activity: Activity = this@EditPasswordActivity

        //Change status bar color
        StatusBarUtil.setTransparent(activity)
        // The light status bar flag exists only from API 23. On the transparent bar it switches
        // the status icons to a dark colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        //Change font type.
        Calligrapher(this@EditPasswordActivity).setFont(activity)

        // The back icon is tinted black to match the dark status bar icons.
        val leftIconImageView = findViewById<View>(R.id.leftIcon) as ImageView
        changeIconColor(this@EditPasswordActivity, leftIconImageView, R.color.blackColor)

        // Both the icon and the text go through onBackPressed, so they get the same fade
        // transition as the system back key.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).text =
            getString(R.string.change_password)

        //Save
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Both error labels are reset to INVISIBLE on every tap, which keeps their layout
            // space.
            findViewById<TextView>(R.id.currentError).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.confirmError).visibility = View.INVISIBLE

            // passwordsEntered is true only when the current password is non-empty and the new
            // and confirm fields are non-empty and equal.
            var passwordsEntered = false

            val currentPassword = findViewById<TextInputEditText>(R.id.currentEdit).text.toString()
            if (currentPassword != "") {
                passwordsEntered = true
            }

            val newPassword = findViewById<TextInputEditText>(R.id.newEdit).text.toString()
            val confirmPassword = findViewById<TextInputEditText>(R.id.confirmEdit).text.toString()

            // A mismatch clears the flag even when the current password was filled in.
            if (newPassword != confirmPassword) {
                passwordsEntered = false
            }
            if (!newPassword.isNotEmpty()) {
                passwordsEntered = false
            }

            // The length counts UTF-16 chars, so "Abcdefg1" is 8 and passes the lower bound.
            val newPasswordLength = newPassword.length
            // matches() needs the whole string to match, hence the leading and trailing .* around
            // the single required character.
            val regexUpperCase = """.*[A-Z].*""".toRegex()
            val regexDigit = """.*[0-9].*""".toRegex()
            var newPasswordValid = false
            // The new password must be 8 to 32 characters long, match the confirmation, and
            // contain an uppercase A-Z and a digit from 0 to 9. For example, "Abcdefg1" (8
            // characters) passes, but "abcdefg1" fails for lack of an uppercase letter.
            if (newPassword.isNotEmpty() && newPasswordLength >= 8 && newPasswordLength <= 32 && newPassword == confirmPassword && regexUpperCase.matches(
                    newPassword
                ) && regexDigit.matches(newPassword)
            ) {
                newPasswordValid = true
            }
            // Any space rejects the password. For example, "Abcdef 1" is 8 chars with an uppercase
            // letter and a digit, but still fails here.
            if (newPassword.contains(" ")) {
                newPasswordValid = false
            }

            // The request is sent only when the field checks and the content rules both pass.
            if (newPasswordValid && passwordsEntered) {
                val auth = AuthUser.current()
                val userPasswordIdentities = auth.getExistingIdentities(IdentityType.USERPASS)
                // Only the first USERPASS identity is used. If there is none, or it is not an
                // OrchestraIdentity, no request is sent and no message is shown.
                val riscIdentity = userPasswordIdentities.firstOrNull() as? OrchestraIdentity
                if (riscIdentity != null) {
                    val uuid = riscIdentity.uuid.toString()
                    RetrofitListAPI.changePasswordAPI(this@EditPasswordActivity, this@EditPasswordActivity,currentPassword, newPassword, uuid)
                }
            }
            else {
                // Messages are checked in this order: empty current, then mismatch, then empty
                // new. So current "" with new "a" and confirm "b" shows password_empty, not the
                // mismatch message.
                if(currentPassword=="") {
                    showToastMessage(resources.getString(R.string.password_empty))
                }
                else if(newPassword != confirmPassword){
                    showToastMessage(resources.getString(R.string.password_is_not_same))
                }
                else if(newPassword==""){
                    showToastMessage(resources.getString(R.string.password_empty))
                }
                else{
                    // This is reached when all fields are filled and match but a content rule
                    // fails, as with "abcdefg1" or "Abc1".
                    alertInfoError(
                            this@EditPasswordActivity,
                            this@EditPasswordActivity,
                            "Change password",
                            resources.getString(R.string.create_account_error_password)
                    )
                }
            }

        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the fade replaces the default closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Shows the success dialog. It is not cancelable, so only yesButton closes it; that button
     * sets AccountFragment.accountLogout and finishes this activity with no transition animation.
     */
    private fun alertInfo(context: Context, activity: Activity, gettitle: String, getdetails: String) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val promptView = layoutInflater.inflate(R.layout.v2_alert_info, activity.findViewById<View>(R.id.custom) as ViewGroup?)

        //set font type
        Calligrapher(context).setViewFont(promptView)

        // The semi-transparent black fill comes from the inflated view itself, since the window
        // frame is made fully transparent below.
        promptView.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val title = promptView.findViewById<View>(R.id.title) as TextView
        val details =
                promptView.findViewById<View>(io.dhome.android.R.id.details) as TextView
        val yesButton = promptView.findViewById<View>(R.id.yesButton) as Button

        title.text = gettitle
        details.text = getdetails


        val builder = AlertDialog.Builder(context)
        builder.setView(promptView)
        builder.setCancelable(false)
        val alterName = builder.create()
        alterName.show()

        // The window background is assumed to be an InsetDrawable. Setting its alpha to 0 hides
        // the default dialog frame, so only promptView's own background shows.
        val back = alterName.window!!.decorView.background as InsetDrawable
        back.alpha = 0
        alterName.window!!.setGravity(Gravity.CENTER)


        yesButton.setOnClickListener {
            alterName.cancel()
            AccountFragment.accountLogout = true
            finish()
            overridePendingTransition(0, 0)
        }
    }


    /**
     * Same dialog as alertInfo, but the button only dismisses it and leaves the user on this
     * screen to retry.
     */
    private fun alertInfoError(context: Context, activity: Activity, gettitle: String, getdetails: String) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val promptView = layoutInflater.inflate(R.layout.v2_alert_info, activity.findViewById<View>(R.id.custom) as ViewGroup?)

        //set font type
        Calligrapher(context).setViewFont(promptView)

        promptView.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val title = promptView.findViewById<View>(R.id.title) as TextView
        val details =
                promptView.findViewById<View>(io.dhome.android.R.id.details) as TextView
        val yesButton = promptView.findViewById<View>(R.id.yesButton) as Button

        title.text = gettitle
        details.text = getdetails


        val builder = AlertDialog.Builder(context)
        builder.setView(promptView)
        builder.setCancelable(false)
        val alterName = builder.create()
        alterName.show()

        val back = alterName.window!!.decorView.background as InsetDrawable
        back.alpha = 0
        alterName.window!!.setGravity(Gravity.CENTER)


        yesButton.setOnClickListener {
            alterName.cancel()
        }
    }


    /**
     * The api string names which request finished. Only "ChangePassword" leads to a dialog.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if (success) {
            GsonBuilder().create()
            // The !! operators assume the response and its body are non-null whenever success is
            // true.
            response!!.body()!!.string()

            if (api == "ChangePassword") {
                alertInfo(
                    this@EditPasswordActivity, this@EditPasswordActivity, getString(
                        R.string.success), getString(R.string.password_success_changed)
                )
            }
        } else {
            // Every unsuccessful response is handed to RetrofitListAPI.onErrorResponseAPI, which
            // receives this activity as the context.
            RetrofitListAPI.onErrorResponseAPI(this@EditPasswordActivity, this@EditPasswordActivity, response)
        }
    }

}
