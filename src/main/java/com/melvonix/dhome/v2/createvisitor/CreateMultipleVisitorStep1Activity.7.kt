package com.melvonix.dhome.v2.createvisitor

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.sqlite.DBRepeat
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.bumptech.glide.Glide
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import org.json.JSONObject

/**
 * Step one of creating multiple visitors. It sets the visit time window, shows the optional
 * sections allowed by the flags, and lists recent visitors for the selected unit.
 */
class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener,
    RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    var selectedStartTime: String? = null;
    var selectedEndTime: String? = null;

    var add_visitor_allowed:Boolean? = null;
    var repeat_visit_enabled:Boolean? = null;
    var description_enabled:Boolean? = null;
    var attach_image_enabled:Boolean? = null;
    var description:String? = null;

    var startVisitDate:String? = null;
    var endVisitDate:String? = null;

    var checked_in_visitor:Boolean = false;

    private var canChange = false;

    companion object {
        var recentUUID:String = ""
    }

    var listRecentArray: ArrayList<String> = ArrayList();

    /**
     * Works out the visit end from selectedTime. A fixed leaveBefore time moves only by whole
     * days. Otherwise the end is selectedTime shifted by the day, hour and minute offsets. The
     * offsets apply only when positive, and null counts as zero.
     */
    private fun typeSelected(
        leaveBefore: String?,
        must_leave_before_day: Int?,
        leaveIn: Int?,
        must_leave_in_min: Int?,
        selectedTime: Long
    ) {
        canChange = true;

        if (leaveBefore != null) {
            val leaveBeforeCal = Calendar.getInstance()
            leaveBeforeCal.timeInMillis = selectedTime

            var sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
            val currentTime = sdf.format(leaveBeforeCal.time)
            // The "1" prefix keeps leading zeros in the number: 09:05:30 becomes "1090530", so
            // 1090530 rather than 90530.
            val currentTimeInt = ("1"+currentTime.replace(":", "")).toLong()

            if (must_leave_before_day != null && must_leave_before_day > 0) {
                leaveBeforeCal.add(Calendar.DATE, must_leave_before_day!!);
            }

            sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val currentDate = sdf.format(leaveBeforeCal.time)

            // leaveBefore replaces the time of day and must be "HH:mm:ss" for the parse below to
            // succeed. If the parse fails, selectedEndTime keeps this unconverted local string and
            // canChange stays true.
            selectedEndTime = currentDate+" "+leaveBefore


            sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            try {
                val d1 = sdf.parse(selectedEndTime)
                val formatDate = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                endVisitDate = formatDate.format(d1.time);

                // Only the stored value is converted to UTC; endVisitDate above stays in local
                // time. At UTC+8, a local 18:00:00 is stored as 10:00:00 on the same day.
                sdf.timeZone = TimeZone.getTimeZone("UTC");
                selectedEndTime = sdf.format(d1.time)
                CreateVisitorDetailsActivity.setEndTime(selectedEndTime!!);

                canChange = false;
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        } else {
            val leaveInCal = Calendar.getInstance()
            leaveInCal.timeInMillis = selectedTime;

            // canChange turns false only if at least one offset is positive. Otherwise
            // selectedEndTime keeps its value from the previous call. Example: 09:00 with leaveIn
            // 2 and must_leave_in_min 30 gives 11:30.
            if (must_leave_before_day != null && must_leave_before_day > 0) {
                leaveInCal.add(Calendar.DATE, must_leave_before_day!!);
                canChange = false;
            }

            if (leaveIn != null && leaveIn > 0) {
                leaveInCal.add(Calendar.HOUR_OF_DAY, leaveIn!!);
                canChange = false;
            }

            if (must_leave_in_min != null && must_leave_in_min > 0) {
                leaveInCal.add(Calendar.MINUTE, must_leave_in_min!!);
                canChange = false;
            }

            if (!canChange) {
                // set the end time from the adjusted calendar
                var formatDate = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
                endVisitDate = formatDate.format(leaveInCal.time);

                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC");
                selectedEndTime = sdf.format(leaveInCal.time);
            }
            if (selectedEndTime != null) {
                CreateVisitorDetailsActivity.setEndTime(selectedEndTime!!);
            }
        }

        // An end equal to selectedStartTime, or no end at all, counts as no end. The detail
        // screen's end time and the end label are both blanked.
        if ((selectedEndTime == selectedStartTime) || (selectedEndTime == null)) {
            CreateVisitorDetailsActivity.setEndTime("");
            endVisitDate = "";
        }

        refreshSelectedTime();
    }

    private fun refreshSelectedTime() {
        // The visitor sections appear only once both the start and end labels are non-empty.
        if (startVisitDate != null && startVisitDate!!.length > 0 && endVisitDate != null && endVisitDate!!.length > 0) {
            val labelTextView: TextView = findViewById(R.id.startLabel) as TextView
            labelTextView.setTextColor(resources.getColor(R.color.blackColor))

            val editTextView: TextView = findViewById(R.id.startValue) as TextView
            editTextView.setText(startVisitDate + " -\n"+endVisitDate)

            var relativeLayout:RelativeLayout = findViewById(R.id.visitorRelativeLayout) as RelativeLayout
            relativeLayout.visibility = View.VISIBLE

            var attachmentView:LinearLayout = findViewById(R.id.attachmentView) as LinearLayout
            attachmentView.visibility = View.GONE

            var editVisitorRelativeLayout:RelativeLayout = findViewById(R.id.editVisitorRelativeLayout) as RelativeLayout
            editVisitorRelativeLayout.visibility = View.GONE

            var repeatRelativeLayout:RelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
            repeatRelativeLayout.visibility = View.GONE

            var descView:TextView = findViewById(R.id.descView) as TextView
            descView.visibility = View.GONE

            // A checked-in visitor gets none of the optional sections; all four stay hidden from
            // the step above.
            if (!checked_in_visitor) {
                if (attach_image_enabled != null && attach_image_enabled!!) {
                    attachmentView = findViewById(R.id.attachmentView) as LinearLayout
                    attachmentView.visibility = View.VISIBLE
                }

                if (add_visitor_allowed != null && add_visitor_allowed!!) {
                    editVisitorRelativeLayout = findViewById(R.id.editVisitorRelativeLayout) as RelativeLayout
                    editVisitorRelativeLayout.visibility = View.VISIBLE
                }

                if (repeat_visit_enabled != null && repeat_visit_enabled!!) {
                    repeatRelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
                    repeatRelativeLayout.visibility = View.VISIBLE
                }

                if (description_enabled != null && description_enabled!!) {
                    descView = findViewById(R.id.descView) as TextView
                    descView.visibility = View.VISIBLE
                    if (description != null && description!!.length > 0) {
                        descView.setText(description)
                    }
                }

                // This must be non-null here or the !! throws. When it is true, it hides the
                // repeat and description sections even if their own flags enabled them.
                if (HomeFragment.visitor_onetime_enabled!!) {
                    repeatRelativeLayout = findViewById(R.id.repeatRelativeLayout) as RelativeLayout
                    repeatRelativeLayout.visibility = View.GONE

                    descView = findViewById(R.id.descView) as TextView
                    descView.visibility = View.GONE
                }
            }
        } else {
            val editTextView: TextView = findViewById(R.id.startValue) as TextView
            editTextView.setText("")

            var repeatRelativeLayout: RelativeLayout =
                findViewById(R.id.repeatRelativeLayout) as RelativeLayout
            repeatRelativeLayout.visibility = View.GONE

            var relativeLayout: RelativeLayout = findViewById(R.id.visitorRelativeLayout) as RelativeLayout
            relativeLayout.visibility = View.GONE

            var attachmentView:LinearLayout = findViewById(R.id.attachmentView) as LinearLayout
            attachmentView.visibility = View.GONE
        }
    }

    private fun getRecentList() {
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID

        val dbRepeat = DBRepeat(this)
        // Cleared first so that repeated calls do not duplicate entries.
        listRecentArray.clear()
        val recordSet: Cursor = dbRepeat.getAllRecord(unitUUID)
        if (recordSet.count > 0) {
            recordSet.moveToFirst()
            if (recordSet.moveToFirst()) {
                do {
                    val recentDetail =
                        recordSet.getString(recordSet.getColumnIndex("value"))
                    listRecentArray.add(recentDetail)
                } while (recordSet.moveToNext())
            }
        } else {
            dbRepeat.close()
        }

        var recentRelativeLayout:RelativeLayout = findViewById(R.id.recentRelativeLayout) as RelativeLayout
        recentRelativeLayout.visibility = View.GONE

        // The recent section is shown, and the empty page hidden, only when at least one record
        // exists.
        if (listRecentArray.size > 0) {
            recentRelativeLayout = findViewById(R.id.recentRelativeLayout) as RelativeLayout
            recentRelativeLayout.visibility = View.VISIBLE

            var layout: LinearLayout = findViewById(R.id.empty_page_view) as LinearLayout
            layout.visibility = View.GONE
        }
    }

    fun addRecentList() {
        val rLayout: LinearLayout = findViewById(R.id.recentLinearLayout) as LinearLayout
        // Rows are rebuilt from scratch on every call, so earlier rows must be removed first.
        rLayout.removeAllViews()

        for (i in 0 until listRecentArray.size) {
            val oneRecent = listRecentArray[i]

            val inflater =
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without attaching, so the layout params come from the parent; the row is
            // added explicitly further down.
            val viewLayout = inflater.inflate(
                R.layout.v2_view_recent_visitor,
                findViewById(R.id.recentLinearLayout), false
            )

            val viewLinearLayout:LinearLayout = viewLayout.findViewById(io.dhome.android.R.id.viewLinearLayout)

            val coverTextView:TextView = viewLayout.findViewById(R.id.coverTextView)
            val nameTextView:TextView = viewLayout.findViewById(io.dhome.android.R.id.nameTextView)
            val faceContainer: CardView =
                viewLayout.findViewById(io.dhome.android.R.id.faceCardView) as CardView
            val faceImageView: ImageView =
                viewLayout.findViewById(io.dhome.android.R.id.faceCoverImageView) as ImageView

            val selectedView: View = viewLayout.findViewById(io.dhome.android.R.id.selectedView) as View
            val selectedIcon: ImageView = viewLayout.findViewById(R.id.selectedIcon) as ImageView

            // Each stored record is a JSON object. getString throws if any of these keys is
            // missing, so the keys must match the stored JSON exactly, spelling included.
            val singleRecent = JSONObject(oneRecent)
            val uuid = singleRecent.getString("uuid")
            val name = singleRecent.getString("name")
            val company = singleRecent.getString("company")
            val phoneNumber = singleRecent.getString("phone_number")
            val email = singleRecent.getString("email")
            val ic_passport = singleRecent.getString("ic_passort")
            val carPlate = singleRecent.getString("car_plate_number")
            val imageUrl = singleRecent.getString("visitorUrl")
            val frID = singleRecent.getString("visitorFRID")

            coverTextView.text = getInitialName(name)
            nameTextView.text = name

            // recentUUID lives in the companion object, so the selection is shared by every
            // instance and persists across redraws.
            val isSelected = (recentUUID == uuid);
            selectedView.visibility = View.INVISIBLE
            selectedIcon.visibility = View.INVISIBLE
            if (isSelected) {
                selectedView.visibility = View.VISIBLE
                selectedIcon.visibility = View.VISIBLE
            }

            faceContainer.visibility = View.INVISIBLE
            // The face image shows only when face recognition is enabled and the URL is non-empty.
            // Otherwise the initials cover stays visible.
            if (HomeFragment.visitor_fr_enabled && imageUrl != null && imageUrl!!.length > 0) {
                faceContainer.visibility = View.VISIBLE
                Glide.with(this).load(imageUrl)
                    .into(faceImageView);
            }

            findViewById<LinearLayout>(R.id.recentLinearLayout).addView(viewLayout)

            viewLinearLayout.setOnClickListener(
                RecentVisitorClickListener(
                    uuid,
                    name,
                    company,
                    phoneNumber,
                    email,
                    ic_passport,
                    carPlate,
                    imageUrl,
                    frID,
                    this
                )
            )
        }
    }

    private fun getInitialName(name: String?): String {
        var initialName = ""
        if (name == null || name.length == 0) {
            return initialName
        }
        // Fallback when the name has one character. "john" becomes "JO" and "j" becomes "J". "john
        // paul smith" becomes "JS", because each later token overwrites the result and the last
        // one wins.
        initialName = name.substring(0, 1).uppercase(Locale.getDefault())
        try {
            initialName = name.substring(0, 2).uppercase(Locale.getDefault())
        } catch (err: Exception) {
            return initialName
        }
        try {
            if (name.contains(" ")) {
                val parser = StringTokenizer(name, " ")
                var firstName = ""
                firstName = parser.nextToken()
                val remNames = parser.countTokens()
                for (m in 0 until remNames) {
                    var lcName = parser.nextToken()
                    initialName =
                        firstName.substring(0,1).uppercase(Locale.getDefault()) + lcName.substring(0,1).uppercase(Locale.getDefault())
                }
            }
        } catch (err: Exception) {

        }
        return initialName
    }
}
