/*
 * Collects a password for the UMS account flow, sends it to one of two API calls, and reacts to
 * the result. While the shared flag alreadyKipler is false, the screen shows a password and
 * confirm pair, checks that they match and are not empty, stores the password in
 * UMSVerifyActivity.ums_password and calls UMSPasswordAPI. While the flag is true, it shows a
 * single login field and calls UMSMergeAPI instead. Results come back through onResponseAPI, keyed
 * by the api name string, and either open UMSVerifyActivity with tokens stored in its shared
 * fields or show a success or failure dialog. State moves between screens only through those
 * companion-level fields, so alreadyKipler must be set before this activity is created, and
 * ums_register is checked again in onResume.
 */
package com.melvonix.dhome.v2.ums

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class UMSPasswordActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity : Activity = this
        val context: Context = this
        setContentView(R.layout.v2_activity_umspassword)
        StatusBarUtil.setTransparent(activity)

        // On API 23 and later the light status bar flag draws dark icons over the transparent bar
        // set just above; the assignment replaces any other visibility flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = activity.window
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(activity)

        // The confirm pair is the default panel, and the login field replaces it only when
        // alreadyKipler is true at creation time, so changing the flag later does not switch the
        // visible panel.
        val confirmPasswordView : LinearLayout = findViewById(R.id.confirmPasswordView)
        confirmPasswordView.visibility = View.VISIBLE

        val loginPasswordView : LinearLayout = findViewById(R.id.loginPasswordView)
        loginPasswordView.visibility = View.GONE

        if (alreadyKipler) {
            confirmPasswordView.visibility = View.GONE
            loginPasswordView.visibility = View.VISIBLE
        }

        val submitPasswordButton : Button = findViewById(R.id.submitPasswordButton)
        submitPasswordButton.setOnClickListener {

            // All three fields are read on every click, whichever panel is visible, so the current
            // text is always used.
            val password : TextInputEditText = findViewById(R.id.passwordEditText)
            val password_string : String = password.text.toString()

            val confirm : TextInputEditText = findViewById(R.id.confirmEditText)
            val confirm_string : String = confirm.text.toString()

            val passwordlogin : TextInputEditText = findViewById(R.id.passwordloginText)
            val passwordlogin_string : String = passwordlogin.text.toString()

            // Both checks can fail at once: "" and "x" fail the match and the empty check, so both
            // toasts below are shown; "" and "" pass the match but still fail the empty check.
            var go_api = true

            if (alreadyKipler == false && password_string != confirm_string) {
                go_api = false
            }

            if (alreadyKipler == false && password_string.isEmpty()) {
                go_api = false
            }

            if (!alreadyKipler) {
                if (go_api) {
                    // The password is stored before the request so that UMSVerifyActivity can read
                    // it once the profile tokens arrive.
                    UMSVerifyActivity.ums_password = password_string
                    RetrofitListAPI.UMSPasswordAPI(context = context, callBack = this, challenge = password_string)
                }else{
                    if (password_string != confirm_string) {
                        val string = getString(R.string.password_is_not_same)
                        showToastMessage(string)
                    }

                    if (password_string.isEmpty()) {
                        val string = getString(R.string.password_empty)
                        showToastMessage(string)
                    }
                }
            }else{
                // The merge path only rejects an empty password; there is no confirmation field to
                // compare against.
                if (passwordlogin_string.isEmpty()) {

                    val string = getString(R.string.password_empty)
                    showToastMessage(string)

                }else{
                    RetrofitListAPI.UMSMergeAPI(context = context, callBack = this, challenge = passwordlogin_string)
                }
            }
        }

        val cancelButton : Button = findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            // Cancel goes through onBackPressed so the same fade transition is used as for the
            // system back key.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()

        // ums_register is nullable and shared; a true value shows the success dialog once and is
        // reset to false first, so later resumes do not repeat it.
        if (UMSVerifyActivity.ums_register != null) {
            if (UMSVerifyActivity.ums_register== true) {
                UMSVerifyActivity.ums_register = false
                openAlertUMS_success()
            }
        }
    }

    /**
     * The api string picks the branch: "UMSPassword" and "UMSMerge" handle a successful call, and
     * any other failure goes to the error path.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String , success : Boolean) {

        if (success) {
            val gson = GsonBuilder().create()
            // An OkHttp ResponseBody can be read only once, so the text is taken here a single
            // time and parsed by whichever branch matches.
            val responsebody: String = response!!.body()!!.string()

            if (api.equals("UMSPassword")) {

                val pojo = gson.fromJson(responsebody, RetrofitPOJO::class.java)

                // When the parsed object has no profile, nothing else happens and the screen stays
                // as it is.
                if (pojo.profile != null) {
                    UMSVerifyActivity.ums_register = false
                    UMSVerifyActivity.ums_token = pojo.profile.kb_token
                    UMSVerifyActivity.ums_refresh = pojo.profile.kb_refresh_token
                    val intent = Intent(this,UMSVerifyActivity::class.java)
                    // With CLEAR_TOP, an existing UMSVerifyActivity in the task is brought forward
                    // and every activity above it, including this one, is finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in,R.anim.fade_out)

                    // The entry fields are emptied so a return to this screen does not show the
                    // old password.
                    val password : TextInputEditText = findViewById(R.id.passwordEditText)
                    password.setText("")

                    val confirm : TextInputEditText = findViewById(R.id.confirmEditText)
                    confirm.setText("")

                }

            }

            if (api.equals("UMSMerge")) {

                // Only an explicit "success": false counts as failure; a body such as
                // {"message":"x"} with no success key falls through to the success dialog.
                val json = JSONObject(responsebody)
                if (json.has("success")) {
                    if (json.getBoolean("success") == false) {
                        if (json.has("message")) {
                            val message = json.getString("message")
                            openAlertUMS_failed(message)
                        }else{
                            val message = getString(R.string.failed_check_password)
                            openAlertUMS_failed(message)
                        }
                        // Returning here keeps the success handling below from running after a
                        // failure dialog.
                        return
                    }
                }

                UMSVerifyActivity.ums_register = false
                openAlertUMS_success()
            }
        }else{
            if (response?.errorBody() != null) {
                // The error body is read once and kept in RetrofitListAPI.errorJson. A body that
                // is not valid JSON is treated as having no message.
                RetrofitListAPI.errorJson = response?.errorBody()!!.string()
                val json = try { JSONObject(RetrofitListAPI.errorJson) } catch (e: JSONException) { JSONObject() }
                if (json.has("message")) {
                    val message = json.getString("message")
                    openAlertUMS_failed(message)
                    return
                }
            }

            // Reached when there is no error body or it has no message, so the shared handler
            // deals with the response.
            RetrofitListAPI.onErrorResponseAPI(context = this, activity = this, responses = response)
        }
    }

    private fun openAlertUMS_success() {
        val context : Context = this
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_ums2, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(context).setViewFont(layout)
        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)
        val alert = AlertDialog.Builder(context)
        alert.setView(layout)
        alert.setCancelable(false)
        val dialog = alert.create()
        dialog.show()

        // to remove background of the custom dialog
        val back = dialog.window!!.decorView.background as InsetDrawable
        back.alpha = 0

        // The only button dismisses the dialog and leaves this screen, so a success always closes
        // the activity.
        alertButton.setOnClickListener {
            dialog.dismiss()
            onBackPressed()
        }
    }

    /**
     * Unlike the success dialog, both buttons only dismiss, which keeps the user on this screen to
     * try again.
     */
    private fun openAlertUMS_failed(message : String) {
        val context : Context = this
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_ums3, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(context).setViewFont(layout)
        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)
        val cancelButton  : AppCompatButton= layout.findViewById(io.dhome.android.R.id.cancelButton)

        val title : TextView = layout.findViewById(io.dhome.android.R.id.detailsTitle)
        // The title shows either the server's message or the local fallback string chosen by the
        // caller.
        title.text = message

        val alert = AlertDialog.Builder(context)
        alert.setView(layout)
        alert.setCancelable(false)
        val dialog = alert.create()
        dialog.show()

        // to remove background of the custom dialog
        val back = dialog.window!!.decorView.background as InsetDrawable
        back.alpha = 0

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        alertButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Shared by every instance and read in onCreate and in the click handler; it keeps its
         * value until other code changes it.
         */
        var alreadyKipler = false
    }

}
