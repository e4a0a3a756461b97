package com.melvonix.dhome.v2.createvisitor

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.DataVisitor
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataVisitor
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack,
        CalendarDialog.ResultInterface {

    private var typeListString: String? = null

    private var startVisitDate: String? = ""
    private var endVisitDate: String? = ""

    private var selectedStartTime: String? = ""
    private var selectedEndTime: String? = ""
    private var selectedTime: Long? = 0
    private var is_allow_days: Boolean? = false
    private var list_allow_days: String? = null
    private var leaveBefore: String? = null
    private var leaveIn: Int? = 0
    private var must_leave_in_min: Int? = null
    private var must_leave_before_day: Int? = null
    private var attach_image_enabled: Boolean? = true
    private var add_visitor_allowed: Boolean? = true
    private var description_enabled: Boolean? = true
    private var description: String? = null
    private var repeat_visit_enabled: Boolean? = true
    private var access_group_id: Long? = null

    private var canChange = false

    private var selectedPosition = 0
    private var editSelectedType: String? = null

    // Shows the visitor type picker and applies the chosen type's settings to the form
    private fun refreshType() {
        // Nothing is shown until the type list JSON has been loaded.
        if (typeListString == null) return
        if (typeListString!!.isEmpty()) return

        // The picker always opens at index 0. If the user confirms without scrolling, the first
        // type is used, so the reset must match it.
        selectedPosition = 0
        val data = GsonBuilder().create().fromJson(typeListString!!, RetrofitDataVisitor::class.java)
        // The response must carry a data list; a null one throws here.
        val values: Array<String?> = Array(data.data!!.size) {
            data.data[it].name
        }

        // The list is empty, so no type can be picked and no dialog is shown.
        if (values.isEmpty()) {
            showToastMessage(getString(R.string.no_type_available))
            return
        }

        val view: View = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
        val dialog = Dialog(this, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(this).setViewFont(view)

        val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
        val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
        val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
        cancelTextView.setOnClickListener { dialog.dismiss() }

        numberPicker.minValue = 0
        // Indices run from 0 to size - 1; three types give 0..2. displayedValues has exactly that
        // many entries, which NumberPicker requires.
        numberPicker.maxValue = values.size - 1
        numberPicker.displayedValues = values
        numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedPosition = newVal }

        selectView.setOnClickListener {

            val uuid = data.data[selectedPosition].uuid
            val name = data.data[selectedPosition].name
            val hdf_enabled = data.data[selectedPosition].hdf_enabled
            val hdf_uuid = data.data[selectedPosition].application_form_uuid

            // leaveIn & min and leaveby & day
            leaveBefore = data.data[selectedPosition].must_leave_before
            leaveIn = data.data[selectedPosition].must_leave_in
            must_leave_in_min = data.data[selectedPosition].must_leave_in_min
            must_leave_before_day = data.data[selectedPosition].must_leave_before_day

            // Photo
            val photo_enabled = data.data[selectedPosition].attach_image_enabled
            // Only an explicit 0 turns a feature off; a missing (null) flag or any other number
            // counts as enabled. The flags below use the same rule.
            attach_image_enabled = photo_enabled == null || photo_enabled != 0

            val add_visitor = data.data[selectedPosition].add_visitor_allowed
            add_visitor_allowed = add_visitor == null || add_visitor != 0

            // LPR
            CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = data.data[selectedPosition].is_lpr_enabled ==
                    null || data.data[selectedPosition].is_lpr_enabled != 0

            // repeat visit
            val repeat_visit = data.data[selectedPosition].repeat_visit_enabled
            repeat_visit_enabled = repeat_visit == null || repeat_visit != 0

            // Description Enable / Disable
            val desc = data.data[selectedPosition].description_enabled
            description_enabled = desc == null || desc != 0

            // Description
            description = data.data[selectedPosition].description

            // Date & Allow day
            is_allow_days = data.data[selectedPosition].is_allow_days == null || data.data[selectedPosition].is_allow_days != 0
            list_allow_days = data.data[selectedPosition].allow_days

            // access group id
            access_group_id = data.data[selectedPosition].access_group_id

            val category: TextView = findViewById(R.id.categoryValue)
            category.text = name

            // Both uuid and name must be non-null. They are stored in static fields that later
            // steps read.
            CreateVisitorDetailsActivity.typeUuid = uuid!!
            CreateVisitorDetailsActivity.category = name!!

            CreateVisitorDetailsActivity.visitorHDFAllow = hdf_enabled == null || hdf_enabled != 0
            CreateVisitorDetailsActivity.visitorHDFUUID = hdf_uuid

            // Date
            selectedStartTime = null
            CreateVisitorDetailsActivity.startTime = ""

            startVisitDate = ""

            selectedEndTime = null
            CreateVisitorDetailsActivity.endTime = ""

            endVisitDate = ""

            // Start and end were just cleared because each type has its own limits. The previous
            // pick is re-applied only if a time was already chosen, meaning selectedTime is above
            // 0.
            if (selectedTime != null && selectedTime!! > 0) {
                typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
            }

            dialog.dismiss()

            val categoryLabel: TextView = findViewById(R.id.categoryLabel)
            categoryLabel.setTextColor(resources.getColor(R.color.blackColor))

            val dateRelativeLayout: RelativeLayout = findViewById(R.id.dateRelativeLayout)
            dateRelativeLayout.visibility = View.VISIBLE

            // Called after the new type's repeat_visit_enabled has been stored.
            refreshRepeat()

            // Dates stay changeable only when the type sets no leave limit. A non-null
            // leaveBefore, or any of the three numeric limits above 0, locks them. For example,
            // must_leave_in_min = 30 gives false, while 0 or null leaves it true.
            canChange = true

            if (leaveBefore != null) {
                canChange = false
            }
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

        // Preselects the type being edited without a tap. The uuid is cleared first so this runs
        // only once, not on every later refresh. The dialog is shown and then dismissed when a
        // match is found. If no uuid matches, the picker stays open for a manual choice. If uuids
        // repeat, each match is applied and the last one wins.
        if (editSelectedType != null) {

            val typeUuid = editSelectedType
            editSelectedType = null

            for (i in data.data.indices) {
                if (typeUuid == data.data[i].uuid) {

                    val uuid = data.data[i].uuid
                    val name = data.data[i].name
                    val hdf_enabled = data.data[i].hdf_enabled
                    val hdf_uuid = data.data[i].application_form_uuid

                    // leaveIn & min and leaveby & day
                    leaveBefore = data.data[i].must_leave_before
                    leaveIn = data.data[i].must_leave_in
                    must_leave_in_min = data.data[i].must_leave_in_min
                    must_leave_before_day = data.data[i].must_leave_before_day

                    // Photo
                    val photo_enabled = data.data[i].attach_image_enabled
                    attach_image_enabled = photo_enabled == null || photo_enabled != 0

                    val add_visitor = data.data[i].add_visitor_allowed
                    add_visitor_allowed = add_visitor == null || add_visitor != 0

                    // LPR
                    CreateMultipleVisitorStep2Activity.visitor_lpr_enabled = data.data[i].is_lpr_enabled ==
                            null || data.data[i].is_lpr_enabled != 0

                    // repeat visit
                    val repeat_visit = data.data[i].repeat_visit_enabled
                    repeat_visit_enabled = repeat_visit == null || repeat_visit != 0

                    // Description Enable / Disable
                    val desc = data.data[i].description_enabled
                    description_enabled = desc == null || desc != 0

                    // Description
                    description = data.data[i].description

                    // Date & Allow day
                    is_allow_days = data.data[i].is_allow_days == null || data.data[i].is_allow_days != 0
                    list_allow_days = data.data[i].allow_days

                    // access group id
                    access_group_id = data.data[i].access_group_id

                    // This uses the same rule as the tap handler, so an edited visit gets the same
                    // date lock as a manual pick.
                    canChange = true

                    if (leaveBefore != null) {
                        canChange = false
                    }
                    if (must_leave_before_day != null && must_leave_before_day!! > 0) {
                        canChange = false
                    }
                    if (leaveIn != null && leaveIn!! > 0) {
                        canChange = false
                    }
                    if (must_leave_in_min != null && must_leave_in_min!! > 0) {
                        canChange = false
                    }
                    
                    val selectedCategory: TextView = findViewById(R.id.categoryValue)
                    selectedCategory.text = name

                    CreateVisitorDetailsActivity.typeUuid = uuid!!
                    CreateVisitorDetailsActivity.category = name!!

                    CreateVisitorDetailsActivity.visitorHDFAllow = hdf_enabled == null || hdf_enabled != 0
                    CreateVisitorDetailsActivity.visitorHDFUUID = hdf_uuid

                    // Date
                    selectedStartTime = null
                    CreateVisitorDetailsActivity.startTime = ""

                    startVisitDate = ""

                    selectedEndTime = null
                    CreateVisitorDetailsActivity.endTime = ""

                    endVisitDate = ""
                    if (selectedTime != null && selectedTime!! > 0) {
                        typeSelected(leaveBefore, must_leave_before_day, leaveIn, must_leave_in_min, selectedTime!!)
                    }


                    dialog.dismiss()

                    val categoryLabel: TextView = findViewById(R.id.categoryLabel)
                    categoryLabel.setTextColor(resources.getColor(R.color.blackColor))

                    val dateRelativeLayout: RelativeLayout = findViewById(R.id.dateRelativeLayout)
                    dateRelativeLayout.visibility = View.VISIBLE

                    refreshRepeat()
                }
            }
        }
    }

}
