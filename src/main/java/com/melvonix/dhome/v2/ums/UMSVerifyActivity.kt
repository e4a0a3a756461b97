/*
 * Runs a screen where the user enters a six-digit verification code for the phone number in the
 * account profile, with a 30-second countdown before a new code can be requested. onCreate wires
 * the buttons and digit fields and starts the first countdown. Submit joins the six fields and
 * calls the verify API with ums_token. Results come back through onResponseAPI, keyed by API name:
 * a successful "UMSVerify" triggers the merge call with ums_password, and a successful "UMSMerge"
 * sets ums_register and leaves. The companion fields are static state: this screen only reads
 * ums_token and ums_password, and only writes ums_register.
 */
package com.melvonix.dhome.v2.ums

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
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.Calendar

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implementing RetrofitCallAPI.CallBack lets the RetrofitListAPI calls here pass this activity as
 * the listener, so every reply arrives in onResponseAPI with the API name as a string.
 */
class UMSVerifyActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    companion object {
        /**
         * Set to true only after the merge call succeeds. Because it lives in the companion, the
         * value outlives this activity instance and can still be read after the screen closes.
         */
        var ums_register : Boolean? = false

        /**
         * Sent with both the verify and the resend requests. Submit refuses to call the API when
         * this is null or empty.
         */
        var ums_token : String? = null

        var ums_refresh : String? = null

        /**
         * Passed unchanged to the merge request once verification has succeeded.
         */
        var ums_password : String? = null
    }

    /**
     * Holds the running countdown so a restart or onDestroy can cancel it. A timer left running
     * would keep writing to this activity's views after it is gone.
     */
    private var countDownTimer : CountDownTimer? = null


    /**
     * Also used as the exit path after the cancel confirmation and after a successful merge, so
     * every way out plays the fade animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_umsverify)


        StatusBarUtil.setTransparent(this)

        // The light status bar flag needs API 23 (M). It makes the status bar icons dark so they
        // stay visible on the transparent bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        val phone = DHomeAccountController.profile.phone

        findViewById<TextView>(R.id.mobileValue).text = "+" + phone

        // Hidden and deactivated at start. Only the countdown's onFinish makes it usable again.
        findViewById<Button>(R.id.resendButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.resendButton).isActivated = false
        // Requests a new code, hides the button again and restarts the 30-second countdown.
        // resendTimer cancels the old timer first.
        findViewById<Button>(R.id.resendButton).setOnClickListener{

            RetrofitListAPI.UMSVerifyAgainAPI(this, this, ums_token)

            findViewById<Button>(R.id.resendButton).visibility = View.INVISIBLE
            findViewById<Button>(R.id.resendButton).isActivated = false
            resendTimer()
        }

        findViewById<Button>(R.id.submitPasswordButton).setOnClickListener{

            val code1 = findViewById<EditText>(R.id.code1).text.toString()
            val code2 = findViewById<EditText>(R.id.code2).text.toString()
            val code3 = findViewById<EditText>(R.id.code3).text.toString()
            val code4 = findViewById<EditText>(R.id.code4).text.toString()
            val code5 = findViewById<EditText>(R.id.code5).text.toString()
            val code6 = findViewById<EditText>(R.id.code6).text.toString()

            // Each field normally holds one character, so six filled fields give a six-character
            // string. The check counts characters in the joined string, not filled fields, and any
            // other length does nothing, with no message shown.
            val result = code1 + code2 + code3 + code4 + code5 + code6

            if(result.length == 6){
                // With a missing or empty token, the user sees a toast and no request is sent.
                if(ums_token != null && ums_token!!.isNotEmpty()){
                    RetrofitListAPI.UMSVerifyAPI(this, this,result, ums_token)
                }else{
                    this.showToastMessage(this.getString(R.string.token_empty_expired))
                }
            }
        }

        findViewById<Button>(R.id.cancelButton).setOnClickListener{
            alertSure(this, this)
        }


        // Focus wiring must be in place before the user types. The first countdown starts as soon
        // as the screen opens.
        resetCode()

        resendTimer()

    }


    /**
     * Chains the six code fields. Each TextWatcher moves focus forward when its field holds
     * exactly one character and back otherwise. Each key listener handles Delete pressed in a
     * field that is already empty, where no text change fires, by moving focus one field back.
     */
    private fun resetCode(){

        findViewById<EditText>(R.id.code1).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            // code1 has no else branch, so clearing it leaves focus where it is, since there is no
            // earlier field.
            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    findViewById<EditText>(R.id.code2).requestFocus()
                    findViewById<EditText>(R.id.code2).setSelectAllOnFocus(true)
                }
            }
        })

        findViewById<EditText>(R.id.code2).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            // Any length other than one sends focus back. That covers 0 after a deletion, and also
            // 2 if a second character is typed into code2: focus then jumps back to code1.
            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    findViewById<EditText>(R.id.code3).requestFocus()
                    findViewById<EditText>(R.id.code3).setSelectAllOnFocus(true)
                }else{
                    findViewById<EditText>(R.id.code1).requestFocus()
                    findViewById<EditText>(R.id.code1).setSelectAllOnFocus(true)
                }
            }
        })

        findViewById<EditText>(R.id.code3).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    findViewById<EditText>(R.id.code4).requestFocus()
                    findViewById<EditText>(R.id.code4).setSelectAllOnFocus(true)
                }else{
                    findViewById<EditText>(R.id.code2).requestFocus()
                    findViewById<EditText>(R.id.code2).setSelectAllOnFocus(true)
                }
            }
        })

        findViewById<EditText>(R.id.code4).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    findViewById<EditText>(R.id.code5).requestFocus()
                    findViewById<EditText>(R.id.code5).setSelectAllOnFocus(true)
                }else{
                    findViewById<EditText>(R.id.code3).requestFocus()
                    findViewById<EditText>(R.id.code3).setSelectAllOnFocus(true)
                }
            }
        })

        findViewById<EditText>(R.id.code5).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    findViewById<EditText>(R.id.code6).requestFocus()
                    findViewById<EditText>(R.id.code6).setSelectAllOnFocus(true)
                }else{
                    findViewById<EditText>(R.id.code4).requestFocus()
                    findViewById<EditText>(R.id.code4).setSelectAllOnFocus(true)
                }
            }
        })

        findViewById<EditText>(R.id.code6).addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(searchString: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start : Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start : Int, before: Int, count: Int) {
                // code6 is the last field, so one character keeps focus here. Only emptying it
                // moves focus back to code5.
                if (searchString.toString().length == 1) {

                }else{
                    findViewById<EditText>(R.id.code5).requestFocus()
                    findViewById<EditText>(R.id.code5).setSelectAllOnFocus(true)
                }
            }
        })

        // Returning false in each listener lets the Delete key still reach the EditText, so normal
        // deletion happens as well as the focus move. code1 just refocuses itself.
        findViewById<EditText>(R.id.code1).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code1).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code1).requestFocus()
                    findViewById<EditText>(R.id.code1).setSelectAllOnFocus(true)
                }
            }
            false
        })

        findViewById<EditText>(R.id.code2).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code2).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code1).requestFocus()
                    findViewById<EditText>(R.id.code1).setSelectAllOnFocus(true)
                }
            }
            false
        })

        findViewById<EditText>(R.id.code3).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code3).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code2).requestFocus()
                    findViewById<EditText>(R.id.code2).setSelectAllOnFocus(true)
                }
            }
            false
        })

        findViewById<EditText>(R.id.code4).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code4).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code3).requestFocus()
                    findViewById<EditText>(R.id.code3).setSelectAllOnFocus(true)
                }
            }
            false
        })

        findViewById<EditText>(R.id.code5).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code5).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code4).requestFocus()
                    findViewById<EditText>(R.id.code4).setSelectAllOnFocus(true)
                }
            }
            false
        })

        findViewById<EditText>(R.id.code6).setOnKeyListener(View.OnKeyListener{ _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL){

                if(findViewById<EditText>(R.id.code6).text.toString().isEmpty()){
                    findViewById<EditText>(R.id.code5).requestFocus()
                    findViewById<EditText>(R.id.code5).setSelectAllOnFocus(true)
                }
            }
            false
        })
    }

    /**
     * Starts a 30-second countdown. Taking two Calendar readings 30 seconds apart gives a duration
     * of 30 000 ms, and the timer ticks every 1000 ms.
     */
    private fun resendTimer(){
        val c_start = Calendar.getInstance()
        val c_target = Calendar.getInstance()

        c_target.add(Calendar.SECOND,30)

        val n_current = c_start.timeInMillis

        val timeDiff = c_target.timeInMillis - n_current

        val resendTimer = object : CountDownTimer(timeDiff, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                // Days and hours are computed and padded but never shown; the label uses only
                // minutes and seconds. For example, millisUntilFinished = 29 400 gives numMinute
                // 0, shown as "00", and numSecond 29, so the label ends in "00:29".
                val numDay = millisUntilFinished / (1000 * 60 * 60 * 24)
                val numHour = millisUntilFinished / (1000 * 60 * 60) % 24
                val numMinute = millisUntilFinished / (1000 * 60) % 60
                val numSecond = millisUntilFinished / 1000 % 60

                var strSecond = numSecond.toString()
                var strMinute = numMinute.toString()
                var strHour = numHour.toString()
                var strDay = numDay.toString()

                // Single digits get a leading zero so the label always reads mm:ss. For example, 5
                // seconds becomes "05".
                if(strSecond.length == 1){
                    strSecond = "0$strSecond"
                }
                if(strMinute.length == 1){
                    strMinute = "0$strMinute"
                }
                if(strHour.length == 1){
                    strHour = "0$strHour"
                }
                if(strDay.length == 1){
                    strDay = "0$strDay"
                }

                findViewById<TextView>(R.id.resendTime).text = "${getString(R.string.not_receive_code)} $strMinute:$strSecond"

            }

            // onTick may not fire for the last second, so the label is set to 00:00 here
            // explicitly before the resend button is shown and activated.
            override fun onFinish() {
                //send code again
                findViewById<TextView>(R.id.resendTime).text = "${getString(R.string.not_receive_code)} 00:00"
                findViewById<Button>(R.id.resendButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.resendButton).isActivated = true
            }
        }
        // Cancelling the previous timer before replacing it ensures only one countdown updates the
        // label and re-enables the button. Without this, each resend would leave an extra timer
        // running.
        countDownTimer?.cancel()
        countDownTimer = resendTimer
        resendTimer.start()
    }

    /**
     * Shows a yes/no confirmation built from a custom layout. Yes closes the dialog and leaves
     * through onBackPressed; no only closes the dialog.
     */
    private fun alertSure(context: Context, activity: Activity) {
        val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.v2_alert_sure, activity.findViewById<ViewGroup>(R.id.custom))
        layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val yesButton: Button = layout.findViewById(R.id.yesButton)
        val noButton: Button = layout.findViewById(R.id.noButton)

        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val dialog = builder.create()
        dialog.show()

        // Setting the alpha of the window's inset background to 0 hides the default dialog frame,
        // so only the inflated layout and its translucent black background are visible. show()
        // must come first, because the window's decor view is used here.
        val back : InsetDrawable = dialog.window!!.decorView.background as InsetDrawable
        back.alpha = 0

        dialog.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener {
            dialog.cancel()
            onBackPressed()
        }

        noButton.setOnClickListener{
            dialog.cancel()
        }
    }

    /**
     * Requests are told apart only by the api string, so the names checked here must match those
     * the RetrofitListAPI calls report.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success){
            val gson : com.google.gson.Gson = GsonBuilder().create()
            // string() reads the whole response body, consuming it.
            val responseJsonResponse : String? = response!!.body()!!.string()

            // A successful verification chains straight into the merge request. This same callback
            // receives the merge result.
            if(api == "UMSVerify"){
                //merge access
                RetrofitListAPI.UMSMergeAPI(this, this, ums_password)

            }

            // Merge is the last step: the shared flag is set, then the screen closes.
            if(api == "UMSMerge"){
                ums_register = true

                onBackPressed()
            }
        }
        else{
            // The error body is read once, because it can be consumed only once, and stored in
            // RetrofitListAPI.errorJson. If it parses to a JSON object with a "message" key, that
            // text goes to the dialog and the method returns. For example, {"message":"Invalid
            // code"} shows "Invalid code". A null response, no error body, text that is not JSON,
            // or a missing key all fall through to onErrorResponseAPI.
            if(response?.errorBody() != null) {
                val json: String = response.errorBody()!!.string()
                RetrofitListAPI.errorJson = json
                val jObject = try { JSONObject(RetrofitListAPI.errorJson) } catch (e: JSONException) { null }
                if (jObject != null && jObject.has("message")){
                    val messageAPI = jObject.getString("message")
                    openAlertUMS_failed(messageAPI)
                    return
                }
            }

            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
    /**
     * Shows the server's message in a dialog that is not cancelable, so the back key and outside
     * touches do not close it. Both buttons only dismiss it, and the user stays on the code screen
     * to try again.
     */
    private fun openAlertUMS_failed(message : String) {
        val inflater = this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_ums3, this.findViewById<ViewGroup>(R.id.custom))

        val calligrapher = Calligrapher(this)
        calligrapher.setViewFont(layout)

        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)
        val cancelButton: AppCompatButton = layout.findViewById(io.dhome.android.R.id.cancelButton)
        // The button and title ids are looked up in io.dhome.android.R, not in the activity's own
        // R class.
        layout.findViewById<TextView>(io.dhome.android.R.id.detailsTitle).text = message

        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()

        // Same transparent-frame step as in alertSure, done after show() so the dialog window
        // exists.
        val back : InsetDrawable = dialog.window!!.decorView.background as InsetDrawable
        back.alpha = 0

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        alertButton.setOnClickListener{
            dialog.dismiss()
        }
    }
}
