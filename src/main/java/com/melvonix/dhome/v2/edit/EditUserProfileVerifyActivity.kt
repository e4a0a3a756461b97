/*
 * Verifies a phone number with a six-character one-time code before the caller continues. On
 * creation it requests a code for the number in the companion's verify_phone, wires six
 * single-character fields that move focus forward and back, and starts a 60-second countdown after
 * which a resend button appears. Submit joins the six fields and sends the code only when it is
 * six characters long and the last reply has not marked it wrong. Server replies come back through
 * onResponseAPI: a valid code sets verify_success and leaves the screen, an invalid one paints the
 * fields red until the next edit. A caller must set verify_phone before launch, because it is
 * dereferenced with !!.
 */
package com.melvonix.dhome.v2.edit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.Calendar
import java.util.Objects

import kotlinx.android.synthetic.main.v2_activity_createaccountsverify.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so the activity passes itself to RetrofitListAPI calls and
 * every reply, for both the code request and the verification, arrives in onResponseAPI with an
 * api tag to tell them apart.
 */
class EditUserProfileVerifyActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Companion fields act as state shared with whoever launches this screen and outlive any one
     * instance; verify_success is left readable after the screen closes.
     */
    companion object {
        var verify_success: Boolean? = false
        var verify_phone: String? = null
    }

    /**
     * Set true when the server rejects the code and cleared by any text change in any of the six
     * fields; while true, submit sends nothing, so the same rejected code cannot be resent without
     * an edit.
     */
    private var wrongOTP = false

    // The countdown currently running, kept so it can be cancelled when the screen is destroyed.
    private var resendCountDown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createaccountsverify)
        StatusBarUtil.setTransparent(this)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices keep the
        // default light icons over the transparent bar.
        val apiLevel = Build.VERSION.SDK_INT
        if (apiLevel >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // Reset on every creation so a success from an earlier visit is not reported again.
        verify_success = false

        // The stored number is shown with a "+" put in front of it.
        mobileValue.text = "+"+ verify_phone

        // The resend button stays hidden and inactive until the countdown's onFinish shows it.
        resendButton.visibility = View.INVISIBLE
        resendButton.isActivated = false
        resendButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Requests a fresh code, hides the button again and restarts the 60-second
                // countdown; because the button only appears after onFinish, the previous timer
                // has already ended when its reference is replaced.
                RetrofitListAPI.userCreateotpAPI(this@EditUserProfileVerifyActivity,this@EditUserProfileVerifyActivity, verify_phone!!)
                resendButton.visibility = View.INVISIBLE
                resendButton.isActivated = false
                resendTimer()
            }

        })

        submitButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                // Joins the fields in order, e.g. 1,2,3,4,5,6 gives "123456"; with one field blank
                // the result has five characters and nothing is sent.
                val OTPCODE = code1+code2+code3+code4+code5+code6

                if(OTPCODE.length == 6 && !wrongOTP){
                    RetrofitListAPI.userCreateVerifyAPI(this@EditUserProfileVerifyActivity,this@EditUserProfileVerifyActivity, verify_phone!!, OTPCODE)
                }
            }

        })

        cancelButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Goes through onBackPressed so leaving by cancel gets the same fade transition as
                // leaving after success.
                this@EditUserProfileVerifyActivity!!.onBackPressed()
            }
        })

        // The first code is requested as soon as the screen opens; listeners are then attached and
        // the countdown begins.
        RetrofitListAPI.userCreateotpAPI(this,this, verify_phone!!)

        resetCode()
        resendTimer()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the fade after super.onBackPressed has finished the activity; the success path
        // in onResponseAPI also leaves through here.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        // Stops the countdown so no further onTick or onFinish runs against views of a destroyed
        // activity.
        resendCountDown?.cancel()
        super.onDestroy()
    }

    /**
     * Attaches one TextWatcher and one key listener to each of the six fields; it does not clear
     * their text, and calling it again would stack further watchers on the same fields.
     */
    private fun resetCode(){
        code1.addTextChangedListener(object: TextWatcher{
            // Runs on every text change; one character means a digit was entered, so the field is
            // highlighted and focus moves to the next one with its text selected for overwriting.
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code1.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code1.setTextColor(resources.getColor(R.color.colorPrimary))
                    code2.requestFocus()
                    code2.setSelectAllOnFocus(true);
                } else {
                    code1.setBackgroundResource(R.drawable.v2_button_background_grey2)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                // The whole code is rebuilt on every change so the submit button's look tracks
                // completeness: active background at six characters, the skip background
                // otherwise, and any earlier rejection is forgotten.
                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })


        code2.addTextChangedListener(object: TextWatcher{
            // Same pattern as the first field: a digit sends focus forward to code3.
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code2.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code2.setTextColor(resources.getColor(R.color.colorPrimary))
                    code3.requestFocus()
                    code3.setSelectAllOnFocus(true);
                } else {
                    code2.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    code1.requestFocus()
                    code1.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })

        // Same pattern again: forward to code4 on a digit, back to code2 when emptied.
        code3.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code3.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code3.setTextColor(resources.getColor(R.color.colorPrimary))
                    code4.requestFocus()
                    code4.setSelectAllOnFocus(true);
                } else {
                    code3.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    code2.requestFocus()
                    code2.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })

        // Same pattern: forward to code4's successor code5, back to code3 when emptied.
        code4.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code4.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code4.setTextColor(resources.getColor(R.color.colorPrimary))
                    code5.requestFocus()
                    code5.setSelectAllOnFocus(true);
                } else {
                    code4.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    code3.requestFocus()
                    code3.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })

        // Same pattern: forward to code6, back to code4 when emptied.
        code5.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code5.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code5.setTextColor(resources.getColor(R.color.colorPrimary))
                    code6.requestFocus()
                    code6.setSelectAllOnFocus(true);
                } else {
                    code5.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    code4.requestFocus()
                    code4.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })

        // The last field has no successor, so a digit here only highlights it; if the other five
        // are filled this is the change that switches submit to its active look.
        code6.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(searchString: CharSequence, p1: Int, p2: Int, p3: Int) {
                if(searchString.toString().length == 1){
                    code6.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code6.setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    code6.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    code5.requestFocus()
                    code5.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()

                val OTPCODE = code1+code2+code3+code4+code5+code6
                wrongOTP = false
                if(OTPCODE.length == 6){
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(searchString: Editable) {

            }

        })

        // Key listeners cover deleting from a field that is already empty, which changes no text
        // and so never reaches the TextWatcher; the check does not look at the event's action, so
        // it runs on both key down and key up.
        code1.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // For the first field there is nowhere earlier to go, so focus simply stays on
                    // it.
                    if(code1.text.toString().length == 0) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }
                }
                // Returning false leaves the key unconsumed, so the field still performs its
                // normal delete.
                return false
            }

        })

        code2.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // An empty second field hands focus back to code1 on delete.
                    if(code2.text.toString().length == 0) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }
                }
                return false
            }

        })

        code3.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // An empty third field hands focus back to code2 on delete.
                    if(code3.text.toString().length == 0) {
                        code2.requestFocus()
                        code2.setSelectAllOnFocus(true)
                    }
                }
                return false
            }

        })

        code4.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // An empty fourth field hands focus back to code3 on delete.
                    if(code4.text.toString().length == 0) {
                        code3.requestFocus()
                        code3.setSelectAllOnFocus(true)
                    }
                }
                return false
            }

        })

        code5.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // An empty fifth field hands focus back to code4 on delete.
                    if(code5.text.toString().length == 0) {
                        code4.requestFocus()
                        code4.setSelectAllOnFocus(true)
                    }
                }
                return false
            }

        })

        code6.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                if ( i == KeyEvent.KEYCODE_DEL ) {
                    // An empty sixth field hands focus back to code5 on delete.
                    if(code6.text.toString().length == 0) {
                        code5.requestFocus()
                        code5.setSelectAllOnFocus(true)
                    }
                }
                return false
            }

        })
    }

    /**
     * Builds the countdown length as the difference between now and now plus 60 seconds, which is
     * 60000 ms, ticking once per 1000 ms.
     */
    private fun resendTimer(){
        val now = Calendar.getInstance()
        val timeout = Calendar.getInstance()

        timeout.add(Calendar.SECOND, 60)

        val resendTimer = object : CountDownTimer((timeout.timeInMillis - now.timeInMillis), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                submitButton.visibility = View.VISIBLE

                val diffMilis = millisUntilFinished
                // Splits the remaining milliseconds into units, e.g. 45300 ms gives 0 minutes and
                // 45 seconds, shown as "00:45".
                val days = diffMilis / ((1000 * 60 * 60 * 24).toLong())
                val hours = (diffMilis / (1000 * 60 * 60) % 24)
                val minutes = (diffMilis / (1000 * 60) % 60)
                val seconds = (diffMilis / 1000 % 60)

                var strSeconds = seconds.toString()
                var strMinutes = minutes.toString()
                var strHours = hours.toString()
                var strDays = days.toString()
                // Single-digit values are left-padded with a zero, so 5 becomes "05" and the label
                // keeps a fixed mm:ss width.
                if(strSeconds.length == 1){
                    strSeconds = "0"+strSeconds
                }
                if(strMinutes.length == 1){
                    strMinutes = "0"+strMinutes
                }
                if(strHours.length == 1){
                    strHours = "0"+strHours
                }
                if(strDays.length == 1){
                    strDays = "0"+strDays
                }

                resendTime.text = getString(R.string.not_receive_code)+" "+strMinutes+":"+strSeconds
            }

            // CountDownTimer does not call onTick with zero remaining, so the label is set to
            // 00:00 here, and only now does the resend button become visible and active.
            override fun onFinish() {
                resendTime.text = getString(R.string.not_receive_code)+" 00:00"
                resendButton.visibility = View.VISIBLE
                resendButton.isActivated = true
                submitButton.visibility = View.VISIBLE
            }
        }
        // Stored in the field so onDestroy can cancel it.
        resendCountDown = resendTimer
        resendTimer.start()
    }

    /**
     * Shows a yes/no confirmation over a translucent black backdrop: yes closes the dialog and
     * leaves the screen through onBackPressed, no only closes the dialog.
     */
    private fun alertSure(mContext: Context, mActivity: Activity){
        val mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = mInflater.inflate(R.layout.v2_alert_sure, mActivity.findViewById<ViewGroup>(R.id.custom))
        mView.setBackgroundColor(mContext.resources.getColor(R.color.transparentBlackColor));

        val yesButton = mView.findViewById<View>(R.id.yesButton) as Button
        val noButton = mView.findViewById<View>(R.id.noButton) as Button

        val mBuilder = AlertDialog.Builder(mContext)
        mBuilder.setView(mView)
        val dialog = mBuilder.create()
        dialog.show()
        // The cast expects the dialog window's decor background to be an InsetDrawable; setting
        // its alpha to 0 hides the default frame so only the inflated layout's own background
        // shows.
        val buttonBackgroundDrawable = Objects.requireNonNull<Window>(dialog.window).decorView.background as InsetDrawable
        buttonBackgroundDrawable.alpha = 0
        dialog.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener (object: View.OnClickListener{
            override fun onClick(view: View?) {
                dialog.cancel()
                onBackPressed()
            }

        })

        noButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                dialog.cancel()
            }

        })
    }

    /**
     * Dispatches on success first, then on the api tag; successful replies with any tag other than
     * "UserCreateVerify", such as the code request, are read but otherwise not acted on.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if(success){
            val gsonBuilder = GsonBuilder()
            gsonBuilder.create()
            // The body is read as a string once here; a successful reply with a null body throws
            // at the !!.
            val responseData = response!!.body()!!.string()
            if(api == "UserCreateVerify") {
                val JSONOBJECT = JSONObject(responseData)
                // If the reply lacks "otpIsValid", nothing happens and the screen stays as it is.
                if (JSONOBJECT.has("otpIsValid")) {
                    if (JSONOBJECT.getBoolean("otpIsValid")) {
                        // Sets the shared flag before leaving so it is already true once this
                        // screen closes.
                        verify_success = true
                        onBackPressed()
                    } else {
                        // A rejected code shows the invalid message, turns all six boxes red,
                        // greys submit and sets wrongOTP; the next edit in any field restores
                        // normal colours through the TextWatchers and clears the flag.
                        invalidOTP.visibility = View.VISIBLE
                        code1.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code1.setTextColor(resources.getColor(R.color.redColor3))

                        code2.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code2.setTextColor(resources.getColor(R.color.redColor3))

                        code3.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code3.setTextColor(resources.getColor(R.color.redColor3))

                        code4.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code4.setTextColor(resources.getColor(R.color.redColor3))

                        code5.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code5.setTextColor(resources.getColor(R.color.redColor3))

                        code6.setBackgroundResource(R.drawable.v2_button_background_light_red)
                        code6.setTextColor(resources.getColor(R.color.redColor3))

                        submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)

                        wrongOTP = true
                    }
                }
            }

        } else {

            // Error replies are tried as JSON: a "message" field is preferred over "error", and
            // either one is shown in the failure dialog and ends handling.
            try {
                if(response?.errorBody() != null){
                    // The error body is copied into RetrofitListAPI.errorJson because reading an
                    // OkHttp body with string() consumes it.
                    RetrofitListAPI.errorJson = response!!.errorBody()!!.string()
                    val jsonObject = JSONObject(RetrofitListAPI.errorJson)
                    if (jsonObject.has("message")) {
                        val message = jsonObject.getString("message")
                        openAlertFailed(message)
                        return
                    } else if (jsonObject.has("error")) {
                        val message = jsonObject.getString("error")
                        openAlertFailed(message)
                        return
                    }
                }
            } catch (e: Exception) {

            }


            // Reached when there is no error body, when it has neither field, or when parsing
            // throws; the generic handler in RetrofitListAPI then deals with the response.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Shows the server's message in a custom dialog; both of its buttons only dismiss it, so the
     * user stays on this screen and may edit or resend.
     */
    private fun openAlertFailed(message: String) {
        val mContext = this
        val mActivity = this
        val mInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = mInflater.inflate(
            R.layout.dialog_createaccount_failed,
            mActivity.findViewById<ViewGroup>(R.id.custom)
        )

        // The dialog view is inflated outside the activity's content, so the font has to be
        // applied to it separately.
        val calligrapher = Calligrapher(mContext)
        calligrapher.setViewFont(mView)

        val alertButton =
            mView.findViewById<View>(R.id.alertButton) as AppCompatButton
        val cancelButton =
            mView.findViewById<View>(io.dhome.android.R.id.cancelButton) as AppCompatButton

        val alertLbl = mView.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView
        alertLbl.text = message

        val mBuilder =
            androidx.appcompat.app.AlertDialog.Builder(mContext)
        mBuilder.setView(mView)
        // Not cancelable, so back presses and taps outside do not close it; only its two buttons
        // do.
        mBuilder.setCancelable(false)
        val dialog = mBuilder.create()
        dialog.show()

        // Same transparent-frame step as in alertSure, and it has the same requirement that the
        // decor background is an InsetDrawable.
        val buttonBackgroundDrawable =
            Objects.requireNonNull<Window>(dialog.window).decorView.background as InsetDrawable
        buttonBackgroundDrawable.alpha = 0

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }
        })

        alertButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }

        })
    }
}
