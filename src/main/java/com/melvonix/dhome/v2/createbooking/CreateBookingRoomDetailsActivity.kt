/*
 * Shows the details of one room fetched by its uuid and, when the user confirms, hands the room's
 * booking rules to the booking screens through their companion-object fields. onCreate sets up the
 * screen and calls refreshRoomDetails, whose request answers asynchronously in onResponseAPI. Each
 * returned resource goes to refreshRoom, which fills the text views, image pager, facility grid
 * and operating-hour list and wires the select button. Operating-hour and off-day rows record
 * names in dayArray, which the select handler later reads to decide which weekdays the calendar
 * blocks. The caller must set room_uuid and room_view in the companion object before launch.
 */
package com.melvonix.dhome.v2.createbooking

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.Room_operating_hours_by_room_uuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.viewpagerindicator.CirclePageIndicator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so the request started in refreshRoomDetails reports back to
 * onResponseAPI on this same instance.
 */
class CreateBookingRoomDetailsActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Holds the day name of every rendered operating-hour row, plus the literal "Off days" once
     * per rendered off-day row. It labels only the first row of each group and, in the select
     * handler, picks the blocked weekdays. Nothing here clears it, so entries add up over every
     * refreshRoom call made by this instance.
     */
    private var dayArray = ArrayList<String>()
    /**
     * Set when the room has no per-day operating hours and the single operate_from/operate_to pair
     * is shown instead. The select handler then empties the weekday block list and stores that
     * pair.
     */
    private var oldbookingtype : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_createbookingroomdetails)
        StatusBarUtil.setTransparent(this)

        // The light status bar flag, which draws dark icons on the transparent bar, only exists
        // from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.backTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.room_title)

        // Starts an asynchronous request, so the views still hold their layout defaults until
        // refreshRoom runs.
        refreshRoomDetails()

        // room_view marks a view-only visit: the select button is hidden so this screen cannot
        // hand the room to the booking flow. The double-bang read means the companion field must
        // not be null here.
        if (room_view!!){
            findViewById<Button>(R.id.selectButton).visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the fade transition on every exit, including the ones made by the select button
        // and by a disabled booking type.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshRoomDetails() {
        // Matches the room whose uuid is room_uuid and that has not been soft-deleted.
        val filter = "((uuid=" + room_uuid + ") AND (deleted_at is null))"
        // Results come back through the CallBack passed as this; the RoomDetails branch of
        // onResponseAPI is the one that renders a room.
        RetrofitListAPI.roomDetailsAPI(this, this, filter, false)
    }

    /**
     * Fills the whole screen from one room resource and installs the select listener, whose
     * closure captures the locals read here. Each call replaces that listener, so the last
     * resource rendered is the one handed on.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshRoom(resource: Resource) {
        val name = resource.name
        val floor = resource.floor
        val facilities_note = resource.facilities_note
        val duration_hour = resource.duration_hour
        val duration_min = resource.duration_min
        val max_advance_booking = resource.max_advance_booking
        val max_frequency_booking = resource.max_frequency_booking
        val max_frequency_period = resource.max_frequency_period
        val max_limit_booking = resource.max_limit_booking
        val max_limit_period = resource.max_limit_period
        val min_advance_booking = resource.min_advance_booking
        val price_per_slot = resource.price_per_slot
        val capacity = resource.capacity
        val is_shared = resource.is_shared
        val images = resource.room_images_by_room_uuid
        val room_facilities = resource.room_facilities_by_room_uuid
        val facilities = resource.facilities_by_room_facilities
        val room_operating_hours_by_room_uuid = resource.room_operating_hours_by_room_uuid
        val is_authorised_required = resource.is_authorised_required
        val date_from = resource.date_from
        val date_to = resource.date_to
        val room_offdays = resource.room_offdays

        // Stays "Free" unless a positive price is found; that exact text later hides the payment
        // notice, so the literal and that check must change together.
        var room_price = "Free"
        var room_duration = ""


        // Shown when either activation date is missing.
        var actvBook = "Unlimited period"

        if(date_from != null && date_to != null) {
            // The start date is displayed as date_from, matching the calendar minimum. The end
            // date is shown as is.
            actvBook = changeTime(date_from, "dd MMM yyyy") + " - " + changeTime(date_to, "dd MMM yyyy")
        }

        findViewById<TextView>(R.id.activeValue).text = actvBook

        // A positive price becomes RM, the value's own text and a fixed .00 suffix, so an integer
        // price of 50 reads RM50.00.
        if (price_per_slot != null && price_per_slot > 0) {
            room_price = "RM"+price_per_slot.toString() + ".00"
        }
        // Hours and minutes are each added only when positive: 2 hours and 30 minutes give "2
        // <hour> 30 <minute>" with the localized unit strings.
        if (duration_hour != null && duration_hour > 0) {
            room_duration = duration_hour.toString().plus(" ").plus(getString(R.string.hour)).plus(" ")
        }
        if (duration_min != null && duration_min > 0) {
            room_duration = room_duration.plus(duration_min).plus(" ").plus(getString(R.string.minute))
        }
        // With neither part positive the string is still empty, its length is under 4, and the
        // text falls back to zero hours and zero minutes.
        if (room_duration.length < 4)
        {
            room_duration = "0".plus(" ").plus(getString(R.string.hour)).plus(" ").plus("0").plus(" ").plus(getString(R.string.minute))
        }

        findViewById<TextView>(R.id.titleTextView).text = name
        findViewById<TextView>(R.id.durationValue).text = room_duration

        // The literal text "null" counts as no period, as do a missing or non-positive count; any
        // of these shows N/A.
        if (max_frequency_period != null && max_frequency_period != "null" && max_frequency_booking != null && max_frequency_booking > 0){
            // Substrings are checked in the order da, we, month, ye and the last match wins, so
            // "weekly" gives the week string and "daily" the day string. If none match, the
            // untranslated word year is kept.
            var new_frequency_period : String = "year"
            if (max_frequency_period.toLowerCase().contains("da")){
                new_frequency_period = getString(R.string.day)
            }
            if (max_frequency_period.toLowerCase().contains("we")){
                new_frequency_period = getString(R.string.week)
            }
            if (max_frequency_period.toLowerCase().contains("month")){
                new_frequency_period = getString(R.string.month)
            }
            if (max_frequency_period.toLowerCase().contains("ye")){
                new_frequency_period = getString(R.string.year)
            }
            findViewById<TextView>(R.id.frequencyValue).text = max_frequency_booking.toString().plus(" ").plus(getString(R.string.times_per)).plus(" ").plus(new_frequency_period)
        }else{
            findViewById<TextView>(R.id.frequencyValue).text = "N/A"
        }

        if (max_limit_period != null && max_limit_period != "null" && max_limit_booking != null && max_limit_booking > 0){
            // Defaults to the phrase active period when no unit matches, which also switches the
            // wording below.
            var new_limit_period : String = "active period"
            if (max_limit_period.toLowerCase().contains("da")){
                new_limit_period = getString(R.string.day)
            }
            if (max_limit_period.toLowerCase().contains("we")){
                new_limit_period = getString(R.string.week)
            }
            if (max_limit_period.toLowerCase().contains("month")){
                new_limit_period = getString(R.string.month)
            }
            if (max_limit_period.toLowerCase().contains("ye")){
                new_limit_period = getString(R.string.year)
            }
            findViewById<TextView>(R.id.maxBookingValue).text = max_limit_booking.toString().plus(" ").plus(getString(R.string.booking_every)).plus(" ").plus(new_limit_period)
            // An unmatched period, such as a max_limit_period of total with a limit of 3, reads 3,
            // the booking_within string and active period instead of the booking_every form.
            if (new_limit_period == "active period"){
                findViewById<TextView>(R.id.maxBookingValue).text = max_limit_booking.toString().plus(" ").plus(getString(R.string.booking_within)).plus(" ").plus(new_limit_period)
            }
        }else{
            findViewById<TextView>(R.id.maxBookingValue).text = "N/A"
        }

        // A positive max_advance_booking is shown as days ahead; zero, negative or missing shows
        // N/A. The select button passes on the same rule.
        if (max_advance_booking != null && max_advance_booking > 0) {
            findViewById<TextView>(R.id.maximumDayValue).text = max_advance_booking.toString().plus(" ").plus(getString(R.string.day_ahead))
        } else {
            findViewById<TextView>(R.id.maximumDayValue).text = "N/A"
        }

        if (min_advance_booking != null && min_advance_booking > 0) {
            findViewById<TextView>(R.id.minDayValue).text = min_advance_booking.toString().plus(" ").plus(getString(R.string.day_for_approval))
        } else {
            findViewById<TextView>(R.id.minDayValue).text = "N/A"
        }
        findViewById<TextView>(R.id.priceValue).text = room_price
        findViewById<TextView>(R.id.capacityValue).text = capacity.toString().plus(" ").plus(getString(R.string.guest))
        // The payment notice row is hidden only for a free room.
        if (room_price == "Free") {
            findViewById<LinearLayout>(R.id.payLinearLayout).visibility = View.GONE
        }
        // The shared row is hidden only when is_shared is explicitly false, so a missing flag
        // leaves it visible.
        if (is_shared != null) {
            if (is_shared == false)
                findViewById<LinearLayout>(R.id.shareLinearLayout).visibility = View.GONE
        }
        if (facilities_note != null && facilities_note.isNotEmpty()) {
            findViewById<TextView>(R.id.descriptionValue).text = facilities_note
        }
        // The notice header and note are hidden only when both the payment and shared rows are
        // gone; either one visible keeps them.
        if (findViewById<LinearLayout>(R.id.payLinearLayout).visibility == View.GONE) {
            if (findViewById<LinearLayout>(R.id.shareLinearLayout).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.noticeLinearLayout).visibility = View.GONE
                findViewById<TextView>(R.id.noteTextView).visibility = View.GONE
            }
        }
        //View Pager & indicators
        if (images != null) {
            // The pager adapter gets the room's image list. The indicator is shown first and then
            // hidden again when there is at most one image.
            findViewById<ViewPager>(R.id.viewPager).adapter = CreateBookingRoomDetailsViewPager(this, this, images!!)
            findViewById<ViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()
            findViewById<CirclePageIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))
            findViewById<CirclePageIndicator>(R.id.indicator).visibility = View.VISIBLE
            if (images!!.size <= 1) {
                findViewById<CirclePageIndicator>(R.id.indicator).visibility = View.GONE
            }
        }

        //View Facilities
        if (room_facilities != null && facilities !=null) {
            // The four-column facility grid is bound only when both facility lists have the same
            // size; otherwise it stays unbound. Nested scrolling is off so the grid does not
            // scroll on its own inside the page.
            if (room_facilities.size == facilities.size ) {
                val adapter = CreateBookingRoomDetailsAdapter(this, this, room_facilities, facilities)
                findViewById<RecyclerView>(R.id.facilitiesRecyclerView).layoutManager = GridLayoutManager(this, 4)
                findViewById<RecyclerView>(R.id.facilitiesRecyclerView).adapter = adapter
                findViewById<RecyclerView>(R.id.facilitiesRecyclerView).isNestedScrollingEnabled = false
                adapter.notifyDataSetChanged()
            }
        }

        //Operation Hours
        findViewById<LinearLayout>(R.id.operationView).removeAllViews()
        // Operating hours and off days are rendered only when the booking type is enabled; the
        // container was emptied just above, so rows from an earlier call do not pile up. When
        // disabled the screen closes at once, though the select listener below is still installed.
        if(CreateBookingActivity.booking_type_enabled!!) {

            // One bucket per weekday so rows are shown Monday to Sunday whatever order the server
            // sends them in.
            var MONDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var TUESDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var WEDNESDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var THURSDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var FRIDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var SATURDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var SUNDAY = arrayListOf<Room_operating_hours_by_room_uuid>()
            var array = arrayListOf<ArrayList<Room_operating_hours_by_room_uuid>>()

            if (room_operating_hours_by_room_uuid != null && room_operating_hours_by_room_uuid.isNotEmpty()) {
                for (i in 0 until room_operating_hours_by_room_uuid.size) {
                    val operatingHour = room_operating_hours_by_room_uuid[i]
                    val day = operatingHour.day
                    if (day != null) {
                        // The first substring found in the lower-cased day name wins, checked
                        // Monday through Sunday; a day matching none of the seven is dropped.
                        // Within a bucket the server's order is kept.
                        when {
                            day.toLowerCase().contains("mon") -> MONDAY.add(operatingHour)
                            day.toLowerCase().contains("tue") -> TUESDAY.add(operatingHour)
                            day.toLowerCase().contains("wed") -> WEDNESDAY.add(operatingHour)
                            day.toLowerCase().contains("thu") -> THURSDAY.add(operatingHour)
                            day.toLowerCase().contains("fri") -> FRIDAY.add(operatingHour)
                            day.toLowerCase().contains("sat") -> SATURDAY.add(operatingHour)
                            day.toLowerCase().contains("sun") -> SUNDAY.add(operatingHour)
                        }
                    }
                }
                // The order of these adds fixes the display order of the rows below.
                array.add(MONDAY)
                array.add(TUESDAY)
                array.add(WEDNESDAY)
                array.add(THURSDAY)
                array.add(FRIDAY)
                array.add(SATURDAY)
                array.add(SUNDAY)

                //VIEW

                for ( j in 0 until array.size) {
                    for (i in 0 until array[j].size) {
                        var room_operation_hours = ""
                        val operatingHour = array[j][i]
                        val day = operatingHour.day
                        val operating_from = operatingHour.operating_from
                        val operating_to = operatingHour.operating_to
                        val is_operating = operatingHour.is_operating
                        // Only entries that are operating and have both times and a day are shown
                        // and recorded in dayArray. A closed entry leaves its day out of dayArray,
                        // which later blocks that weekday.
                        if (operating_from != null && operating_to != null && is_operating != null && is_operating && day != null) {
                            // Times must be full yyyy-MM-dd HH:mm:ss values for changeTime; a slot
                            // from 09:00:00 to 18:00:00 shows as 09:00AM - 06:00PM.
                            room_operation_hours =
                                changeTime(operating_from, "hh:mmaa").plus(" - ").plus(changeTime(operating_to, "hh:mmaa"))
                            // Equal start and end after formatting, such as 00:00:00 to 00:00:00,
                            // is treated as open all day and shown as 24 with the hours string.
                            if (changeTime(
                                    operating_from,
                                    "hh:mmaa"
                                ) == changeTime(operating_to, "hh:mmaa")
                            )
                                room_operation_hours = "24" + " " + getString(R.string.hours)
                            val inflater =
                                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val vi = inflater.inflate(
                                R.layout.v2_slot_booking_hour,
                                findViewById<LinearLayout>(R.id.operationView),
                                false
                            )
                            val label = vi.findViewById<TextView>(R.id.label)
                            val value = vi.findViewById<TextView>(R.id.value)

                            // dayArray.toString() joins every stored name into one string, so this
                            // is a substring test: the first slot of a day gets the capitalised
                            // name, MONDAY becoming Monday, and later slots of that day get a
                            // blank label.
                            if (!dayArray.toString().contains(day)) {
                                val lowerCase = day.toLowerCase()
                                label.text = capitalize(lowerCase)
                            } else {
                                label.text = ""
                            }
                            value.text = room_operation_hours
                            findViewById<LinearLayout>(R.id.operationView).addView(vi)

                            // Recorded after the label check so the next slot of this day sees it.
                            dayArray.add(day)

                            Calligrapher(this).setViewFont(vi)
                            findViewById<TextView>(R.id.operationLabel).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.operationView).visibility = View.VISIBLE
                        }
                    }
                }
            }else{
                // With no per-day hours, the room-wide operate_from and operate_to pair is shown
                // once under the everyday label.
                oldbookingtype = true
                val operate_from = resource.operate_from
                val operate_to = resource.operate_to

                if (operate_from != null && operate_to != null) {
                    val calendar = Calendar.getInstance()
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    // changeTime needs a full date-time, so today's date is put in front of each
                    // time value; only the time part is printed afterwards.
                    val operate_form2 = "${dateFormat.format(calendar.getTime())} ${operate_from!!}"
                    val operate_to2 = "${dateFormat.format(calendar.getTime())} ${operate_to!!}"

                    var room_operation_hours = ""

                    room_operation_hours =
                        changeTime(operate_form2, "hh:mmaa").plus(" - ").plus(changeTime(operate_to2, "hh:mmaa"))
                    if (changeTime(
                            operate_form2,
                            "hh:mmaa"
                        ) == changeTime(operate_to2, "hh:mmaa")
                    )
                        room_operation_hours = "24" + " " + getString(R.string.hours)
                    val inflater =
                        this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val vi = inflater.inflate(
                        R.layout.v2_slot_booking_hour,
                        findViewById<LinearLayout>(R.id.operationView),
                        false
                    )
                    val label = vi.findViewById<TextView>(R.id.label)
                    val value = vi.findViewById<TextView>(R.id.value)

                    label.text = getString(R.string.everyday)
                    value.text = room_operation_hours
                    findViewById<LinearLayout>(R.id.operationView).addView(vi)

                    Calligrapher(this).setViewFont(vi)
                    findViewById<TextView>(R.id.operationLabel).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.operationView).visibility = View.VISIBLE

                }
            }

            //Off days
            CreateBookingActivity.calendarOffDayArray = JSONArray()
            // calendarOffDayArray was reset just above, so only this room's off days reach the
            // booking calendar. A blank row is added first as a spacer between the hours and the
            // off-day list.
            if (room_offdays != null){
                if (room_offdays.isNotEmpty()) {
                    val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val vi = inflater.inflate(R.layout.v2_slot_booking_hour, findViewById<LinearLayout>(R.id.operationView), false)
                    val label = vi.findViewById<TextView>(R.id.label)
                    val value = vi.findViewById<TextView>(R.id.value)
                    label.text = ""
                    value.text = ""
                    findViewById<LinearLayout>(R.id.operationView).addView(vi)
                    for (i in 0 until room_offdays.size) {
                        val offday = room_offdays[i]
                        val off_day = offday.off_day
                        if (off_day != null) {
                            // off_day is parsed as yyyy-MM-dd; the row shows it as dd MMM yyyy
                            // while the calendar array receives dd-MM-yyyy.
                            val convertStart = changeDate(off_day, "dd MMM yyyy")
                            val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val vi = inflater.inflate(R.layout.v2_slot_booking_hour, findViewById<LinearLayout>(R.id.operationView), false)
                            val label = vi.findViewById<TextView>(R.id.label)
                            val value = vi.findViewById<TextView>(R.id.value)

                            // The literal "Off days" in dayArray marks that the heading has been
                            // used, independent of the localized off_days text, so only the first
                            // off-day row carries the heading.
                            if (!dayArray.toString().contains("Off days")) {
                                label.text = getString(R.string.off_days)
                            } else {
                                label.text = ""
                            }
                            value.text = convertStart
                            findViewById<LinearLayout>(R.id.operationView).addView(vi)

                            dayArray.add("Off days")

                            Calligrapher(this).setViewFont(vi)
                            findViewById<TextView>(R.id.operationLabel).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.operationView).visibility = View.VISIBLE

                            //add date in array
                            CreateBookingActivity.calendarOffDayArray.put(changeDate(off_day, "dd-MM-yyyy"))
                        }
                    }
                }
            }
        }else{
            //Close the screen when booking type is not enabled
            onBackPressed()
        }

        // Copies the room's settings into the booking screens' companion fields and closes this
        // screen. room_uuid, name, floor, duration_hour and duration_min must be non-null at tap
        // time because of the double-bang reads. Start date and times are cleared and attendees
        // reset to 1 so an earlier selection does not carry over.
        findViewById<Button>(R.id.selectButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                CreateBookingDetailsActivity.selectedRoom = room_uuid!!
                CreateBookingDetailsActivity.roomName = name!!
                CreateBookingDetailsActivity.floorName = floor!!
                CreateBookingDetailsActivity.priceRoom = room_price
                CreateBookingDetailsActivity.durationRoom = room_duration
                CreateBookingDetailsActivity.slotHour = duration_hour!!
                CreateBookingDetailsActivity.slotMin = duration_min!!
                CreateBookingDetailsActivity.startDate = ""
                CreateBookingDetailsActivity.startTime = ""
                CreateBookingDetailsActivity.endTime = ""
                CreateBookingDetailsActivity.attendeeRoom = 1
                // A missing capacity gives an attendee limit of 0.
                CreateBookingDetailsActivity.attendeeLimit = if (capacity == null) 0 else capacity
                CreateBookingDetailsActivity.selectedattendeeLimit = if (capacity == null) 0 else capacity
                CreateBookingDetailsActivity.sharedRoom = false
                CreateBookingDetailsActivity.authorisedRequired = false
                // The shared and authorisation flags default to false and are overwritten only
                // when the server sent a value.
                if (is_shared != null) {
                    CreateBookingDetailsActivity.sharedRoom = is_shared
                }
                if (is_authorised_required != null) {
                    CreateBookingDetailsActivity.authorisedRequired = is_authorised_required
                }
                CreateBookingActivity.scrollDown = true
                CreateBookingActivity.minimumBooking = 0
                CreateBookingActivity.maximumBooking = 0
                // The advance limits fall back to 0 when missing or not positive.
                if (max_advance_booking != null && max_advance_booking > 0) {
                    CreateBookingActivity.maximumBooking = max_advance_booking!!
                }else{
                    CreateBookingActivity.maximumBooking = 0
                }
                if (min_advance_booking != null && min_advance_booking > 0) {
                    CreateBookingActivity.minimumBooking = min_advance_booking!!
                }else{
                    CreateBookingActivity.minimumBooking = 0
                }

                // Both bounds are set only when both dates exist; otherwise the values
                // CreateBookingActivity already holds stay as they are. The upper bound is date_to
                // plus one day, so a date_to at midnight admits that whole day.
                if(date_from!=null && date_to != null) {
                    CreateBookingActivity.actualminimumBooking = changeTimetoMillis1(date_from)
                    CreateBookingActivity.actualmaximumBooking = changeTimetoMillis2(date_to)
                }

                // Weekdays with no recorded operating row are blocked, numbered Sunday 0, Monday 1
                // through Saturday 6. The test is an exact list match on the uppercase English
                // name, so a day stored in any other spelling counts as absent and its weekday is
                // blocked.
                CreateBookingActivity.calendarBlockDayArray = JSONArray()
                if(!dayArray.contains("MONDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(1)
                }
                if(!dayArray.contains("TUESDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(2)
                }
                if(!dayArray.contains("WEDNESDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(3)
                }
                if(!dayArray.contains("THURSDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(4)
                }
                if(!dayArray.contains("FRIDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(5)
                }
                if(!dayArray.contains("SATURDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(6)
                }
                if(!dayArray.contains("SUNDAY")){
                    CreateBookingActivity.calendarBlockDayArray.put(0)
                }

                // Stores the raw list, which may be null or empty in the fallback case.
                room_operating_hours = room_operating_hours_by_room_uuid

                // In the fallback case no weekday is blocked and the single opening pair is passed
                // on instead.
                if (oldbookingtype) {
                    CreateBookingActivity.calendarBlockDayArray = JSONArray()
                    old_start_hour = resource.operate_from
                    old_end_hour = resource.operate_to


                }
                onBackPressed()
            }
        })
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss value in Locale.US and prints it again in dateFormat; a parse
     * failure is only logged and leaves date null.
     */
    private fun changeTime(strDate: String, dateFormat: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(strDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return SimpleDateFormat(dateFormat, Locale.US).format(date)
    }


    /**
     * Same as changeTime but moves the parsed moment one calendar day forward before formatting.
     */
    private fun changeTime2(strDate: String, dateFormat: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(strDate)
            val calendar = Calendar.getInstance()
            calendar.setTime(date)
            calendar.add(Calendar.DATE, 1)
            date = calendar.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return SimpleDateFormat(dateFormat, Locale.US).format(date)
    }

    /**
     * Returns the epoch milliseconds of the parsed moment in the device time zone; the Calendar
     * round trip leaves the value unchanged.
     */
    private fun changeTimetoMillis1(strDate: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(strDate)
            val calendar = Calendar.getInstance()
            calendar.setTime(date)
            date = calendar.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date!!.time
    }

    /**
     * Like changeTimetoMillis1 but one calendar day later; this gives the upper booking bound.
     */
    private fun changeTimetoMillis2(strDate: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(strDate)
            val calendar = Calendar.getInstance()
            calendar.setTime(date)
            calendar.add(Calendar.DATE, 1)
            date = calendar.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date!!.time
    }

    /**
     * Date-only counterpart of changeTime: the input must be in yyyy-MM-dd form.
     */
    private fun changeDate(strDate: String, dateFormat: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(strDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return SimpleDateFormat(dateFormat, Locale.US).format(date)
    }

    /**
     * Upper-cases the first letter of each run of letters and lower-cases the rest, keeping other
     * characters, so mon-fri becomes Mon-Fri. Null or empty input gives an empty string.
     */
    private fun capitalize(capString: String?): String {
        if (capString == null || capString.length == 0) {
            return ""
        }
        val capBuffer = StringBuffer()
        val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
        while (capMatcher.find()) {
            capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
        }

        return capMatcher.appendTail(capBuffer).toString()
    }

    /**
     * On success the body is read once as a string and parsed with Gson. Only the RoomDetails api
     * is handled, and each resource in it is rendered in turn, so with several resources the last
     * one wins for the shared views. Failures go to RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val responseString = response!!.body()!!.string()
            when (api) {
                "RoomDetails" -> {
                    val responseModel = gson.fromJson(responseString, RetrofitPOJO::class.java)!!
                    for (i in responseModel.resource!!.indices) {
                        refreshRoom(responseModel.resource!![i])
                    }
                }
            }
        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Holds inputs set by the caller before launch (room_view, room_uuid) and outputs written by
     * the select button (room_operating_hours, old_start_hour, old_end_hour). These fields last
     * for the whole process, so values from an earlier visit remain until they are overwritten.
     */
    companion object {
        var room_view : Boolean? = false
        var room_uuid: String? = null
        var selectedDay = 0
        var selectedMonth = 0
        var selectedYear = 0
        var selectedDayofWeek = 0
        var room_operating_hours: List<Room_operating_hours_by_room_uuid>? = null
        var old_start_hour : String? = null
        var old_end_hour : String? = null

    }
}
