package com.melvonix.dhome.v2.createvisitor

import android.view.View
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import org.json.JSONArray

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener,
    RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * Companion fields are shared by every instance of this activity and outlive activity
     * recreation. They keep their last values for the life of the process until reset.
     */
    companion object {
        private var editVisitPass = false
        private var editEndTimeOnly = false
        private var editUUID: String? =null
        private var recentUUID: String = ""
        private var marketplaceVisitor: Boolean = false
        private var marketplaceVisitPass: Boolean = false
    }

    /**
     * Permission results carrying this request code belong to requests made from this screen.
     */
    private val MY_PERMISSIONS_REQUEST = 40
    private var access_group_id: Long? = null
    private var leaveIn: Int? = null
    private var leaveBefore: String? = null
    private var must_leave_in_min: Int? = null
    private var must_leave_before_day: Int? = null
    private var listRecentArray: ArrayList<String> = arrayListOf()
    private var description: String? = null
    private var attachmentUUID: ArrayList<String> = arrayListOf()
    private var attachmentURL: ArrayList<String> = arrayListOf()
    private var checked_in_visitor: Boolean = false
    /**
     * A new screen starts with one-time on and repeat off.
     */
    private var onetimeBoolean: Boolean = true
    private var repeatBoolean: Boolean = false
    private var mondayBoolean: Boolean = false
    private var tuesdayBoolean: Boolean = false
    private var wednesdayBoolean: Boolean = false
    private var thursdayBoolean: Boolean = false
    private var fridayBoolean: Boolean = false
    private var saturdayBoolean: Boolean = false
    private var sundayBoolean: Boolean = false
    private var selecetedRepeatType: String = ""
    /**
     * These flags are nullable, so a plain if won't compile; checks need a form such as == true.
     */
    private var is_allow_days: Boolean? = false
    private var list_allow_days: String? = null
    /**
     * Empty arrays rather than null, so reads before they are filled see length zero.
     */
    private var calendarBlockDayArray: JSONArray = JSONArray()
    private var calendarOffDayArray: JSONArray = JSONArray()
    private var editSelectedType: String? = null
    private var attach_image_enabled: Boolean? = false
    private var add_visitor_allowed: Boolean? = false
    private var repeat_visit_enabled: Boolean? = false
    private var description_enabled: Boolean? = false
    private var canChange: Boolean = true
    private var repeatCalendar:Boolean = false

    private var selectedRepeatDate: String? = null
    private var selectedStartTime: String? = null
    private var selectedEndTime: String? = null
    private var selectedTime: Long? = null

    private var startVisitDate: String?=null
    private var endVisitDate: String?=null
    private var nowDate: String? = null

    private var selectedPosition: Int = 0
    private var typeListString: String? = null
}
