package com.melvonix.dhome.v2.createvisitor

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    private var typeListString: String? = null
    private var selectedTime: Long? = null
    private var leaveBefore: String? = null
    private var must_leave_before_day: Int? = null
    private var leaveIn: Int? = null
    private var must_leave_in_min: Int? = null
    private var access_group_id: Long? = null

    private fun refreshRecent() {
        val gson = GsonBuilder().create()
        // typeListString must hold JSON with a non-null data list, or the !! below throws.
        val retrofitDataVisitor: RetrofitDataVisitor? = gson.fromJson(typeListString, RetrofitDataVisitor::class.java)
        // The loop never breaks, so if several entries share the uuid, the last one's values are
        // the ones kept.
        for (i in 0 until retrofitDataVisitor?.data!!.size) {
            val uuid = retrofitDataVisitor?.data!![i].uuid
            val name = retrofitDataVisitor?.data!![i].name
            // The matched entry's leave limits are kept for typeSelected, and its uuid and name
            // are written back to the shared CreateVisitorDetailsActivity fields.
            if (uuid == CreateVisitorDetailsActivity.typeUuid) {
                leaveBefore = retrofitDataVisitor?.data!![i].must_leave_before
                leaveIn = retrofitDataVisitor?.data!![i].must_leave_in
                must_leave_in_min = retrofitDataVisitor?.data!![i].must_leave_in_min
                must_leave_before_day = retrofitDataVisitor?.data!![i].must_leave_before_day
                access_group_id = retrofitDataVisitor?.data!![i].access_group_id
                findViewById<TextView>(R.id.categoryValue).text = name!!
                CreateVisitorDetailsActivity.typeUuid = uuid
                CreateVisitorDetailsActivity.category = name
                // Leave times are recomputed only after a positive time has been picked.
                if (selectedTime != null)
                    if (selectedTime!! > 0L)
                        typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
                findViewById<TextView>(R.id.categoryLabel).setTextColor(resources.getColor(R.color.blackColor))
            }
        }

        // Restore the repeat selection: one-time, or repeating on the days named in the repeat type
        if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("one") || CreateVisitorDetailsActivity.repeatType!!.isEmpty()) {
            findViewById<FrameLayout>(R.id.onetimeSelect).performClick()
        } else {
            // Repeat mode is clicked before any day, so day clicks always come after the mode
            // switch.
            findViewById<FrameLayout>(R.id.repeatSelect).performClick()
            // Day checks are substring matches and are independent, so "Mon,Wed" selects both
            // Monday and Wednesday, and a string naming no day selects none.
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("sun")) {
                findViewById<TextView>(R.id.sundaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("mon")) {
                findViewById<TextView>(R.id.mondaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("tue")) {
                findViewById<TextView>(R.id.tuesdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("wed")) {
                findViewById<TextView>(R.id.wednesdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("thu")) {
                findViewById<TextView>(R.id.thursdaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("fri")) {
                findViewById<TextView>(R.id.fridaySelect).performClick()
            }
            if (CreateVisitorDetailsActivity.repeatType!!.toLowerCase().contains("sat")) {
                findViewById<TextView>(R.id.saturdaySelect).performClick()
            }
        }

    }

}
