/*
 * Verifies a six-character one-time code for the phone number in the companion fields and, once
 * the server accepts it, binds the license plate and returns to ParkingActivity. onCreate shows
 * the number, wires the six single-character code fields so focus moves forward and back, and
 * starts a 30-second countdown before a new code can be requested. Submitting joins the fields and
 * calls bindCarPlateAPI. Every server reply comes back through onResponseAPI, which branches on
 * the api tag. The `called` field remembers the last request so a "ReconnectPark" reply can
 * re-issue it.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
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
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import java.util.Calendar
import java.util.Objects
import kotlinx.android.synthetic.main.v2_activity_umsverify.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Description: This class is to hold verify license plate number
 */

class VerifyLicensePlateActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Records which request was sent last ("OTP" or "BindCarPlate"). onResponseAPI reads it to
     * decide what to re-send after a "ReconnectPark" success.
     */
    private lateinit var called: String

    /**
     * Holds the running countdown so resendTimer can cancel the previous one before starting
     * another, and onDestroy can stop it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Shared across instances. Both values must be assigned before this activity starts: they are
     * lateinit, so reading them unset throws UninitializedPropertyAccessException (first in
     * onCreate when the number is shown).
     */
    companion object {

        lateinit var phone_number: String
        lateinit var license_plate: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_umsverify)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists only from API 23, hence the version check.
            // Assigning systemUiVisibility replaces any flags set before.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        //Set font
        Calligrapher(this).setFont(this)

        mobileValue.text = "+$phone_number"
        // The resend button starts hidden and inactive, and only the countdown's onFinish brings
        // it back.
        resendButton.visibility = View.INVISIBLE
        resendButton.isActivated = false

        // Resending marks `called` as "OTP", requests a new code, hides the button again and
        // restarts the 30-second countdown. This stops a second request until that countdown ends.
        resendButton.setOnClickListener {
            called = "OTP"
            RetrofitListAPI.otpAPI(this, this, true, phone_number)
            resendButton.visibility = View.INVISIBLE
            resendButton.isActivated = false
            resendTimer()
        }

        submitPasswordButton.setOnClickListener {
            bindCarPlate()
        }

        cancelButton.setOnClickListener {
            alertSure(this, this)
        }

        // Focus handling is wired before the countdown starts. Both must run after setContentView
        // because they touch the layout's views.
        resetCode()
        resendTimer()
    }

    /**
     * Joins the six fields in order and submits only when the result is exactly six characters.
     * For example "1","2","3","","5","6" gives "12356" (length 5), so nothing is sent and no
     * message is shown. `called` is set before the request so a later retry knows to call this
     * method again.
     */
    private fun bindCarPlate() {
        val code1 = code1.text.toString()
        val code2 = code2.text.toString()
        val code3 = code3.text.toString()
        val code4 = code4.text.toString()
        val code5 = code5.text.toString()
        val code6 = code6.text.toString()

        val code = code1 + code2 + code3 + code4 + code5 + code6

        if (code.length == 6) {
            called = "BindCarPlate"
            RetrofitListAPI.bindCarPlateAPI(this, this, true, code, phone_number, license_plate)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        // Cancelling here stops onTick and onFinish from writing to views after the activity is
        // destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    /**
     * Despite its name, this method does not clear the fields. It installs focus movement: a text
     * watcher on each field jumps forward when the field holds one character, and a key listener
     * jumps back on delete.
     */
    private fun resetCode() {
        //Reset Code
        code1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            // code1 only moves forward. It has no earlier field to return to, so emptying it
            // leaves focus where it is.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length == 1) {
                    code2.requestFocus()
                    code2.setSelectAllOnFocus(true)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // For code2 through code5, any length other than one (for example cleared to empty)
            // sends focus to the previous field. This is what makes backspace walk left once a
            // digit is erased.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length == 1) {
                    code3.requestFocus()
                    code3.setSelectAllOnFocus(true)
                } else {
                    code1.requestFocus()
                    code1.setSelectAllOnFocus(true)
                }

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length == 1) {
                    code4.requestFocus()
                    code4.setSelectAllOnFocus(true)
                } else {
                    code2.requestFocus()
                    code2.setSelectAllOnFocus(true)
                }

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length == 1) {
                    code5.requestFocus()
                    code5.setSelectAllOnFocus(true)
                } else {
                    code3.requestFocus()
                    code3.setSelectAllOnFocus(true)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length == 1) {
                    code6.requestFocus()
                    code6.setSelectAllOnFocus(true)
                } else {
                    code4.requestFocus()
                    code4.setSelectAllOnFocus(true)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code6.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // code6 is the last field, so it never moves forward and only steps back when it no
            // longer holds exactly one character.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (charSequence.toString().length != 1) {
                    code5.requestFocus()
                    code5.setSelectAllOnFocus(true)
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        //Reset Code
        code1.setOnKeyListener(object : View.OnKeyListener {
            // Delete on an already-empty field produces no text change, so the TextWatcher cannot
            // react. This key listener covers that case. For code1 it just keeps focus on itself.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code1.text.toString().isEmpty()) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }

                }
                // Returning false lets the delete key continue to the field's normal handling, so
                // the character is still erased.
                return false
            }
        })

        //Reset Code
        code2.setOnKeyListener(object : View.OnKeyListener {
            // For code2 through code6, delete on an empty field moves focus one field to the left,
            // following the same pattern down to code6.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code2.text.toString().isEmpty()) {
                        code1.requestFocus()
                        code1.setSelectAllOnFocus(true)
                    }

                }
                return false
            }
        })

        //Reset Code
        code3.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code3.text.toString().isEmpty()) {
                        code2.requestFocus()
                        code2.setSelectAllOnFocus(true)
                    }

                }
                return false
            }
        })

        //Reset Code
        code4.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code4.text.toString().isEmpty()) {
                        code3.requestFocus()
                        code3.setSelectAllOnFocus(true)
                    }

                }
                return false
            }
        })

        //Reset Code
        code5.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code5.text.toString().isEmpty()) {
                        code4.requestFocus()
                        code4.setSelectAllOnFocus(true)
                    }

                }
                return false
            }
        })

        //Reset Code
        code6.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code6.text.toString().isEmpty()) {
                        code5.requestFocus()
                        code5.setSelectAllOnFocus(true)
                    }

                }
                return false
            }
        })
    }

    /**
     * Starts a fresh 30-second countdown that ticks once per second. distance is end minus start
     * of two Calendar readings taken one after the other, so it comes out at about 30000 ms.
     */
    private fun resendTimer() {
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis

        val newTime = Calendar.getInstance()
        newTime.add(Calendar.SECOND, 30)
        val endTime = newTime.timeInMillis

        val distance = endTime - currentTime

        // Cancelling first prevents two timers from updating the same label when resend is pressed
        // again.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(distance, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // Days, hours and minutes are broken out from the remaining milliseconds. For
                // 29500 ms: days 0, hours 0, minutes 0, seconds 29.
                val days = millisUntilFinished / (1000 * 60 * 60 * 24)
                val hours = millisUntilFinished / (1000 * 60 * 60) % 24
                val minutes = millisUntilFinished / (1000 * 60) % 60
                val seconds = millisUntilFinished / 1000 % 60

                val daysText = days.toString() + ""
                val hoursText = hours.toString() + ""
                val minutesText = minutes.toString() + ""
                val secondsText = seconds.toString() + ""

                var secondsString = secondsText
                var minuteString = minutesText
                var hourString = hoursText
                var dayString = daysText

                //For second, add 0 in front
                if (secondsString.length == 1) {
                    secondsString = "0$secondsText"
                }

                //For minute, add 0 in front
                if (minuteString.length == 1) {
                    minuteString = "0$minuteString"
                }

                //For hour, add 0 in front
                if (hourString.length == 1) {
                    hourString = "0$hourString"
                }

                //For day, add 0 in front
                if (dayString.length == 1) {
                    dayString = "0$dayString"
                }

                // Only minutes and seconds are shown, so 29500 ms appears as "00:29". The padded
                // hour and day strings are not part of the label.
                resendTime.text = getString(R.string.not_receive_code) + " " + minuteString + ":" + secondsString
            }

            // At zero the label is pinned to "00:00" and the resend button becomes visible and
            // active again.
            override fun onFinish() {
                resendTime.text = getString(R.string.not_receive_code) + " 00:00"
                resendButton.visibility = View.VISIBLE
                resendButton.isActivated = true
            }
        }.start()
    }

    /**
     * Confirms leaving verification. "Yes" closes the dialog and runs onBackPressed, which
     * finishes this screen with the fade transition. "No" only closes the dialog.
     */
    private fun alertSure(context: Context, activity: Activity) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.v2_alert_sure,
            activity.findViewById<ViewGroup>(R.id.custom)
        )
        //Semi-transparent dark background
        layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val yesButton = layout.findViewById<View>(R.id.yesButton) as Button
        val noButton = layout.findViewById<View>(R.id.noButton) as Button

        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val alertDialogForgot = builder.create()
        // The window's background is only adjusted after show(). The dialog's default background
        // is cast to InsetDrawable and made fully transparent, so only the inflated layout is
        // visible.
        alertDialogForgot.show()
        //Remove border
        (Objects.requireNonNull<Window>(alertDialogForgot.window).decorView.background as InsetDrawable).alpha = 0
        //Set at the middle
        alertDialogForgot.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener {
            alertDialogForgot.cancel()
            onBackPressed()
        }

        noButton.setOnClickListener {
            alertDialogForgot.cancel()
        }
    }

    /**
     * On transport success the body is parsed, and either success=true or status="success" counts
     * as accepted. An accepted "BindCarPlate" opens ParkingActivity with CLEAR_TOP. An accepted
     * "ReconnectPark" repeats the request named in `called`, and any other accepted tag does
     * nothing further. A body that is not accepted goes to onParkingErrorResponseAPI, and
     * unparseable JSON shows an error toast.
     */
    override fun onResponseAPI(response: retrofit2.Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val responseString = response?.body()!!.string()
            try {
                val mainJSON = JSONObject(responseString)
                if ((mainJSON.has("success") && mainJSON.getBoolean("success")) || (mainJSON.has("status") && mainJSON.getString("status") == "success")) {
                    if (api == "BindCarPlate") {
                        val intent = Intent(this@VerifyLicensePlateActivity, ParkingActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        return
                    } else if (api == "ReconnectPark") {
                        // If the last request was not "BindCarPlate", a new code is requested for
                        // phone_number instead.
                        if (called != null && called == "BindCarPlate") {
                            bindCarPlate()
                        } else {
                            RetrofitListAPI.otpAPI(this, this, true, phone_number)
                        }
                        return
                    }
                } else {
                    RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
                    return
                }
            } catch (e: JSONException) {
                showToastMessage(getString(R.string.error_jsonexception))
            }
        } else {
            if (response?.errorBody() != null) {
                // An error body that is not valid JSON becomes an empty object, so the code and
                // message checks below are skipped and only the shared error handler runs.
                val errorMessageJSONObject = try { JSONObject(response.errorBody()!!.string()) } catch (e: JSONException) { JSONObject() }
                if (api == "BindCarPlate") {

                    // Error code KP_605 opens the full-slots dialog and returns, so the shared
                    // error handler is skipped in that case only.
                    if (errorMessageJSONObject.has("code") && errorMessageJSONObject.getString("code") == "KP_605") {
                        showMaxLimitAlert(this, this)
                        return
                    } else if (errorMessageJSONObject.has("message")) {
                        val message = errorMessageJSONObject.getString("message")
                        // Here the server's message is shown as a toast, and execution still
                        // continues to onParkingErrorResponseAPI below.
                        BaseMarketplace.showToastMessage(this, message)
                    }
                }

            }
            RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Shows a one-button notice that no slots are available. The cancel button is hidden, so
     * confirming is the only button action, and it goes to ParkingActivity with CLEAR_TOP before
     * closing the dialog.
     */
    private fun showMaxLimitAlert(context: Context, activity: Activity) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val layout = inflater.inflate(R.layout.v2_alert_confirm_dialog,
            activity.findViewById<ViewGroup>(R.id.custom)
        )
        //Semi-transparent dark background
        layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
        //Set font
        Calligrapher(context).setFont(layout)
        val yesButton = layout.findViewById<View>(R.id.confirm_btn) as Button
        val noButton = layout.findViewById<View>(R.id.cancel_btn) as Button
        val title = layout.findViewById<View>(R.id.title_alert) as TextView
        val desc = layout.findViewById<View>(R.id.desc_alert) as TextView

        // This reuses the generic confirm layout, so its button and title texts are replaced here
        // for this message.
        yesButton.text = context.getString(R.string.ok_got_it)
        noButton.visibility = View.GONE

        title.text = context.getString(R.string.slots_full)
        desc.text = context.getString(R.string.slots_full_text)

        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val alertDialogForgot = builder.create()
        alertDialogForgot.show()
        //Remove border
        (Objects.requireNonNull<Window>(alertDialogForgot.window).decorView.background as InsetDrawable).alpha = 0
        //Set at the middle
        alertDialogForgot.window!!.setGravity(Gravity.CENTER)

        yesButton.setOnClickListener {
            val intent = Intent(this@VerifyLicensePlateActivity, ParkingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            alertDialogForgot.cancel()
        }
    }
}
