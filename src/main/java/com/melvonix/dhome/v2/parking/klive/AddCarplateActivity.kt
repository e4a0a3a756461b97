/*
 * Collects a licence plate, a vehicle type and, for temporary vehicles, a validity period, then
 * sends the user through phone verification before the plate is submitted. The type dialog sets
 * getTypeVehicle, and CalendarDialog calls back into onResult, which fills the UTC validity
 * strings. The add button checks the inputs, resets the static verify_success flag and opens
 * EditUserProfileVerifyActivity. When this screen resumes with that flag true, onResume calls
 * addLicensePlateAPI, and the result comes back through onResponseAPI. Static fields on other
 * classes carry state between these steps, so the reset-then-check order matters.
 */
package com.melvonix.dhome.v2.parking.klive

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.edit.EditUserProfileVerifyActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJOPark
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.Response

class AddCarplateActivity : DHomeBaseActivity(), CalendarDialog.ResultInterface,
    RetrofitCallAPI.CallBack {

    /**
     * Set on each add click with every space removed, for example "AB 123 C" becomes "AB123C", and
     * read again in onResume when submitting.
     */
    private var getCarplate = ""
    /**
     * Both validity strings use the UTC form "yyyy-MM-dd HH:mm:ss"; an empty string means no
     * period has been picked, and the add button then rejects a temporary vehicle.
     */
    private var getStartValid = ""
    private var getEndValid = ""
    /**
     * 0 means resident and 1 means temporary; it starts at 1, so the validity checks apply unless
     * the resident option is picked.
     */
    var getTypeVehicle = 1
    /**
     * Passed to CalendarDialog and checked in onResult; when it is false, only the start time is
     * shown and stored.
     */
    private var canChange : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_addcarplate)

        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = window
            val view: View? = window.decorView
            view!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.add_license_plate)

        findViewById<FrameLayout>(R.id.typeFrameLayout).setOnClickListener {

            val view = LayoutInflater.from(this).inflate(R.layout.v2_dialog_vehicle, null)
            val mBuilder = Dialog(this, R.style.DialogTheme2)
            mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mBuilder.setContentView(view)
            mBuilder.window?.setGravity(Gravity.BOTTOM)
            mBuilder.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            mBuilder.show()

            Calligrapher(this).setViewFont(view)

            // The resident and cancel ids come from io.dhome.android.R, while the temp id comes
            // from the app's own R.
            val resident = mBuilder.findViewById<View>(io.dhome.android.R.id.residenceTextView) as TextView
            val temp = mBuilder.findViewById<View>(R.id.tempTextView) as TextView
            val cancel = mBuilder.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

            cancel.setOnClickListener {
                mBuilder.cancel()
            }

            resident.setOnClickListener {
                mBuilder.cancel()
                // Type 0 hides selectedView, and the add button then skips the start and end
                // checks.
                getTypeVehicle = 0
                findViewById<LinearLayout>(R.id.selectedView).visibility = View.GONE
                findViewById<TextView>(R.id.typeValue).text = getString(R.string.resident_vehicle)
            }
            temp.setOnClickListener {
                mBuilder.cancel()
                getTypeVehicle = 1
                findViewById<LinearLayout>(R.id.selectedView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.typeValue).text = getString(R.string.temporary_vehicle)
            }
        }

        findViewById<FrameLayout>(R.id.startFrameLayout).setOnClickListener {
            // Today's local midnight is passed both as the earliest selectable time and as the
            // initial start.
            val c = Calendar.getInstance()
            // Calendar.HOUR_OF_DAY is the 24-hour field, so the time starts at midnight.
            c[Calendar.HOUR_OF_DAY] = 0
            c[Calendar.MINUTE] = 0
            c[Calendar.SECOND] = 0
            // This static flag is shared with the visitor flow and outlives that screen, so it is
            // cleared before the dialog opens.
            CreateMultipleVisitorStep1Activity.editEndTimeOnly = false
            CalendarDialog.openCalendar(this, this, this,
                CalendarDialog.NORMAL, canChange, JSONArray(), JSONArray(), c.timeInMillis, 0L, c.timeInMillis, 0L)
        }

        findViewById<Button>(R.id.addButton).setOnClickListener {
            getCarplate = findViewById<EditText>(R.id.carplateValue).text.toString()
            getCarplate = getCarplate.replace(" ", "")
            // The input is valid only with a non-empty plate, a non-empty type label and, for type
            // 1, both dates set; for example, type 1 with a start but no end shows error_blank.
            var valid = getCarplate.isNotEmpty()
            if (findViewById<TextView>(R.id.typeValue).text.toString().isNotEmpty()) {
                // Temporary vehicles also need a validity period
                if (getTypeVehicle == 1) {
                    if (getStartValid.isEmpty()) {
                        valid = false
                    }
                    if (getEndValid.isEmpty()) {
                        valid = false
                    }
                }
            } else {
                valid = false
            }

            if (valid) {
                val getPhone = DHomeAccountController.profile.phone
                // Reset to false before launching, so a true left from an earlier verification
                // cannot trigger a submit in onResume.
                EditUserProfileVerifyActivity.verify_success = false
                EditUserProfileVerifyActivity.verify_phone = getPhone
                startActivity(Intent(this, EditUserProfileVerifyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                showToastMessage(getString(R.string.error_blank))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Submit the plate once the phone verification has succeeded
        if (EditUserProfileVerifyActivity.verify_success != null) {
            // verify_success is a nullable static Boolean, and both null and false skip the
            // submit. It is cleared before the call, so a later resume does not send the plate
            // twice.
            if (EditUserProfileVerifyActivity.verify_success!!) {
                EditUserProfileVerifyActivity.verify_success = false
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.addLicensePlateAPI(this, this,
                    getCarplate, getStartValid, getEndValid, getTypeVehicle, true)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResult(startCalendar: Calendar?, endCalendar: Calendar?) {

        val SDF = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
        // startCalendar must not be null, because the !! throws otherwise; the display uses the
        // device time zone in 12-hour form with AM/PM.
        val getDateString = SDF.format(startCalendar!!.time)
        if (canChange) {
            if (endCalendar != null) {
                val getEndDateString = SDF.format(endCalendar.time)
                findViewById<TextView>(R.id.startValue).text = "$getDateString - $getEndDateString"
            } else {
                findViewById<TextView>(R.id.startValue).text = getDateString
            }
        } else {
            findViewById<TextView>(R.id.startValue).text = getDateString
        }

        // The stored values use the 24-hour clock in UTC; for example, local midnight at UTC+8 is
        // stored as 16:00:00 on the previous day.
        val SDF2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        SDF2.timeZone = TimeZone.getTimeZone("UTC")

        getStartValid = SDF2.format(startCalendar.time)
        if (canChange) {
            if (endCalendar != null) {
                // If canChange is true but no end is returned, getEndValid keeps its previous
                // value.
                getEndValid = SDF2.format(endCalendar.time)

                // An end equal to the start is rejected too. Clearing both strings and the label
                // makes the next add click fail validation.
                if (endCalendar.timeInMillis <= startCalendar.timeInMillis) {
                    getStartValid = ""
                    getEndValid = ""
                    findViewById<TextView>(R.id.startValue).text = ""
                    showToastMessage("End time cannot be less than start time")
                }

            }
        }
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string, and !! throws if the response or its body is
            // null.
            val jsonObject = response!!.body()!!.string()
            if (api == "AddLicensePlate"){
                val data  = gson.fromJson(jsonObject, RetrofitPOJOPark::class.java)
                // A null parse result, as from an empty body, falls through silently.
                if (data != null) {
                    // The generic otp_failed text is replaced by the server message only if that
                    // message contains both "invalid" and "otp", ignoring case; for example,
                    // "Invalid OTP code" is shown as is.
                    if (data.success == "fail") {
                        var error = getString(R.string.otp_failed)
                        if (data.message != null) {
                            if (data.message.toLowerCase().contains("invalid")) {
                                if (data.message.toLowerCase().contains("otp")) {
                                    error = data.message
                                }
                            }
                        }
                        showToastMessage(error)
                    } else {
                        // A non-fail reply with code 400 shows the server message, or a fallback
                        // if there is none, and closes the screen. Any other code counts as
                        // success, with the message chosen by the vehicle type.
                        if (data.code != null && data.code == 400) {
                            val getMessage = if (data.message != null) {
                                data.message
                            } else {
                                getString(R.string.failed_add_license)
                            }
                            showToastMessage(getMessage)
                            onBackPressed()
                        } else {
                            var getString = getString(R.string.temp_license_updated)
                            if (getTypeVehicle == 0) {
                                getString = getString(R.string.residence_license_updated)
                            }
                            showToastMessage(getString)
                            onBackPressed()
                        }
                    }
                }

            }
        } else {
            // Failed calls are handed to the shared error handler together with the raw response.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
}
