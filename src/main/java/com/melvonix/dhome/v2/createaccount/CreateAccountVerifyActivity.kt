/*
 * Runs the phone verification step of account creation: it asks for a one-time code for the number
 * held in the companion's account_phone, collects six digits from six input boxes, and submits
 * them. onCreate wires the buttons, sends the first code request, installs the per-box listeners
 * through resetCode and starts the resend countdown, in that order. Both RetrofitListAPI calls
 * report back through onResponseAPI, which tells them apart by the api string. A valid code sets
 * LoginActivity.autoLogin and account_created and leaves through onBackPressed. A rejected code
 * marks the boxes red, and failed calls show a dialog or go to the shared error handler.
 */
package com.melvonix.dhome.v2.createaccount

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

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.Calendar

import kotlinx.android.synthetic.main.v2_activity_createaccountsverify.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class CreateAccountVerifyActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Companion fields are shared across every instance. account_phone must be set before this
     * activity starts, because onCreate and both button handlers dereference it with !!, which
     * throws on null.
     */
    companion object {
        /**
         * Reset to false in each onCreate and set to true only after the server confirms the code,
         * so it reflects the result of the latest visit to this screen.
         */
        var account_created: Boolean? = false
        var account_phone: String? = null
    }

    /**
     * Holds the running resend countdown so that a restart can cancel the old one and onDestroy
     * can stop it; a leftover timer would keep calling onTick against this activity's views.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createaccountsverify)

        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23 (M), so older devices keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        Calligrapher(this).setFont(this)

        // Cleared on every start so a true value left by an earlier visit is not read as this
        // visit's result.
        account_created = false

        // A "+" is prepended for display, so account_phone is expected to be stored without one.
        mobileValue.setText("+" + account_phone)

        // Resend stays hidden and inactive until the countdown's onFinish shows it again.
        resendButton.setVisibility(View.INVISIBLE)
        resendButton.setActivated(false)

        // Requests a fresh code, hides the button again and restarts the 60 second wait;
        // resendTimer cancels any timer still running.
        resendButton.setOnClickListener {
            RetrofitListAPI.userCreateotpAPI(this, this, account_phone!!)
            resendButton.setVisibility(View.INVISIBLE)
            resendButton.setActivated(false)
            resendTimer()
        }

        submitButton.setOnClickListener {
            // Inside these lines the local vals shadow the view names, and each right-hand side
            // still reads the view because a local is not in scope in its own initializer.
            val code1 = code1.text.toString()
            val code2 = code2.text.toString()
            val code3 = code3.text.toString()
            val code4 = code4.text.toString()
            val code5 = code5.text.toString()
            val code6 = code6.text.toString()
            val code = code1 + code2 + code3 + code4 + code5 + code6
            // Nothing is sent unless the joined text is exactly six characters; with only five
            // boxes filled, a tap does nothing and shows no message.
            if (code.length == 6) {
                RetrofitListAPI.userCreateVerifyAPI(this, this, account_phone!!, code)
            }
        }

        cancelButton.setOnClickListener {
            // Routed through onBackPressed so cancelling gets the same fade transition as every
            // other exit.
            onBackPressed()
        }

        // The first code is requested as soon as the screen opens, then the listeners are
        // installed and the countdown starts alongside the request.
        RetrofitListAPI.userCreateotpAPI(this, this, account_phone!!)
        resetCode()
        resendTimer()
    }

    override fun onBackPressed() {
        // The transition is overridden after super.onBackPressed so the fade replaces the default
        // exit animation; the cancel button, a valid code and alertSure's yes button all leave
        // this way.
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        // The timer is cancelled and dropped before super.onDestroy so no tick runs after the
        // views are torn down.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    /**
     * Gives each of the six boxes a TextWatcher and a key listener. Typing one character
     * highlights the box and moves focus forward, and emptying a box greys it and moves focus
     * back. Every change rebuilds the full code and switches the submit button between its ready
     * and skip backgrounds.
     */
    private fun resetCode() {
        code1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            // onTextChanged sees the box's new text: length 1 means filled, and anything else
            // (normally empty after a delete) counts as cleared.
            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    code1.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code1.setTextColor(resources.getColor(R.color.colorPrimary))
                    // setSelectAllOnFocus on the next box means a digit typed there replaces its
                    // old content instead of adding to it.
                    code2.requestFocus()
                    code2.setSelectAllOnFocus(true)
                } else {
                    // The first box has no box before it, so clearing it only changes its
                    // background.
                    code1.setBackgroundResource(R.drawable.v2_button_background_grey2)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()
                // Example: with boxes "1","2","","4","5","6" the joined string has length 5, so
                // submit keeps the skip background until the third box is filled.
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        code2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    code2.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code2.setTextColor(resources.getColor(R.color.colorPrimary))
                    code3.requestFocus()
                    code3.setSelectAllOnFocus(true)
                } else {
                    code2.setBackgroundResource(R.drawable.v2_button_background_grey2)
                    // Clearing a middle box steps focus back one box, so repeated deletes walk
                    // leftward through the code.
                    code1.requestFocus()
                    code1.setSelectAllOnFocus(true)
                }

                val code1 = code1.text.toString()
                val code2 = code2.text.toString()
                val code3 = code3.text.toString()
                val code4 = code4.text.toString()
                val code5 = code5.text.toString()
                val code6 = code6.text.toString()
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        code3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    code3.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code3.setTextColor(resources.getColor(R.color.colorPrimary))
                    code4.requestFocus()
                    code4.setSelectAllOnFocus(true)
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
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        code4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    code4.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code4.setTextColor(resources.getColor(R.color.colorPrimary))
                    code5.requestFocus()
                    code5.setSelectAllOnFocus(true)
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
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        code5.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                if (searchString.toString().length == 1) {
                    code5.setBackgroundResource(R.drawable.v2_button_background_light_blue)
                    code5.setTextColor(resources.getColor(R.color.colorPrimary))
                    code6.requestFocus()
                    code6.setSelectAllOnFocus(true)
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
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        code6.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                // The last box has no box after it, so filling it only highlights it and focus
                // stays here for submit.
                if (searchString.toString().length == 1) {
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
                val code = code1 + code2 + code3 + code4 + code5 + code6
                if (code.length == 6) {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    submitButton.setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }
        })

        // Key listeners cover a delete pressed in a box that is already empty: the text does not
        // change, so the TextWatcher never fires, and this step moves focus back instead. The
        // first box just refocuses itself.
        code1.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code1.text.toString().length == 0) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }
                    // Returning false leaves the delete key unconsumed so the EditText still
                    // applies its normal deletion.
                    return@OnKeyListener false
                }
            }
            false
        })

        code2.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code2.text.toString().length == 0) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }
                    return@OnKeyListener false
                }
            }
            false
        })

        code3.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code3.text.toString().length == 0) {
                        code2.requestFocus()
                        code2.setSelectAllOnFocus(true)
                    }
                    return@OnKeyListener false
                }
            }
            false
        })

        code4.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code4.text.toString().length == 0) {
                        code3.requestFocus()
                        code3.setSelectAllOnFocus(true)
                    }
                    return@OnKeyListener false
                }
            }
            false
        })

        code5.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code5.text.toString().length == 0) {
                        code4.requestFocus()
                        code4.setSelectAllOnFocus(true)
                    }
                    return@OnKeyListener false
                }
            }
            false
        })

        code6.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (code6.text.toString().length == 0) {
                        code5.requestFocus()
                        code5.setSelectAllOnFocus(true)
                    }
                    return@OnKeyListener false
                }
            }
            false
        })
    }

    /**
     * Builds a 60 second countdown ticking every 1000 ms. The span comes from two Calendar
     * readings taken one after the other, and endOn is exactly 60 seconds later, so timeDiff is
     * 60000 ms.
     */
    private fun resendTimer(){

        val currentTime = Calendar.getInstance()
        val endOn = Calendar.getInstance()
        endOn.add(Calendar.SECOND, 60)
        val timeNow = currentTime.getTimeInMillis() //get time in miliseconds
        val timeTarget = endOn.getTimeInMillis()
        val timeDiff = (timeTarget - timeNow)

        val timer = object : CountDownTimer(timeDiff, 1000) {
            override fun onTick(millis: Long) {
                // Submit is made visible on every tick, so it stays usable for the whole wait.
                submitButton.setVisibility(View.VISIBLE)
                // Splits the remaining milliseconds into parts. Example: millis 45500 gives
                // timeLeft 45, seconds 45, minutes 0, hours 0, and the label ends in "00:45".
                val days = millis / (60 * 60 * 24 * 1000)
                val timeLeft = (millis / 1000)

                // The chained remainders reduce to timeLeft % 60, because 3600 is a multiple of
                // 60.
                val secondsleft = ((timeLeft % 3600) % 60) % 60
                val minutesleft: Int = (millis / (1000 * 60) % 60).toInt()
                val hoursleft: Int = (millis / (60 * 60 * 1000) % 24).toInt()

                var hourS = hoursleft.toString()
                var minutesS = minutesleft.toString()
                var secondsS = secondsleft.toString()
                var daysS = days.toString()
                // Single digits are zero-padded to two characters, so 5 seconds shows as "05".
                if (secondsS.length == 1) {
                    secondsS = "0" + secondsS
                }
                if (minutesS.length == 1) {
                    minutesS = "0" + minutesS
                }
                if (hourS.length == 1) {
                    hourS = "0" + hourS
                }
                if (daysS.length == 1) {
                    daysS = "0" + daysS
                }
                // Only minutes and seconds appear in the label; the hours and days values are
                // computed and padded but not shown.
                resendTime.text = getString(R.string.not_receive_code) + " " + minutesS + ":" + secondsS
            }

            override fun onFinish() {
                // onFinish writes "00:00" itself because CountDownTimer may not deliver a final
                // tick at zero; it then reveals and activates resend.
                resendTime.text = getString(R.string.not_receive_code) + " 00:00"
                resendButton.setVisibility(View.VISIBLE)
                resendButton.setActivated(true)
                submitButton.setVisibility(View.VISIBLE)
            }
        }
        // Any earlier timer is cancelled before being replaced, so only one countdown updates
        // resendTime.
        countDownTimer?.cancel()
        countDownTimer = timer
        timer.start()
    }

    /**
     * Shows a yes/no confirmation built from v2_alert_sure: yes closes the dialog and leaves the
     * screen through onBackPressed, and no only closes it. When R.id.custom is absent,
     * findViewById returns null and the layout is inflated without a parent.
     */
    private fun alertSure(context: Context, activity: Activity) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(R.layout.v2_alert_sure, activity.findViewById<View>(R.id.custom) as ViewGroup?)
        // The layout gets a translucent dark background, and the dialog window's own inset
        // background is made fully transparent below, so only the layout's color shows.
        dialogLayout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val yesButton = dialogLayout.findViewById<Button>(R.id.yesButton)
        val noButton = dialogLayout.findViewById<Button>(R.id.noButton)

        val builder = AlertDialog.Builder(context)
        builder.setView(dialogLayout)
        val dialog = builder.create()
        dialog.show()
        // The decor background is cast to InsetDrawable, and this cast throws if the window
        // supplies any other drawable type.
        val back = dialog.window!!.decorView.background as InsetDrawable
        back.setAlpha(0)
        dialog.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener {
            dialog.cancel()
            onBackPressed()
        }

        noButton.setOnClickListener {
            dialog.cancel()
        }
    }

    /**
     * One callback serves both the code request and the verify call. On success only
     * "UserCreateVerify" is handled, so a successful code request causes no change here.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, isSuccess: Boolean) {
        if (isSuccess) {

            val gson = GsonBuilder().create()
            // The body is read into a string once, because an OkHttp ResponseBody can be consumed
            // only once; a null response or body throws here.
            val responseJSON = response!!.body()!!.string()

            when (api) {
                "UserCreateVerify" -> {
                    val json = JSONObject(responseJSON)
                    // A success body without "otpIsValid" is ignored and leaves the screen as it
                    // was.
                    if (json.has("otpIsValid")) {
                        val otpIsValid = json.getBoolean("otpIsValid")
                        if (otpIsValid) {
                            // The flags are set before onBackPressed so they already hold true
                            // when this activity closes.
                            LoginActivity.autoLogin = true
                            account_created = true
                            onBackPressed()
                        } else {
                            // A rejected code keeps the digits but paints every box red and shows
                            // the invalid message. Typing into a box afterwards lets its watcher
                            // restore a blue or grey background, and a filled box also gets its
                            // text color back.
                            invalidOTP.setVisibility(View.VISIBLE)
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
                        }
                    }
                }
            }
        } else {
            // A null response or a missing error body gives null here, and that falls through to
            // the shared handler below.
            val JSON = response?.errorBody()?.string()
            if (JSON != null) {
                // The raw error body is stored in RetrofitListAPI.errorJson before parsing.
                // A body that is not a JSON object goes to the shared error handler.
                RetrofitListAPI.errorJson = JSON
                // JSONObject throws JSONException for text that is not a JSON object, and the
                // early return stops the message lookup from running on a failed parse.
                val json = try {
                    JSONObject(RetrofitListAPI.errorJson)
                } catch (e: JSONException) {
                    RetrofitListAPI.onErrorResponseAPI(this, this, response)
                    return
                }

                var title = ""
                // "message" is checked before "error"; when both are present only "message" is
                // shown, and when neither is present the shared handler takes over.
                if (json.has("message")) {
                    title = json.getString("message")
                    openAlertFailed("$title")
                } else if(json.has("error")) {
                    title = json.getString("error")
                    openAlertFailed("$title")
                } else {
                    RetrofitListAPI.onErrorResponseAPI(this, this, response)
                }
            } else {
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
            }
        }
    }

    /**
     * Shows a failure dialog whose detailsTitle holds the server's text. setCancelable(false)
     * means back or a tap outside does not close it, so one of its two buttons must be used, and
     * both only dismiss it.
     */
    private fun openAlertFailed(title: String) {
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_createaccount_failed, this.findViewById<View>(R.id.custom) as ViewGroup?)
        val mCalligrapher = Calligrapher(this)
        // Calligrapher's setViewFont is applied to the inflated layout, since the call in onCreate
        // ran on the activity before this dialog layout existed.
        mCalligrapher.setViewFont(dialogLayout)

        val alertButton = dialogLayout.findViewById<AppCompatButton>(R.id.alertButton)
        val cancelButton = dialogLayout.findViewById<AppCompatButton>(io.dhome.android.R.id.cancelButton)
        val detailsTitle = dialogLayout.findViewById<TextView>(io.dhome.android.R.id.detailsTitle)
        detailsTitle.setText(title)

        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        // As in alertSure, the window's inset background is cast and made transparent so only the
        // custom layout is drawn; the cast throws for any other background type.
        val back = dialog.window!!.decorView.background as InsetDrawable
        back.setAlpha(0)

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        alertButton.setOnClickListener {
            dialog.dismiss()
        }
    }
}
