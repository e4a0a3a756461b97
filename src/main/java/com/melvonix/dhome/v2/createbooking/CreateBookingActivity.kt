/*
 * Builds a room booking on one screen, one choice at a time. Most choices live in static fields of
 * CreateBookingDetailsActivity, CreateAddAuthPersonActivity and CreateBookingRoomDetailsActivity,
 * which the other screens also read and write. Each list or booking request made here returns in
 * onResponseAPI, dispatched on its api name: FacilityList fills the categories, OldRoomList the
 * rooms, CheckBooking the booking being edited, and BookingLimit and EditBooking end the flow.
 * onResume takes up whatever the other screens left in those statics. It is also called directly
 * once an edited booking is loaded. Slots are rebuilt from the room's hours each time the slot
 * picker opens, and proceed turns the chosen slot into UTC strings before moving on.
 */
package com.melvonix.dhome.v2.createbooking

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * New booking, in steps: category (data/types) → date (CalendarDialog) → room
 * (bookings/available, details and Select in CreateBookingRoomDetailsActivity) → time slot →
 * attendees and the authorised person (CreateAddAuthPersonActivity). Proceed asks
 * rooms/checkifbookingvalid, fills the CreateBookingDetailsActivity statics and opens its preview,
 * which submits. With editBookingUUID set, the booking is loaded (CheckBooking) and only its date,
 * slot, attendees and authorised person change (EditBooking).
 */
class CreateBookingActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * These are static, so their values outlive this activity and are shared with the screens it
     * opens. Besides scrollDown, onCreate resets none of them.
     */
    companion object {
        // Set by the room details screen: per-day hours are used (true) or the screen closes.
        var booking_type_enabled: Boolean? = true
        /**
         * When non-null, onCreate loads this booking instead of the categories, and the category
         * picker does nothing. It is cleared only after a successful EditBooking.
         */
        var editBookingUUID: String? = null
        /**
         * A one-shot flag that onResume reads and clears to refresh the room section and scroll to
         * the bottom.
         */
        var scrollDown = false
        // "dd-MM-yyyy" dates and weekday numbers (0 = Sunday) the calendar blocks.
        var calendarOffDayArray = JSONArray()
        var calendarBlockDayArray = JSONArray()
        // Days ahead a booking may be made, from the room (0 = no bound).
        var minimumBooking = 0
        var maximumBooking = 0
        // The room's date_from and date_to + 1 day, in millis (0 = no bound).
        var actualminimumBooking = 0L
        var actualmaximumBooking = 0L
    }

    private val categoryObject = ArrayList<CreateBookingObject>()
    private val roomsObject = ArrayList<CreateBookingRoomsObject>()
    private lateinit var roomsAdapter: CreateBookingRoomsAdapter
    private var selectedCategoryUUID: String? = null
    private var selectedDate: Calendar? = null
    /**
     * slotStart and slotEnd are parallel lists: index i in both is one slot, and selectedSlot
     * indexes them, with -1 meaning none chosen.
     */
    private val slotStart = ArrayList<Calendar>()
    private val slotEnd = ArrayList<Calendar>()
    private var selectedSlot = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createbooking)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.title_booking)

        // Nothing of an earlier booking is carried over.
        CreateBookingDetailsActivity.bookingSubmited = false
        CreateBookingDetailsActivity.bookingDetailsUUID = null
        CreateBookingDetailsActivity.selectedFacility = ""
        CreateBookingDetailsActivity.selectedRoom = ""
        CreateBookingDetailsActivity.startDate = ""
        CreateBookingDetailsActivity.startTime = ""
        CreateBookingDetailsActivity.endTime = ""
        CreateBookingDetailsActivity.attendeeRoom = 1
        CreateBookingDetailsActivity.authArray = JSONArray()
        CreateBookingDetailsActivity.authorisedRequired = false
        // attendeeLimit, slotHour, slotMin, roomName and the old operating hours are not reset
        // here. They keep the last room's values until a room is selected or a booking is loaded.
        CreateAddAuthPersonActivity.authObject = null
        CreateAddAuthPersonActivity.authDelete = false
        scrollDown = false

        // The adapter is built over roomsObject itself, which the OldRoomList response clears and
        // refills in place.
        roomsAdapter = CreateBookingRoomsAdapter(this, this, roomsObject)
        findViewById<RecyclerView>(R.id.roomRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.roomRecyclerView).adapter = roomsAdapter

        findViewById<FrameLayout>(R.id.categoryFrameLayout).setOnClickListener {
            // In edit mode the room is fixed by the booking, so the category cannot change.
            if (editBookingUUID != null) return@setOnClickListener
            val names = arrayOfNulls<String>(categoryObject.size)
            for (i in categoryObject.indices) names[i] = categoryObject[i].name
            // The picker position maps straight onto categoryObject. If the list is empty,
            // openDropdown shows nothing.
            openDropdown(names) { index ->
                selectedCategoryUUID = categoryObject[index].uuid
                CreateBookingDetailsActivity.selectedFacility = selectedCategoryUUID ?: ""
                findViewById<TextView>(R.id.categoryValue).text = categoryObject[index].name
                // A new category drops the room and its slot.
                CreateBookingDetailsActivity.selectedRoom = ""
                // clearSlot also clears the date, so a slot needs a new date. refreshRooms then
                // asks for rooms open today, because the date is null.
                clearSlot()
                refreshRooms()
            }
        }

        findViewById<FrameLayout>(R.id.dateFrameLayout).setOnClickListener {
            if (selectedCategoryUUID == null && editBookingUUID == null) {
                showToastMessage("Please choose a category")
                return@setOnClickListener
            }
            // dayMillis is a Long, so the products below are computed in Long. Example:
            // minimumBooking 2 gives now + 172,800,000 ms, while 0 passes 0L as an open bound.
            val dayMillis = 24L * 60 * 60 * 1000
            val now = System.currentTimeMillis()
            val min = if (minimumBooking > 0) now + minimumBooking * dayMillis else 0L
            val max = if (maximumBooking > 0) now + maximumBooking * dayMillis else 0L
            // This activity implements CalendarDialog.ResultInterface, so the picked day comes
            // back through onResult.
            CalendarDialog.openCalendar(this, this, this, CalendarDialog.DATE, false,
                calendarBlockDayArray, calendarOffDayArray, min, max, actualminimumBooking, actualmaximumBooking)
        }

        findViewById<FrameLayout>(R.id.slotFrameLayout).setOnClickListener {
            // Slots depend on both the room's hours and the weekday of the chosen date, so both
            // are required.
            if (CreateBookingDetailsActivity.selectedRoom.isEmpty() || selectedDate == null) {
                showToastMessage("Please choose a room and a date")
                return@setOnClickListener
            }
            // Slots are rebuilt on every open, so they follow the current room and date.
            buildSlots()
            if (slotStart.isEmpty()) {
                showToastMessage("No time slot on this day")
                return@setOnClickListener
            }
            // The labels use 12-hour time, for example "09:00 AM - 10:00 AM"; the tapped label is
            // copied into slotValue.
            val hourFormat = SimpleDateFormat("hh:mm aa", Locale.US)
            val names = arrayOfNulls<String>(slotStart.size)
            for (i in slotStart.indices) names[i] = hourFormat.format(slotStart[i].time) + " - " + hourFormat.format(slotEnd[i].time)
            openDropdown(names) { index ->
                selectedSlot = index
                findViewById<TextView>(R.id.slotValue).text = names[index]
            }
        }

        findViewById<FrameLayout>(R.id.attendeeFrameLayout).setOnClickListener {
            // From 1 up to the room's capacity (at least 1).
            val limit = if (CreateBookingDetailsActivity.attendeeLimit > 0) CreateBookingDetailsActivity.attendeeLimit.toInt() else 1
            val names = arrayOfNulls<String>(limit)
            for (i in 0 until limit) names[i] = (i + 1).toString()
            openDropdown(names) { index ->
                CreateBookingDetailsActivity.attendeeRoom = (index + 1).toLong()
                findViewById<TextView>(R.id.attendeeValue).text = names[index]
            }
        }

        findViewById<FrameLayout>(R.id.authFrameLayout).setOnClickListener {
            // Only the first entry of authArray is handed over, so the next screen opens on the
            // current person, or empty.
            CreateAddAuthPersonActivity.authObject =
                if (CreateBookingDetailsActivity.authArray.length() > 0) CreateBookingDetailsActivity.authArray.getJSONObject(0) else null
            CreateAddAuthPersonActivity.authDelete = false
            val intent = Intent(this, CreateAddAuthPersonActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<Button>(R.id.proceedButton).setOnClickListener { proceed() }

        // Edit mode relabels the button and fetches the booking by its uuid. Otherwise it fetches
        // the non-deleted categories of the selected residence.
        if (editBookingUUID != null) {
            findViewById<TextView>(R.id.proceedButton).text = "Update"
            SetupActivity.refreshUUID(this)
            RetrofitListAPI.checkBookingAPI(this, this, "((uuid=$editBookingUUID))", true)
        } else {
            RetrofitListAPI.facilityListAPI(this, this, "((deleted_at is null) AND (residence_uuid=${HomeFragment.selectedResidenceUUID}))", true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The preview submitted or cancelled the booking: this step closes too.
        if (CreateBookingDetailsActivity.bookingSubmited) {
            // Resetting the flag keeps it from closing the next booking screen as well.
            CreateBookingDetailsActivity.bookingSubmited = false
            finish()
            overridePendingTransition(0, 0)
            return
        }
        // Back from the authorised person screen.
        if (CreateAddAuthPersonActivity.authDelete) {
            // A delete wins over a returned person. Whichever applies is cleared, so it is
            // consumed only once.
            CreateBookingDetailsActivity.authArray = JSONArray()
            CreateAddAuthPersonActivity.authDelete = false
        } else if (CreateAddAuthPersonActivity.authObject != null) {
            CreateBookingDetailsActivity.authArray = JSONArray().put(CreateAddAuthPersonActivity.authObject)
            CreateAddAuthPersonActivity.authObject = null
        }
        // The name shown always comes from the first entry of authArray, and the whole row appears
        // only when an authorised person is required.
        findViewById<TextView>(R.id.authValue).text =
            if (CreateBookingDetailsActivity.authArray.length() > 0) CreateBookingDetailsActivity.authArray.getJSONObject(0).optString("name") else ""
        findViewById<LinearLayout>(R.id.authLinearLayout).visibility =
            if (CreateBookingDetailsActivity.authorisedRequired) View.VISIBLE else View.GONE

        // Back from the room details screen with a room selected: its date and slot were cleared.
        if (scrollDown) {
            scrollDown = false
            // The adapter is refreshed so the list shows the new selection.
            roomsAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.roomValue).text = CreateBookingDetailsActivity.roomName
            findViewById<TextView>(R.id.attendeeValue).text = CreateBookingDetailsActivity.attendeeRoom.toString()
            clearSlot()
            // Posting the scroll lets it run after layout, once the content's full height is
            // known.
            findViewById<NestedScrollView>(R.id.nestedScrollView).post {
                findViewById<NestedScrollView>(R.id.nestedScrollView).fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /** The date picked in CalendarDialog. */
    override fun onResult(startCalendar: Calendar?, endCalendar: Calendar?) {
        // A null start keeps the previous date and slot untouched.
        if (startCalendar == null) return
        selectedDate = startCalendar
        findViewById<TextView>(R.id.dateValue).text = SimpleDateFormat("dd MMM yyyy", Locale.US).format(startCalendar.time)
        // startDate is the local calendar day in yyyy-MM-dd form; it goes to BookingLimit and
        // EditBooking.
        CreateBookingDetailsActivity.startDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startCalendar.time)
        // A new date makes the old slot index meaningless, so it is dropped.
        selectedSlot = -1
        findViewById<TextView>(R.id.slotValue).text = ""
        // Outside edit mode, rooms are fetched again for the chosen day; in edit mode the room is
        // fixed.
        if (editBookingUUID == null) refreshRooms()
    }

    private fun clearSlot() {
        // Besides the slot, this clears the date too, so the user must pick both again.
        selectedDate = null
        selectedSlot = -1
        findViewById<TextView>(R.id.dateValue).text = ""
        findViewById<TextView>(R.id.slotValue).text = ""
    }

    /** Rooms of the category open on the picked day (today until one is picked). */
    private fun refreshRooms() {
        // Without a category, as in edit mode, no request is made.
        val category = selectedCategoryUUID ?: return
        // Until a date is picked, rooms are asked for today's date.
        val day = selectedDate ?: Calendar.getInstance()
        RetrofitListAPI.roomListAPI(this, this, category, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time), true)
    }

    /**
     * Slots of duration_hour:duration_min within the day's operating hours (local time). The
     * per-day hours come from the selected room; the old single schedule from operate_from/to.
     * Equal from and to mean the whole day.
     */
    private fun buildSlots() {
        // The lists are cleared first, so an early return leaves no slots and the picker reports
        // none for the day.
        slotStart.clear()
        slotEnd.clear()
        val date = selectedDate ?: return
        // Example: "MONDAY". h.day must equal this upper-case English name for a day's hours to be
        // used.
        val dayName = SimpleDateFormat("EEEE", Locale.US).format(date.time).uppercase()
        val ranges = ArrayList<Pair<String, String>>()
        val hours = CreateBookingRoomDetailsActivity.room_operating_hours
        // The old single schedule takes precedence whenever both of its hours are set, even if
        // per-day hours exist.
        if (!CreateBookingRoomDetailsActivity.old_start_hour.isNullOrEmpty() && !CreateBookingRoomDetailsActivity.old_end_hour.isNullOrEmpty()) {
            ranges.add(Pair(CreateBookingRoomDetailsActivity.old_start_hour!!, CreateBookingRoomDetailsActivity.old_end_hour!!))
        } else if (hours != null) {
            for (h in hours) {
                // A null is_operating counts as operating; only an explicit false skips the day.
                if (h.day == dayName && h.is_operating != false && h.operating_from != null && h.operating_to != null) {
                    ranges.add(Pair(h.operating_from, h.operating_to))
                }
            }
        }
        // Example: 1 hour 30 minutes gives 90. A zero or negative duration falls back to 60
        // minutes.
        var length = (CreateBookingDetailsActivity.slotHour * 60 + CreateBookingDetailsActivity.slotMin).toInt()
        if (length <= 0) length = 60
        for (range in ranges) {
            val from = minuteOfDay(range.first)
            var to = minuteOfDay(range.second)
            if (from < 0 || to < 0) continue
            // A range that reaches past midnight wraps. Example: 22:00 to 02:00 gives from 1320
            // and to 120 + 1440 = 1560. Equal times give a full 1440-minute day.
            if (to <= from) to += 24 * 60
            var start = from
            // Only whole slots are kept. Example: 09:00 to 17:30 at 60 minutes gives from 540 and
            // to 1050, so starts run 540 to 960 for 8 slots, the last 16:00 to 17:00. The
            // remaining 30 minutes are dropped.
            while (start + length <= to) {
                val s = date.clone() as Calendar
                // The day is set to midnight and then the minutes are added, so starts past 1440
                // roll into the next calendar day.
                s.set(Calendar.HOUR_OF_DAY, 0)
                s.set(Calendar.MINUTE, 0)
                s.set(Calendar.SECOND, 0)
                s.set(Calendar.MILLISECOND, 0)
                s.add(Calendar.MINUTE, start)
                val e = s.clone() as Calendar
                e.add(Calendar.MINUTE, length)
                slotStart.add(s)
                slotEnd.add(e)
                start += length
            }
        }
    }

    /** Minutes after midnight of the "HH:mm" in "yyyy-MM-dd HH:mm:ss" or "HH:mm:ss"; -1 if none. */
    private fun minuteOfDay(value: String): Int {
        // The pattern is anchored at the end, so only the trailing time counts and seconds are
        // ignored. Example: "09:30:00" or "2:05" gives 570 or 125; a value without a time gives
        // -1.
        val match = Regex("(\\d{1,2}):(\\d{2})(:\\d{2})?$").find(value.trim()) ?: return -1
        return match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
    }

    private fun proceed() {
        // The checks run in screen order, and only the first failing one is reported.
        if (selectedCategoryUUID == null && editBookingUUID == null) {
            showToastMessage("Please choose a category")
            return
        }
        if (CreateBookingDetailsActivity.selectedRoom.isEmpty()) {
            showToastMessage("Please choose a room")
            return
        }
        if (selectedDate == null) {
            showToastMessage(getString(R.string.error_date))
            return
        }
        // The upper bound matters because buildSlots may have shrunk the list since the slot was
        // chosen.
        if (selectedSlot < 0 || selectedSlot >= slotStart.size) {
            showToastMessage("Please choose a time slot")
            return
        }
        if (CreateBookingDetailsActivity.authorisedRequired && CreateBookingDetailsActivity.authArray.length() == 0) {
            showToastMessage("Please add the authorised person")
            return
        }

        // Times go to the server in UTC; the preview shows them in local time.
        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Example: a 09:00 slot on a device in UTC+8 is sent as 01:00:00.
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        CreateBookingDetailsActivity.startTime = utcFormat.format(slotStart[selectedSlot].time)
        CreateBookingDetailsActivity.endTime = utcFormat.format(slotEnd[selectedSlot].time)
        // The display strings keep the device's time zone.
        CreateBookingDetailsActivity.displayDate = SimpleDateFormat("dd MMM yyyy", Locale.US).format(slotStart[selectedSlot].time)
        CreateBookingDetailsActivity.displayStart = SimpleDateFormat("hh:mm aa", Locale.US).format(slotStart[selectedSlot].time)
        CreateBookingDetailsActivity.displayEnd = SimpleDateFormat("hh:mm aa", Locale.US).format(slotEnd[selectedSlot].time)

        if (editBookingUUID != null) {
            // Edits skip the booking-limit check and the preview, and are submitted straight from
            // here.
            editBooking()
            return
        }
        // This is reached only outside edit mode, where the first check already required a
        // category.
        RetrofitListAPI.bookingLimitAPI(this, this, selectedCategoryUUID!!, CreateBookingDetailsActivity.startDate,
            CreateBookingDetailsActivity.selectedRoom, true)
    }

    private fun editBooking() {
        val array = JSONArray()
        // Attendees are sent as generated guests with random uuids. Example: attendeeRoom 3 gives
        // "Guest 0", "Guest 1" and "Guest 2".
        for (i in 0 until CreateBookingDetailsActivity.attendeeRoom) {
            val jsonObject = JSONObject()
            jsonObject.put("uuid", UUID.randomUUID().toString())
            jsonObject.put("name", "Guest $i")
            array.put(jsonObject)
        }
        var authName = ""
        var authIC = ""
        var authMobile = ""
        if (CreateBookingDetailsActivity.authArray.length() > 0) {
            val values = CreateBookingDetailsActivity.authArray.getJSONObject(0)
            // getString throws a JSONException when a key is missing. loadBooking always puts all
            // three keys.
            authName = values.getString("name")
            authIC = values.getString("ic_passort")
            authMobile = values.getString("phone_number")
            SetupActivity.refreshUUID(this)
            val residenceUUID = HomeFragment.selectedResidenceUUID
            // An empty IC, as after loading a booking, is sent empty and not encrypted.
            if (authIC.isNotEmpty()) {
                // As in the preview: the residence UUID doubled gives the IV (16 chars), doubled
                // again the key (32 chars).
                val key = residenceUUID + residenceUUID
                val keyFinal = key + key
                authIC = AESUtil.encrypt(authIC, key.substring(0, 16), keyFinal.substring(0, 32))
            }
        }
        RetrofitListAPI.editbookingAPI(this, this, editBookingUUID!!, CreateBookingDetailsActivity.startDate,
            CreateBookingDetailsActivity.startTime, CreateBookingDetailsActivity.endTime, array, authName, authIC, authMobile, true)
    }

    private fun openDropdown(displayArray: Array<String?>, onSelected: (Int) -> Unit) {
        // With nothing to show, no dialog opens and onSelected is never called.
        if (displayArray.isEmpty()) {
            return
        }
        val dropdownView: View? = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
        val dropdownDialog = Dialog(this, R.style.DialogTheme2)
        dropdownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dropdownDialog.setContentView(dropdownView!!)
        dropdownDialog.window!!.setGravity(Gravity.BOTTOM)
        dropdownDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dropdownDialog.show()
        // The font is applied after show, once the dialog's views are attached.
        Calligrapher(this).setViewFont(dropdownView)
        val numberPicker = dropdownDialog.findViewById<NumberPicker>(R.id.numberPicker)
        val selectView = dropdownDialog.findViewById<View>(R.id.selectView)
        val cancelTextView = dropdownDialog.findViewById<TextView>(R.id.cancelTextView)

        // The value-change listener fires only on a scroll, so select without scrolling picks the
        // first entry.
        var selectedIndex = 0
        cancelTextView.setOnClickListener { dropdownDialog.dismiss() }
        numberPicker.minValue = 0
        // Example: three names give picker values 0 to 2, and each value is the index passed to
        // onSelected.
        numberPicker.maxValue = displayArray.size - 1
        numberPicker.displayedValues = displayArray
        numberPicker.setOnValueChangedListener { _, _, newVal -> selectedIndex = newVal }
        selectView.setOnClickListener {
            onSelected(selectedIndex)
            dropdownDialog.dismiss()
        }
    }

    /** The booking being edited: its room, date, slot and people. */
    private fun loadBooking(resource: Resource) {
        // This is called only from the CheckBooking response.
        val room = resource.rooms_by_room_uuid
        CreateBookingDetailsActivity.selectedRoom = resource.room_uuid ?: ""
        CreateBookingDetailsActivity.roomName = room?.name ?: ""
        CreateBookingDetailsActivity.floorName = room?.floor ?: ""
        CreateBookingDetailsActivity.slotHour = room?.duration_hour ?: 0L
        CreateBookingDetailsActivity.slotMin = room?.duration_min ?: 0L
        CreateBookingDetailsActivity.attendeeLimit = room?.capacity ?: 1L
        // A missing visitor list counts as 1, but an empty list gives 0.
        CreateBookingDetailsActivity.attendeeRoom = resource.visitors_by_booking_uuid?.size?.toLong() ?: 1L
        CreateBookingDetailsActivity.sharedRoom = room?.is_shared ?: false
        // The old hours are replaced only when operate_from is non-empty; otherwise values from an
        // earlier room stay.
        if (!room?.operate_from.isNullOrEmpty()) {
            CreateBookingRoomDetailsActivity.old_start_hour = room?.operate_from
            CreateBookingRoomDetailsActivity.old_end_hour = room?.operate_to
        }
        // A stored authorised person makes one required, so proceed will demand it.
        if (!resource.auth_person_name.isNullOrEmpty()) {
            CreateBookingDetailsActivity.authorisedRequired = true
            val auth = JSONObject()
            auth.put("uuid", UUID.randomUUID().toString())
            auth.put("name", resource.auth_person_name)
            // The stored IC is encrypted; it is entered again to change it.
            auth.put("ic_passort", "")
            auth.put("phone_number", resource.auth_contact_number ?: "")
            CreateBookingDetailsActivity.authArray = JSONArray().put(auth)
        }
        findViewById<TextView>(R.id.categoryValue).text = resource.types_by_type_uuid?.name ?: ""
        findViewById<TextView>(R.id.roomValue).text = CreateBookingDetailsActivity.roomName
        findViewById<TextView>(R.id.attendeeValue).text = CreateBookingDetailsActivity.attendeeRoom.toString()
        // The room list is hidden because an edited booking keeps its room.
        findViewById<RecyclerView>(R.id.roomRecyclerView).visibility = View.GONE

        // Without a start time the method stops here, and the onResume call at the end does not
        // run.
        val start = resource.start_time ?: return
        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        try {
            date = utcFormat.parse(start)
        } catch (e: ParseException) {
            // If parsing fails, date stays null and no date or slot is preset.
            e.printStackTrace()
        }
        if (date != null) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            // onResult sets the date and startDate and clears the slot. In edit mode it does not
            // refresh rooms.
            onResult(calendar, null)
            buildSlots()
            for (i in slotStart.indices) {
                // The match is on exact millis. If the room's hours or duration no longer yield
                // that start, nothing is selected and the user must pick a slot.
                if (slotStart[i].timeInMillis == calendar.timeInMillis) {
                    selectedSlot = i
                    val hourFormat = SimpleDateFormat("hh:mm aa", Locale.US)
                    findViewById<TextView>(R.id.slotValue).text = hourFormat.format(slotStart[i].time) + " - " + hourFormat.format(slotEnd[i].time)
                }
            }
        }
        // onResume is called directly so the authorised person's name and row visibility reflect
        // the authArray just built.
        onResume()
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body can be read only once, so it is read here for every api name.
            val responseString = response!!.body()!!.string()
            when (api) {
                "FacilityList" -> {
                    val pojo = gson.fromJson(responseString, RetrofitPOJO::class.java)
                    // The category picker reads this list each time it opens, so no refresh is
                    // needed.
                    categoryObject.clear()
                    for (item in pojo.resource ?: listOf()) {
                        categoryObject.add(CreateBookingObject(item.uuid, item.name, item.files_by_file_uuid?.uuid,
                            item.max_limit_booking, item.max_limit_period, item.max_frequency_booking, item.max_frequency_period,
                            item.min_advance_booking, item.max_advance_booking))
                    }
                }
                "OldRoomList" -> {
                    val pojo = gson.fromJson(responseString, RetrofitPOJO::class.java)
                    roomsObject.clear()
                    for (item in pojo.resource ?: listOf()) {
                        roomsObject.add(CreateBookingRoomsObject(item.uuid, item.name, item.price_per_slot, item.duration_hour,
                            item.duration_min, item.room_images_by_room_uuid?.firstOrNull()?.file_uuid, item.capacity))
                    }
                    // The same list is passed back in and then notified, and the empty label shows
                    // when no room is open.
                    roomsAdapter.updateModel(roomsObject)
                    roomsAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.emptyRoomTextView).visibility = if (roomsObject.isEmpty()) View.VISIBLE else View.GONE
                }
                "BookingLimit" -> {
                    // The server accepts this booking: on to the preview, which submits it.
                    CreateBookingDetailsActivity.bookingDetailsUUID = null
                    val intent = Intent(this, CreateBookingDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                "CheckBooking" -> {
                    val pojo = gson.fromJson(responseString, RetrofitPOJO::class.java)
                    // Only the first result is used; with none, nothing on screen changes.
                    val resource = pojo.resource?.firstOrNull()
                    if (resource != null) loadBooking(resource)
                }
                "EditBooking" -> {
                    showToastMessage("Booking successfully updated")
                    // Clearing the uuid makes the next open of this screen create a new booking.
                    editBookingUUID = null
                    finish()
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        } else {
            // Any failed call, whatever its api name, goes to the shared error handler.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
}
