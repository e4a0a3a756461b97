/*
 * Lets the user edit one stored vehicle plate: its validity period and its auto-lock switch. It
 * can also remove the plate. The record comes from the static editResource, which the launching
 * screen must fill before this activity starts. Changes are kept in getStartValid, getEndValid and
 * getLock, and the save button is enabled only while they differ from the record. Saving runs in a
 * fixed order: tapping save opens EditUserProfileVerifyActivity, and onResume sends the edit
 * request only after that screen sets verify_success. API results come back through onResponseAPI,
 * and date picks come back through onResult.
 */
package com.melvonix.dhome.v2.parking.klive

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.edit.EditUserProfileVerifyActivity
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.Response

class EditCarplateActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * Validity bounds as UTC strings in the form yyyy-MM-dd HH:mm:ss, the same form they have in
     * the record. An empty string means no bound was set or picked.
     */
    private var getStartValid: String = ""
    private var getEndValid: String = ""
    /**
     * Lock value to send. The switch is copied into it when save is tapped, and onResume sends it
     * after verification.
     */
    private var getLock: Boolean? = false
    /**
     * Sent to the calendar dialog and checked in onResult to decide whether an end time is used.
     * Nothing in this class reassigns it.
     */
    private var canChange: Boolean = true

    companion object {
        /**
         * Record being edited, shared statically with the launching screen. After the null check
         * in onCreate, the code reads it with !!.
         */
        var editResource: Resource? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_editcarplate)

        //Make Status Bar Color Transparent
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        //Set Font Calligraphy
        Calligrapher(this).setFont(this)

        //Change Back Icon Color
        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(
            this,
            leftIcon,
            R.color.blackColor
        )

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        //Change Activity Title
        val title = findViewById<TextView>(R.id.titleTextView)
        title.text = getString(R.string.edit_vehicle)

        // With no record there is nothing to edit, so the activity shows the expiry message,
        // closes and skips the rest of setup.
        if(editResource == null) {
            showToastMessage("The validity for this vehicle has expired. To enable, please create a new entry")
            onBackPressed()
            return
        }

        if(editResource!!.valid_from != null) {
            getStartValid = editResource!!.valid_from!!
        }
        if(editResource!!.valid_until != null) {
            getEndValid = editResource!!.valid_until!!
        }



        // A missing lock flag is treated as unlocked for the switch. The comparisons below still
        // see the original null.
        getLock = editResource!!.lpr_auto_lock
        if(getLock == null) {
            getLock = false
        }

        findViewById<Switch>(R.id.lockSwitch).isChecked = getLock!!

        // isActivated serves as the "has changes" flag. The click handler does nothing while it is
        // false.
        findViewById<AppCompatButton>(R.id.addButton).isActivated = false


        // The period is shown only when both bounds exist. changeTime turns each stored UTC string
        // into device-local 12-hour text.
        if (getStartValid != "" && getEndValid != "") {
            findViewById<TextView>(R.id.startValue).text =
                changeTime(getStartValid, "dd MMM yyyy, hh:mm aa") + " - " + changeTime(
                    getEndValid,
                    "dd MMM yyyy, hh:mm aa"
                )
        } else {
            findViewById<TextView>(R.id.startValue).text = ""
        }


        findViewById<FrameLayout>(R.id.startFrameLayout).setOnClickListener {
            // Today's local midnight is passed to the dialog as both of its time-in-millis
            // arguments.
            val now = Calendar.getInstance()
            now[Calendar.HOUR_OF_DAY] = 0
            now[Calendar.MINUTE] = 0
            now[Calendar.SECOND] = 0

            // Resets this shared static flag before the dialog opens.
            CreateMultipleVisitorStep1Activity.editEndTimeOnly = false

            // The chosen range comes back through onResult, because this activity is passed as the
            // ResultInterface.
            CalendarDialog.openCalendar(this, this, this, CalendarDialog.NORMAL,
                canChange, JSONArray(), JSONArray(), now.timeInMillis, 0, now.timeInMillis, 0
            )
        }

        findViewById<TextView>(R.id.removeTextView).setOnClickListener {
            alertSure(
                this,
                this,
                editResource!!.uuid!!,
                editResource!!.lpr_inserted_id!!,
                editResource!!.car_plate_no!!
            )
        }

        findViewById<Switch>(R.id.lockSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            val getChanged: Boolean = editResource!!.valid_from != null && editResource!!.valid_until != null && (editResource!!.valid_from!! != getStartValid || editResource!!.valid_until!! != getEndValid)

            // The button stays inactive only while neither the lock nor the validity period differs from the saved values
            if (editResource!!.lpr_auto_lock == null || editResource!!.lpr_auto_lock == isChecked) {
                if (!getChanged) {
                    findViewById<AppCompatButton>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    findViewById<AppCompatButton>(R.id.addButton).isActivated = false
                    return@setOnCheckedChangeListener
                }
            }
            findViewById<AppCompatButton>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background)
            findViewById<AppCompatButton>(R.id.addButton).isActivated = true
        }

        findViewById<AppCompatButton>(R.id.addButton).setOnClickListener {
            if(findViewById<AppCompatButton>(R.id.addButton).isActivated) {

                var getTimeSet: Boolean = true
                // Only records with valid_type 1 must have both bounds set before saving. Every
                // other type passes this check.
                if (editResource!!.valid_type != null && editResource!!.valid_type == 1) {
                    getTimeSet = getStartValid.isNotEmpty()
                    if(getEndValid.isEmpty()) {
                        getTimeSet = false
                    }
                }


                getLock = findViewById<Switch>(R.id.lockSwitch).isChecked

                if (getTimeSet) {
                    // Phone verification comes before the edit request. verify_success is cleared
                    // so that only a fresh success from that screen lets onResume send the edit.
                    val verifyPhone = DHomeAccountController.profile.phone
                    EditUserProfileVerifyActivity.verify_success = false
                    EditUserProfileVerifyActivity.verify_phone = verifyPhone
                    val retrieveIntent = Intent(this, EditUserProfileVerifyActivity::class.java)
                    retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(retrieveIntent)
                    overridePendingTransition(
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                } else {
                    showToastMessage(getString(R.string.error_blank))
                }


            }
        }


        // The time section is hidden only when valid_type is exactly 0. It stays visible when the
        // type is null or any other value.
        if(editResource!!.valid_type == null || editResource!!.valid_type != 0) {
            findViewById<LinearLayout>(R.id.timeView).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.timeView).visibility = View.GONE
        }

    }

    override fun onResume() {
        super.onResume()

        // verify_success is reset before the call, so a later onResume, for example after rotation
        // or returning from another screen, does not send the same edit again.
        if(EditUserProfileVerifyActivity.verify_success != null && EditUserProfileVerifyActivity.verify_success!!) {
            EditUserProfileVerifyActivity.verify_success = false

            RetrofitListAPI.showErrorMessage = true

            // Sends the edited bounds and lock. The uuid, plate, inserted id, active flag and
            // valid type are passed through unchanged from the record.
            RetrofitListAPI.editLicensePlateAPI(
                this,
                this,
                editResource!!.uuid!!,
                editResource!!.car_plate_no!!,
                getStartValid,
                getEndValid,
                editResource!!.lpr_inserted_id!!,
                editResource!!.active_flag!!,
                editResource!!.valid_type!!,
                getLock!!,
                true
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            R.anim.fade_in,
            R.anim.fade_out
        )
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()

            // The body is read into a string once, since an OkHttp ResponseBody can be consumed
            // only a single time.
            val responseBody: ResponseBody = response!!.body()!!
            val jsonData: String = responseBody.string()

            // The api tag tells apart the two requests this screen makes: saving an edit and
            // removing the plate.
            if(api == "EditLicensePlate") {
                // The toast follows the same valid_type rule as the time section. Type 0 gets the
                // residence message, and every other type gets the temporary one.
                if(editResource!!.valid_type == null || editResource!!.valid_type != 0) {
                    showToastMessage(getString(R.string.temp_license_updated))
                } else {
                    showToastMessage(getString(R.string.residence_license_updated))
                }
                onBackPressed()
            }

            if(api == "ParkingRemove") {
                val getData = gson.fromJson(jsonData, RetrofitPOJO::class.java)
                if(getData != null) {
                    if(editResource!!.valid_type == null || editResource!!.valid_type != 0) {
                        showToastMessage(getString(R.string.temp_license_updated))
                    } else {
                        showToastMessage(getString(R.string.residence_license_updated))
                    }

                    // Sets the list screen's static refresh flag before closing, so it can reload
                    // after the removal.
                    ListCarplateActivity.refreshList = true
                    onBackPressed()
                }
            }

        } else {
            // Any failed call is passed to the shared error handler, including failures of both
            // requests above.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }


    override fun onResult(startCalendar: Calendar?, endCalendar: Calendar?) {
        // This formatter uses the device time zone and is for display only. The values that get
        // sent are made in UTC below.
        val date_format_option =
            SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)

        val getStart: String = date_format_option.format(startCalendar!!.time)
        // The end is used only when canChange is set and the dialog returned one. Otherwise only
        // the start is shown, and getEndValid keeps its previous value.
        if(canChange && endCalendar != null) {
            val getEnd: String = date_format_option.format(endCalendar.time)
            findViewById<TextView>(R.id.startValue).text =
                "$getStart - $getEnd"
        } else {
            findViewById<TextView>(R.id.startValue).text =
                getStart
        }


        val dateFormatters = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateFormatters.timeZone = TimeZone.getTimeZone("UTC")

        // Converts the picked local time to UTC. For example, on a device at UTC+8, a pick of
        // 09:00 local is stored with hour 01.
        getStartValid = dateFormatters.format(startCalendar.time)
        if(canChange && endCalendar != null) {
            getEndValid = dateFormatters.format(endCalendar.time)

            // An end at or before the start clears both bounds and the text. It returns before the
            // change check, so the button keeps its previous state.
            if (endCalendar.timeInMillis <= startCalendar.timeInMillis) {
                getStartValid = ""
                getEndValid = ""
                findViewById<TextView>(R.id.startValue).text = ""
                showToastMessage(getString(R.string.error_type_time))
                return
            }
        }

        val getChanged: Boolean = editResource!!.valid_from != null && editResource!!.valid_until != null && (editResource!!.valid_from!! != getStartValid || editResource!!.valid_until!! != getEndValid)
        // A lock change counts only when the record has a lock value. A null record value never
        // enables saving by itself.
        val lockChanged: Boolean = editResource!!.lpr_auto_lock != null && editResource!!.lpr_auto_lock != findViewById<Switch>(R.id.lockSwitch).isChecked
        if (lockChanged || getChanged) {
            findViewById<AppCompatButton>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background)
            findViewById<AppCompatButton>(R.id.addButton).isActivated = true

        } else {
            findViewById<AppCompatButton>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background_skip)
            findViewById<AppCompatButton>(R.id.addButton).isActivated = false
        }
    }


    /**
     * Parses a stored UTC timestamp and formats it in the device time zone with the given pattern.
     * For example, a value at 14:30:00 UTC shows as 02:30 PM on a device set to UTC.
     */
    private fun changeTime(getTime: String, type: String): String {
        //get time data
        val startDate: String = getTime
        //change date format

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")

        var getResult: Date? = null
        try {
            getResult = dateFormatter.parse(startDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val date_format_option = SimpleDateFormat(type, Locale.US)

        return date_format_option.format(getResult!!)

    }


    /**
     * The caller passes the record's uuid. It becomes the first id of the remove
     * request.
     */
    private fun alertSure(context: Context, thisActivity: Activity, uuid: String, lprInsertedId: Long, getPlate: String) {
        //Show Dialog
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(
            R.layout.v2_alert_remove_parking,
            thisActivity.findViewById(R.id.custom)
        )
        layout.setBackgroundColor(
            context.resources.getColor(
                R.color.transparentBlackColor
            )
        )
        Calligrapher(context).setViewFont(layout)
        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)
        val cancelButton: AppCompatButton = layout.findViewById(io.dhome.android.R.id.cancelButton)
        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val dialog: AlertDialog = builder.create()
        // Once shown, the dialog window's default inset background is made fully transparent, so
        // only the layout's translucent black backdrop is visible.
        dialog.show()
        (Objects.requireNonNull(dialog.window)!!.decorView
            .background as InsetDrawable).alpha = 0
        dialog.window!!.setGravity(Gravity.CENTER)

        // Confirming closes the dialog first and then sends the remove request. Its result arrives
        // in onResponseAPI, because this activity is the callback.
        alertButton.setOnClickListener {
            dialog.cancel()

            RetrofitListAPI.licensePlateRemoveAPI(
                context,
                this,
                uuid,
                getPlate,
                lprInsertedId
            )
        }

        cancelButton.setOnClickListener { dialog.cancel() }
    }


}
