package com.melvonix.dhome.v2.createvisitor

import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.retrofitv2.DataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * First step of creating or editing a visit. It handles the visitor type list, the details of an
 * existing visit, the update result and attachment uploads through one callback, branching on the
 * API name.
 */
class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener,
    RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    private var startVisitDate: String? = null
    private var endVisitDate: String? = null
    private var selectedStartTime: String? = null
    private var selectedEndTime: String? = null
    private var selectedRepeatDate: String? = null
    private var selectedTime: Long? = null
    private var checked_in_visitor: Boolean = false

    private var repeatBoolean: Boolean = false
    private var sundayBoolean: Boolean = false
    private var mondayBoolean: Boolean = false
    private var tuesdayBoolean: Boolean = false
    private var wednesdayBoolean: Boolean = false
    private var thursdayBoolean: Boolean = false
    private var fridayBoolean: Boolean = false
    private var saturdayBoolean: Boolean = false
    private var onetimeBoolean: Boolean = false

    /** Raw JSON of the visitor type list */
    private var typeListString: String? = null
    /**
     * These fields live on the class rather than the instance, so a value set for one visit stays
     * until it is set again.
     */
    companion object {

        /**
         * The edit visitor status
         */
        private var editVisitPass = false

        /**
         * Set the edit visitor status
         *
         * @param editVisitPass
         * The boolean
         */
        fun setEditVisitPass(editVisitPass: Boolean) {
            Companion.editVisitPass = editVisitPass
        }

        /**
         * The Edit Visitor UUID
         */
        private var editUUID: String? = null

        /**
         * Set the edit visitor
         *
         * @param editUUID
         * The Visitor uuid
         */
        fun setEditUUID(editUUID: String) {
            Companion.editUUID = editUUID
        }
    }

    /**
     * The empty else makes both branches return Unit. In edit mode editUUID must already be set,
     * or the !! throws.
     */
    private fun refreshEditVisitPass() = if (editVisitPass) {
        findViewById<TextView>(R.id.titleTextView).text = "Edit visit"

        RetrofitListAPI.visitorDetailsAPI(
            this,
            this,
            editUUID!!,
            true
        )
    } else {
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // A response body can only be read once, so it is kept as a string and every branch
            // below parses that same string.
            val res = response!!.body()!!.string()
            if (api == "VisitorCategory") {
                val status =
                    gson.fromJson(res, RetrofitDataPOJOStatus::class.java)
                // Processing stops here when errorMessage returns false.
                if (!BaseMarketplace.errorMessage(this, status)) {
                    return
                }

                // This is stored before refreshRecent() runs, and the same string is parsed again
                // right below.
                typeListString = res
                refreshRecent()
                val typeList =
                    GsonBuilder().create().fromJson(typeListString, RetrofitDataVisitor::class.java)

                // Type
                val typeSize: Int = typeList.data!!.size
                val type = arrayOfNulls<String>(typeSize)
                for (u: Int in 0 until typeSize) {
                    type[u] = typeList.data!!.get(u).name
                }

                // A single visitor type is selected automatically
                if (type.size == 1) {
                    selectedPosition = 0
                    val visitorType: DataVisitor = typeList.data!!.get(selectedPosition)
                    val uuid = visitorType.uuid
                    val name = visitorType.name
                    leaveBefore = visitorType.must_leave_before
                    leaveIn = visitorType.must_leave_in
                    must_leave_in_min = visitorType.must_leave_in_min
                    must_leave_before_day = visitorType.must_leave_before_day
                    // Flags missing from the response count as enabled
                    attach_image_enabled = visitorType.attach_image_enabled != 0
                    add_visitor_allowed = visitorType.add_visitor_allowed != 0
                    CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = visitorType.is_lpr_enabled != 0
                    repeat_visit_enabled = visitorType.repeat_visit_enabled != 0
                    description_enabled = visitorType.description_enabled != 0
                    description = visitorType.description
                    is_allow_days = visitorType.is_allow_days != 0
                    list_allow_days = visitorType.allow_days
                    access_group_id = visitorType.access_group_id

                    findViewById<TextView>(R.id.categoryValue).text = name
                    CreateVisitorDetailsActivity.typeUuid = uuid!!
                    CreateVisitorDetailsActivity.category = name!!

                    // This clears any start and end chosen under an earlier type. typeSelected
                    // below then recomputes them from the new type's limits.
                    selectedStartTime = null
                    CreateVisitorDetailsActivity.startTime = ""
                    startVisitDate = ""
                    selectedEndTime = null
                    CreateVisitorDetailsActivity.endTime = ""
                    endVisitDate = ""

                    // selectedTime holds epoch milliseconds, set when an edited visit's start time
                    // is parsed. The limits are only applied when a time is already known.
                    if (selectedTime != null && selectedTime!! > 0L) {
                        typeSelected(
                            leaveBefore,
                            must_leave_before_day,
                            leaveIn,
                            must_leave_in_min,
                            selectedTime!!
                        )
                    }

                    findViewById<TextView>(R.id.categoryLabel).setTextColor(
                        resources.getColor(
                            R.color.blackColor
                        )
                    )
                    findViewById<RelativeLayout>(R.id.dateRelativeLayout).visibility = View.VISIBLE
                    refreshRepeat()

                    // The visit time is fixed once the type limits how long the visitor may stay
                    canChange = true
                    if (leaveBefore != null) {
                        canChange = false
                    }
                    // For the day and minute limits, zero counts as no limit. Any non-null
                    // leaveBefore locks the time, even an empty one.
                    if (must_leave_before_day != null && must_leave_before_day!! > 0) {
                        canChange = false
                    }
                    if (leaveIn != null && leaveIn!! > 0) {
                        canChange = false
                    }
                    if (must_leave_in_min != null && must_leave_in_min!! > 0) {
                        canChange = false
                    }
                }
            }

            if (api == "VisitorDetails") {
                val json =
                    gson.fromJson(res, RetrofitPOJO::class.java)

                // Each entry overwrites the fields, so the last entry wins for times and repeat
                // days. Attachments from every entry are added together.
                for (key: Int in 0 until json.resource!!.size) {

                    val visitor_type_uuid = json.resource!!.get(key).visitor_type_uuid
                    val start_time = json.resource!!.get(key).start_time
                    val end_time = json.resource!!.get(key).end_time

                    // CATEGORY
                    val checkpoint_times = json.resource!!.get(key).checkpoint_times

                    // REPEAT
                    val repeat_type = json.resource!!.get(key).repeat_type
                    val end_repeat_pass_date = json.resource!!.get(key).end_repeat_pass_date

                    // PHOTO
                    val walkin_photo = json.resource!!.get(key).walkin_photo
                    var remark = json.resource!!.get(key).remarks
                    if (remark == null) {
                        remark = ""
                    }

                    findViewById<EditText>(R.id.remarkValue).setText(remark)

                    // This must be set before refreshType() so the existing visit's type can be
                    // matched.
                    editSelectedType = visitor_type_uuid

                    if (walkin_photo != null) {
                        if (walkin_photo.toString().isNotEmpty()) {
                            // walkin_photo is read as a JSON array of file UUIDs. Each UUID is
                            // added to attachmentUUID, and its URL, BASE_URL + "/files/" + uuid,
                            // is added to attachmentURL at the same index.
                            val array = JSONArray(walkin_photo)
                            val len: Int = array.length()
                            for (i in 0 until len) {
                                attachmentUUID.add(array.get(i).toString())
                                attachmentURL.add(
                                    DHomeRestClient.BASE_URL + "/files/" + array.get(i).toString()
                                )
                            }
                            refreshAttachment()
                        }
                    }

                    findViewById<TextView>(R.id.titleTextView).text = "Edit visit"

                    refreshType()
                    if (start_time != null) {
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // Server times are parsed as GMT, while display uses the device time zone.
                        // For example, a stored 08:30:00 shows as 04:30 PM on a device at UTC+8.
                        time.timeZone = TimeZone.getTimeZone("GMT")
                        val display = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                        try {
                            val date: Date = time.parse(start_time!!)!!
                            selectedTime = date.time
                            startVisitDate =
                                display.format(date.time)
                            // The raw server string is kept for sending back. The formatted one is
                            // only for display.
                            selectedStartTime = start_time
                            CreateVisitorDetailsActivity.startTime = selectedStartTime!!

                            // The end time is only parsed when the start time parsed. A bad start
                            // string skips both, and only the stack trace is printed.
                            if (end_time != null) {
                                val endDate: Date = time.parse(end_time)!!
                                endVisitDate =
                                    display.format(endDate.time)
                                selectedEndTime = end_time
                                CreateVisitorDetailsActivity.endTime = selectedEndTime!!
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    if (end_repeat_pass_date != null) {
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        time.timeZone = TimeZone.getTimeZone("GMT")
                        val display = SimpleDateFormat("dd MMM yyyy", Locale.US)
                        try {
                            val date: Date = time.parse(end_repeat_pass_date)!!
                            findViewById<TextView>(R.id.endrepeatValue).text =
                                display.format(date.time)
                            selectedRepeatDate = end_repeat_pass_date
                            CreateVisitorDetailsActivity.repeatDate = selectedRepeatDate!!

                            findViewById<TextView>(R.id.endrepeatLabel).setTextColor(
                                resources.getColor(
                                    R.color.blackColor
                                )
                            )
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // REPEAT CHECK AVAILABLE DAY
                    if (repeat_type!!.lowercase(Locale.getDefault()).contains("sunday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        sundayBoolean = true
                    }

                    if (repeat_type.lowercase(Locale.getDefault()).contains("monday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        mondayBoolean = true
                    }

                    if (repeat_type.lowercase(Locale.getDefault()).contains("tuesday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        tuesdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("wednesday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        wednesdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("thursday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        thursdayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("friday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        fridayBoolean = true
                    }
                    if (repeat_type.lowercase(Locale.getDefault()).contains("saturday")) {
                        onetimeBoolean = false
                        repeatBoolean = true
                        saturdayBoolean = true
                    }
                    // This check comes after the weekday checks, so a value containing "one" ends
                    // as one-time even if a day also matched. The day flags it leaves set stay
                    // true.
                    if (repeat_type.lowercase(Locale.getDefault()).contains("one")) {
                        onetimeBoolean = true
                        repeatBoolean = false
                    }
                    refreshRepeat()

                    // An odd number of checkpoint passes means the visitor is checked in
                    val visitStatus = if (checkpoint_times!! % 2 == 0) "incoming" else "checkin"
                    when (visitStatus) {
                        "checkin" -> {
                            findViewById<View>(R.id.categoryLabel).visibility =
                                View.GONE
                            findViewById<View>(R.id.categoryCardView).visibility =
                                View.GONE

                            findViewById<RelativeLayout>(R.id.editRepeatRelativeLayout).visibility =
                                View.GONE

                            findViewById<RelativeLayout>(R.id.editVisitorRelativeLayout).visibility =
                                View.GONE

                            // For a visitor already checked in, the type, repeat and visitor
                            // editing sections are hidden. The flag records that state.
                            checked_in_visitor = true
                        }
                    }
                }
            }

            if (api == "VisitorUpdate") {
                // The list screen is flagged before returning to it.
                ListVisitorActivity.setVisitorUpdate(true)
                showToastMessage(getString(R.string.visit_details_updated))
                onBackPressed()
            }

            // ----------- Uploaded attachment -------------
            if (api == "UploadFile") {
                val data = gson.fromJson(res, RetrofitPOJO::class.java)
                val uuid = data.uuid
                val imageUrl = data.url


                // The UUID and URL are added together so both lists stay the same length.
                attachmentUUID.add(uuid)
                attachmentURL.add(imageUrl)

                refreshAttachment()
            }
        } else {
            // Failed calls of every API name go to the shared error handler.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    private var access_group_id: Long? = null
    private var is_allow_days: Boolean? = null
    private var list_allow_days: String? = null

    private var leaveBefore: String? = null
    private var must_leave_before_day: Int? = null
    private var leaveIn: Int? = null
    private var must_leave_in_min: Int? = null
    private var attach_image_enabled: Boolean? = null
    private var add_visitor_allowed: Boolean? = null
    private var repeat_visit_enabled: Boolean? = null
    private var description_enabled: Boolean? = null
    private var description: String? = null
    private var editSelectedType: String? = null
    private var selectedPosition = 0

    private var canChange: Boolean = false

    /**
     * Index i of attachmentUUID and index i of attachmentURL describe the same file. Both upload
     * and edit loading always add to the two lists as a pair.
     */
    internal var attachmentUUID: ArrayList<String> = ArrayList()
    internal var attachmentURL: ArrayList<String> = ArrayList()
}
