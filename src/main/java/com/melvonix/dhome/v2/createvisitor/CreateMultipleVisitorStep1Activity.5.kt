package com.melvonix.dhome.v2.createvisitor

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import org.json.JSONArray

class CreateMultipleVisitorStep1Activity: DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * Each flag records whether its weekday button is chosen. refreshRepeat may clear a flag when
     * that day is not allowed.
     */
    private var sundayBoolean = false
    private var mondayBoolean = false
    private var tuesdayBoolean = false
    private var wednesdayBoolean = false
    private var thursdayBoolean = false
    private var fridayBoolean = false
    private var saturdayBoolean = false

    private var onetimeBoolean = false
    private var repeatBoolean = false
    private var list_allow_days: String? = null
    /**
     * When null or false, every weekday may be chosen and none are blocked. The allow list is
     * consulted only when this is true.
     */
    private var is_allow_days: Boolean? = null
    /**
     * After a refresh, this holds "ONE_TIME" or a comma-separated list of uppercase day names such
     * as "MONDAY,FRIDAY". It may be empty when repeat is chosen with no allowed day selected.
     */
    private var selecetedRepeatType: String? = null

    /**
     * Set only inside refreshRepeat. Reading it before the first refresh throws
     * UninitializedPropertyAccessException. It holds day indexes with 0 meaning Sunday and 6
     * meaning Saturday.
     */
    private lateinit var calendarBlockDayArray: JSONArray

    /**
     * Redraws the one-time/repeat toggles and the weekday buttons from the boolean flags. It also
     * rebuilds calendarBlockDayArray and sets selecetedRepeatType. Views are first reset to white
     * with black text, then disallowed days are greyed out, then allowed chosen days are
     * highlighted. Each later step overrides the earlier ones, so the order matters.
     */
    private fun refreshRepeat() {
        refreshSelectedTime()

        findViewById<TextView>(R.id.dayLabel).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<FrameLayout>(R.id.onetimeSelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.onetimeTextView).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<FrameLayout>(R.id.repeatSelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.repeatTextView).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.sundaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.mondaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.tuesdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.wednesdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.thursdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.fridaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.blackColor))
        findViewById<TextView>(R.id.saturdaySelect).setBackgroundColor(resources.getColor(R.color.whiteColor))
        findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.blackColor))

        // Rebuilt on every refresh, so days blocked by an earlier call do not pile up in the
        // calendar list.
        this.calendarBlockDayArray = JSONArray()
        // This local shadows the field of the same name, so the day names below build up here and
        // reach the field only at the final assignment. The one-time branch writes the field
        // directly instead.
        var selecetedRepeatType = "ONE_TIME"

        // Grey out weekdays that are not allowed and block them in the calendar (0 = Sunday)
        if (is_allow_days != null) {
            if (is_allow_days as Boolean) {
                if (list_allow_days != null) {
                    // A null or empty list_allow_days means every day is allowed, so nothing is
                    // greyed out or blocked.
                    if (list_allow_days!!.length > 0) {
                        // The match is a case-sensitive substring test on the raw string, so
                        // lowercase day names are expected anywhere in it.
                        if (!list_allow_days!!.contains("sunday")) {
                            findViewById<TextView>(R.id.sundaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(0)
                        }
                        if (!list_allow_days!!.contains("monday")) {
                            findViewById<TextView>(R.id.mondaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(1)
                        }
                        if (!list_allow_days!!.contains("tuesday")) {
                            findViewById<TextView>(R.id.tuesdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(2)
                        }
                        if (!list_allow_days!!.contains("wednesday")) {
                            findViewById<TextView>(R.id.wednesdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(3)
                        }
                        if (!list_allow_days!!.contains("thursday")) {
                            findViewById<TextView>(R.id.thursdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(4)
                        }
                        if (!list_allow_days!!.contains("friday")) {
                            findViewById<TextView>(R.id.fridaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(5)
                        }
                        if (!list_allow_days!!.contains("saturday")) {
                            findViewById<TextView>(R.id.saturdaySelect).setBackgroundColor(resources.getColor(R.color.greyColor2))
                            findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                            calendarBlockDayArray.put(6)
                        }
                    }
                }
            }
        }


        // One-time takes precedence. When it is set, the day flags are ignored and the day row is
        // hidden, whatever repeatBoolean holds.
        if (onetimeBoolean) {
            findViewById<FrameLayout>(R.id.onetimeSelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
            findViewById<TextView>(R.id.onetimeTextView).setTextColor(resources.getColor(R.color.whiteColor))
            findViewById<RelativeLayout>(R.id.selectDayRelativeLayout).visibility = View.GONE
            this.selecetedRepeatType = "ONE_TIME"
        }
        else {
            if (repeatBoolean) {
                findViewById<FrameLayout>(R.id.repeatSelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                findViewById<TextView>(R.id.repeatTextView).setTextColor(resources.getColor(R.color.whiteColor))
                findViewById<RelativeLayout>(R.id.selectDayRelativeLayout).visibility = View.VISIBLE
                // Starts empty, so in repeat mode the result is only the chosen allowed days.
                selecetedRepeatType = ""
            }
            if (sundayBoolean) {
                var show = true
                // This uses the same allow rule as the grey-out block above. The two must agree,
                // or a day could be both greyed out and highlighted.
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("sunday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.sundaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.sundaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "SUNDAY,"
                }
                else {
                    // A chosen day that is not allowed has its flag cleared, not just left
                    // unhighlighted. A later refresh therefore will not bring it back.
                    sundayBoolean = false
                }
            }
            if (mondayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("monday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.mondaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.mondaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "MONDAY,"
                }
                else {
                    mondayBoolean = false
                }
            }
            if (tuesdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("tuesday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.tuesdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.tuesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "TUESDAY,"
                }
                else {
                    tuesdayBoolean = false
                }
            }
            if (wednesdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("wednesday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.wednesdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.wednesdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "WEDNESDAY,"
                }
                else {
                    wednesdayBoolean = false
                }
            }
            if (thursdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("thursday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.thursdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.thursdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "THURSDAY,"
                }
                else {
                    thursdayBoolean = false
                }
            }
            if (fridayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("friday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.fridaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.fridaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "FRIDAY,"
                }
                else {
                    fridayBoolean = false
                }
            }
            if (saturdayBoolean) {
                var show = true
                if (is_allow_days != null && is_allow_days as Boolean) {
                    if (list_allow_days != null && list_allow_days!!.length != 0 && !list_allow_days!!.contains("saturday")) {
                        show = false
                    }
                }
                if (show) {
                    findViewById<TextView>(R.id.saturdaySelect).setBackgroundResource(R.drawable.v2_button_background_norounded)
                    findViewById<TextView>(R.id.saturdaySelect).setTextColor(resources.getColor(R.color.whiteColor))
                    selecetedRepeatType += "SATURDAY,"
                }
                else {
                    saturdayBoolean = false
                }
            }
            // Drop the trailing comma
            if (selecetedRepeatType.length > 0 && selecetedRepeatType.contains(",")) {
                // Cuts only the last character. Example: "SUNDAY,FRIDAY," becomes "SUNDAY,FRIDAY".
                // The contains check means nothing is cut when no day was appended.
                selecetedRepeatType = selecetedRepeatType.substring(0, selecetedRepeatType.length - 1)
            }

            // Publishes the result built in the local to the field.
            this.selecetedRepeatType = selecetedRepeatType
        }
    }
}
