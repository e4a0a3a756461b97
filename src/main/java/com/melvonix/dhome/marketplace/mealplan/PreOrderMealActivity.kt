/*
 * Runs the screen where a user builds a pre-ordered meal plan for one child in a chosen category,
 * then hands it to a summary screen. The picks for child, duration, term and dates are held in
 * fields. A finished date range, whether it comes from the calendar or from a term, passes through
 * onResult to refreshMealPlan, which requests the product list. Every network reply comes back to
 * onResponseAPI, which branches on the api name to fill the child list, excluded dates, term
 * picker, product list and cart badge. The proceed button copies the picks into static fields of
 * PreOrderMealSummaryActivity before starting it.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_pre_order_meal.*
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Network replies arrive in onResponseAPI and calendar picks arrive in onResult. Both can replace
 * the selection state below, so a later reply overwrites an earlier one.
 */
class PreOrderMealActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * Holds objects with "uuid", "name" and "year_id". It is rebuilt by each GetStudent reply, and
     * the child dropdown indexes into it.
     */
    var selectedChildList = JSONArray()
    /**
     * Holds objects with id, termName, schoolTermId, dateFrom and dateTo. It is rebuilt by each
     * GetTermList reply.
     */
    private var selectedTermList = JSONArray()
    var selectedChildName: String? = null
    var selectedChildUUID: String? = null
    var selectedChildYearID: String? = null
    private var selectedTerm: String? = null
    var selectedTermUUID: String? = null
    var selectedDuration: String? = null
    var selectedDurationUUID: String? = null
    /**
     * Both dates are kept as "yyyy-MM-dd HH:mm:ss" text. The start is pinned to 00:00:00 and the
     * end to 23:59:59, so a range covers whole days.
     */
    private var selectedEndDate: String? = null
    private var selectedStartDate: String? = null
    /**
     * Running sum for the cart badge. It is summed across every resource in one ShoppingCart
     * reply.
     */
    private var shoppingCartQuantities: Long = 0
    /**
     * The list the adapter shows. It is cleared and refilled in place, and then passed to
     * updateModel.
     */
    private var preOrderMealObject = ArrayList<PreOrderMealObject>()
    private lateinit var preOrderMealAdapter: PreOrderMealAdapter
    /**
     * Holds excluded days as "dd-MM-yyyy" strings from GetExcludeDate. They are passed to both
     * calendar openings.
     */
    private var calendarOffDayArray = JSONArray()
    /**
     * Stays null until onResume first registers the receiver. The null check stops a second
     * registration on later resumes.
     */
    private var updateReceiver: UpdateReceiver? = null

    /**
     * Static state shared with other screens. The selectedCategory fields are read here but never
     * assigned in this class, so they must already hold the category before onCreate. The product
     * reply dereferences selectedCategoryPrice with !!.
     */
    companion object {
        var selectedCategoryUUID: String? = null
        var selectedCategoryName: String? = null
        var selectedCategoryPrice: Double? = null

        /**
         * The total price is totalDays times the category price. For example, 20 days at 5.5 gives
         * 110.0.
         */
        var selectedTotaldays: Long = 0
        var selectedTotalPrice: Double = 0.0
        /**
         * These are parallel arrays of product ids and names from the product reply. A non-empty
         * id array is what lets proceed continue, and it also makes refreshMealPlan skip its
         * fetch.
         */
        var selectedMealOrderUUID = JSONArray()
        var selectedMealOrder = JSONArray()

        /**
         * These are the current range bounds. onResult fetches the plan only when both are set.
         */
        var rangeStartCalendar: Calendar? = null
        var rangeEndCalendar: Calendar? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is created before any listener can fire, because resetMealPlan uses the
        // lateinit adapter.
        setContentView(R.layout.activity_pre_order_meal)
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        initialHeader()

        preOrderMealAdapter = PreOrderMealAdapter(this, this, preOrderMealObject, this.recyclerView)
        this.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        this.recyclerView.adapter = preOrderMealAdapter
        this.recyclerView.isNestedScrollingEnabled = true

        // The student list and the excluded dates load at start. Their replies fill
        // selectedChildList and calendarOffDayArray.
        RetrofitListAPI.getStudentAPI(this, this, "", true)

        RetrofitListAPI.mpExcludeDateAPI(this, this, true)

        // The names array is built in the same order as selectedChildList, so the picked index
        // maps back to the same child object. With no children, openDropdown shows nothing.
        childFrameLayout.setOnClickListener {
            val childNames = arrayOfNulls<String>(selectedChildList.length())
            for (i in 0 until selectedChildList.length()) {
                childNames[i] = selectedChildList.getJSONObject(i).optString("name")
            }
            openDropdown(childNames) { index ->
                val childJSON = selectedChildList.getJSONObject(index)
                selectedChildUUID = childJSON.optString("uuid")
                selectedChildName = childJSON.optString("name")
                selectedChildYearID = childJSON.optString("year_id")
                this.childValue.text = selectedChildName
                // Changing the child clears the meal plan but does not fetch it again. The stored
                // dates are kept, and only a new date or term pick requests products.
                resetMealPlan()
            }
        }

        // The duration's "UUID" is the display word in lower case ("day", "month" or "term"). Changing
        // duration drops any chosen term and resets the plan.
        durationFrameLayout.setOnClickListener {
            val durations = arrayOf<String?>("Day", "Month", "Term")
            openDropdown(durations) { index ->
                selectedDuration = durations[index]
                selectedDurationUUID = durations[index]!!.lowercase()
                // Only the term is cleared here. Any start and end dates chosen earlier stay
                // stored.
                selectedTermUUID = null
                selectedTerm = null
                this.durationValue.text = selectedDuration
                if (selectedDuration == "Term") {
                    this.termCardView.visibility = View.VISIBLE
                } else {
                    this.termCardView.visibility = View.GONE
                }
                resetMealPlan()
            }
        }

        // The term list is requested fresh on each tap. Its picker is built later, in the
        // GetTermList branch, once the reply arrives.
        termFrameLayout.setOnClickListener {
            RetrofitListAPI.mpCashlessTermListAPI(this, this, selectedCategoryUUID, true)
        }
        dateFrameLayout.setOnClickListener {
            // The calendar is offered only while the term card is hidden and a duration is set.
            // Month passes true and Day passes false as the fifth argument, and both pass the
            // excluded days. The pick comes back through onResult.
            if (termCardView!!.visibility == View.GONE) {
                if (selectedDuration != null) {
                    if (selectedDuration == "Month") {
                        CalendarDialog.openCalendar(this, this, this, CalendarDialog.DATE, true, JSONArray(), calendarOffDayArray, 0, 0, 0, 0)
                    }
                    if (selectedDuration == "Day") {
                        CalendarDialog.openCalendar(this, this, this, CalendarDialog.DATE, false, JSONArray(), calendarOffDayArray, 0, 0, 0, 0)
                    }
                }
            }
        }
        // A term is not required, even for the Term duration. Dates are required, and a term pick
        // sets them.
        proceedButton.setOnClickListener {
            val orderChecking: Boolean
            orderChecking = selectedMealOrderUUID.length() != 0

            val checking: Boolean
            checking = (selectedDurationUUID != null && selectedStartDate != null && selectedEndDate != null && selectedChildUUID != null && orderChecking)

            // The summary screen reads the picks from its static fields, so they are all assigned
            // before the intent starts it.
            if (checking) {
                PreOrderMealSummaryActivity.meal_order_meal_uuid = selectedMealOrderUUID
                PreOrderMealSummaryActivity.meal_order_meal_name = selectedMealOrder
                PreOrderMealSummaryActivity.meal_order_duration_uuid = selectedDurationUUID
                PreOrderMealSummaryActivity.meal_order_duration_name = selectedDuration
                PreOrderMealSummaryActivity.meal_order_term_uuid = selectedTermUUID
                PreOrderMealSummaryActivity.meal_order_term_name = selectedTerm
                PreOrderMealSummaryActivity.meal_order_start_date = selectedStartDate
                PreOrderMealSummaryActivity.meal_order_end_date = selectedEndDate
                PreOrderMealSummaryActivity.meal_order_total_days = selectedTotaldays
                PreOrderMealSummaryActivity.meal_order_total_price = selectedTotalPrice
                PreOrderMealSummaryActivity.meal_order_child_uuid = selectedChildUUID

                val intent = Intent(this, PreOrderMealSummaryActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                // The toast names the first missing pick, checked in this order. For example, with
                // a child and a duration but no dates, the meal list is still empty, so the meal
                // message shows rather than the date message.
                if (selectedChildUUID == null) {
                    showToastMessage(getString(R.string.error_child))
                } else if (selectedMealOrderUUID.length() == 0) {
                    showToastMessage(getString(R.string.error_meal))
                } else if (selectedDurationUUID == null) {
                    showToastMessage(getString(R.string.error_duration))
                } else if (selectedStartDate == null) {
                    showToastMessage(getString(R.string.error_date))
                } else if (selectedEndDate == null) {
                    showToastMessage(getString(R.string.error_date))
                }
            }
        }
    }

    /**
     * The receiver is registered again on each resume, but only the first call does anything. It
     * is unregistered only in onDestroy.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        // The flag is reset before the payment gateway opens, so this redirect happens once per
        // flag. This screen then finishes.
        if (CashlessPaymentGatewayActivity.cashless_created) {
            CashlessPaymentGatewayActivity.cashless_created = false
            val intent = Intent(this, CashlessPaymentGatewayActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            // The cart badge is hidden first. It reappears only when the cart reply reports items.
            this.rightIcon4badge.visibility = View.GONE
            refreshShoppingCart()

            // This closes with no transition animation. The flag is left as it is.
            if (DeliveryDetailsActivity.backtoMart) {
                finish()
                overridePendingTransition(0, 0)
            }

            if (OrchestraMessagingService.newMarketPlaceMessage) {
                this.rightIcon1badge.visibility = View.VISIBLE
            } else {
                this.rightIcon1badge.visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initialHeader() {
        // The title comes from the static category name, so it is empty if none was set before
        // launch.
        this.headerTitle.text = selectedCategoryName

        this.leftIcon.visibility = View.VISIBLE
        this.rightIcon1.visibility = View.VISIBLE
        // The second icon is hidden and its click listener does nothing.
        this.rightIcon2.visibility = View.GONE
        this.rightIcon3.visibility = View.VISIBLE
        this.rightIcon4.visibility = View.VISIBLE

        this.leftIcon.setImageResource(R.drawable.ic_back)
        this.rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        this.rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        this.rightIcon3.setImageResource(R.drawable.ic_history_blue)
        this.rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this, this.leftIcon, R.color.blackColor)

        this.leftIcon.setOnClickListener {
            onBackPressed()
        }
        this.rightIcon1.setOnClickListener {
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        this.rightIcon2.setOnClickListener { }
        this.rightIcon3.setOnClickListener {
            val intent = Intent(this, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        this.rightIcon4.setOnClickListener {
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    // Shows the bottom number-picker dropdown and reports the chosen index.
    private fun openDropdown(displayArray: Array<String?>, onSelected: (Int) -> Unit) {
        // An empty array returns early, because maxValue would otherwise become -1.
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
        Calligrapher(this).setViewFont(dropdownView)
        val numberPicker = dropdownDialog.findViewById<NumberPicker>(R.id.numberPicker)
        val selectView = dropdownDialog.findViewById<View>(io.dhome.android.R.id.selectView)
        val cancelTextView = dropdownDialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

        // The index starts at 0, so pressing select without scrolling picks the first entry.
        var selectedIndex = 0
        cancelTextView.setOnClickListener { dropdownDialog.dismiss() }
        numberPicker.minValue = 0
        numberPicker.maxValue = displayArray.size - 1
        numberPicker.displayedValues = displayArray
        numberPicker.setOnValueChangedListener { _, _, newVal -> selectedIndex = newVal }
        selectView.setOnClickListener {
            onSelected(selectedIndex)
            dropdownDialog.dismiss()
        }
    }

    /**
     * The fetch runs only when no meals are held. onResult clears the meal arrays just before
     * calling here, so a fresh range passes this check. Both dates lose their time part before
     * sending. Day and Month send an empty term uuid.
     */
    private fun refreshMealPlan() {
        if (selectedMealOrderUUID.length() == 0 && selectedCategoryUUID != null) {
            if (selectedStartDate != null && selectedEndDate != null && selectedChildYearID != null && selectedDurationUUID != null) {
                val start = changeTime(selectedStartDate!!, "yyyy-MM-dd")
                val end = changeTime(selectedEndDate!!, "yyyy-MM-dd")
                val termUUID = if (selectedTermUUID == null) "" else selectedTermUUID
                RetrofitListAPI.mpCashlessProductListAPI(this, this, selectedCategoryUUID!!, selectedChildYearID!!, selectedDurationUUID!!, start, end, termUUID!!, true)
            }
        }
    }

    private fun refreshShoppingCart() {
        RetrofitListAPI.mpShoppingCartAPI(this, this)
    }

    /**
     * This clears the static meal state and the shown list. The total label is set to the
     * formatted zero, and the empty page always ends up visible because the list was just cleared.
     */
    internal fun resetMealPlan() {
        selectedMealOrderUUID = JSONArray()
        selectedMealOrder = JSONArray()
        selectedTotaldays = 0
        selectedTotalPrice = 0.0

        val totalFormat = BaseMarketplace.changePriceValue(selectedTotalPrice.toString())
        this.totalLabel.text = "Total : $totalFormat"

        preOrderMealObject.clear()
        preOrderMealAdapter.updateModel(preOrderMealObject)
        preOrderMealAdapter.notifyDataSetChanged()

        this.empty_page_view.visibility = View.GONE
        if (preOrderMealObject.isEmpty()) {
            this.empty_page_view.visibility = View.VISIBLE
        }
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body stream can be read only once, so it is read into a string here and each
            // branch parses that string again.
            val originJSON = response!!.body()!!.string()

            if (api == "ShoppingCart") {
                this.rightIcon4badge.visibility = View.GONE
                val resultsPOJO = gson.fromJson(originJSON, MarketPlacePOJO::class.java)

                // shoppingCartQuantities is reset once, so the badge shows the total of every
                // resource that had products. A resource with no product options, or an empty
                // resource list, falls back to the ListCart call.
                shoppingCartQuantities = 0
                for (j in resultsPOJO.resource.indices) {
                    val resource = resultsPOJO.resource[j]

                    if (resource.mp_product_options_by_mp_order_products.isEmpty()) {
                        // This call can go out once for each resource without product options.
                        // Each ListCart reply then overwrites the badge with its own count.
                        RetrofitListAPI.mpCartListAPI(this, this, false)
                    } else {
                        for (k in resource.mp_order_products_by_order_uuid.indices) {
                            val data = resource.mp_order_products_by_order_uuid[k]
                            shoppingCartQuantities += data.quantity.toLong()
                        }
                        if (shoppingCartQuantities > 0) {
                            this.rightIcon4badge.text = shoppingCartQuantities.toString()
                            // The badge is capped at two digits. For example, 120 becomes "99+"
                            // while 99 stays as it is.
                            if (this.rightIcon4badge.text.length > 2) {
                                this.rightIcon4badge.text = "99+"
                            }
                            this.rightIcon4badge.visibility = View.VISIBLE
                        }
                    }
                }
                if (resultsPOJO.resource.isEmpty()) {
                    RetrofitListAPI.mpCartListAPI(this, this, false)
                }
            }

            if (api == "ListCart") {
                val errorPOJO = gson.fromJson(originJSON, RetrofitDataPOJOStatus::class.java)
                // The list is parsed only when BaseMarketplace.errorMessage returns true.
                if (BaseMarketplace.errorMessage(this, errorPOJO)) {
                    val resultsPOJO = gson.fromJson(originJSON, RetrofitDataPOJOArray::class.java)
                    var likeItem = 0L
                    for (i in resultsPOJO.data!!.indices) {
                        val data = resultsPOJO.data!![i]
                        if (data.orderUuid != null) {
                            // Only items with an orderUuid are counted. The quantity is read as
                            // text, so "2.0" becomes "2" before the conversion to a number.
                            likeItem += data.quantity.toString().replace(".0", "").toInt()
                        }
                    }
                    if (likeItem > 0) {
                        this.rightIcon4badge.text = likeItem.toString()
                        if (this.rightIcon4badge.text.length > 2) {
                            this.rightIcon4badge.text = "99+"
                        }
                        this.rightIcon4badge.visibility = View.VISIBLE
                    }
                }
            }

            if (api == "GetStudent") {
                // The list is rebuilt from scratch. It keeps only children that are not deleted
                // and whose school uuid matches HomeFragment.selectedResidenceUUID.
                selectedChildList = JSONArray()
                val retrofitPOJODataArray = gson.fromJson(originJSON, RetrofitPOJODataArray::class.java)

                for (i in retrofitPOJODataArray.data!!.indices) {
                    val student = retrofitPOJODataArray.data!![i]
                    val student_school_uuid = student.school_uuid
                    val student_uuid = student.student_uuid
                    var name = student.student_name
                    val yearID = student.year_id
                    val deleted = student.deleted_at

                    if (name == null || name.isEmpty()) {
                        name = "No name"
                    }

                    if (deleted == null && student_school_uuid == HomeFragment.selectedResidenceUUID) {
                        val childJSON = JSONObject()
                        childJSON.put("uuid", student_uuid)
                        childJSON.put("name", name)
                        childJSON.put("year_id", yearID)
                        // The first matching child is chosen automatically only when none is
                        // chosen yet. An existing choice survives a reload, and no plan reset
                        // happens here.
                        if (selectedChildUUID == null || selectedChildUUID!!.isEmpty()) {
                            selectedChildUUID = student_uuid
                            selectedChildName = name
                            selectedChildYearID = yearID
                            this.childValue.text = selectedChildName
                        }
                        selectedChildList.put(childJSON)
                    }
                }
            }


            if (api == "GetTermList") {
                var selectedValue: String? = null
                val errorPOJO = gson.fromJson(originJSON, RetrofitDataPOJOStatus::class.java)
                if (BaseMarketplace.errorMessage(this, errorPOJO)) {
                    val resultsPOJO = gson.fromJson(originJSON, RetrofitDataPOJOArray::class.java)
                    selectedTermList = JSONArray()
                    for (i in resultsPOJO.data!!.indices) {
                        val data = resultsPOJO.data!![i]
                        // Entries are kept only when both termName and id exist and do not read as
                        // the text "null". Numbers arrive as text such as "3.0", and ".0" is
                        // stripped from them.
                        if (data.termName != null && data.termName.toString() != "null") {
                            if (data.id != null && data.id.toString() != "null") {
                                val termJSON = JSONObject()
                                termJSON.put("id", data.id.toString().replace(".0", ""))
                                termJSON.put("termName", data.termName.toString())
                                termJSON.put("schoolTermId", data.schoolTermId.toString().replace(".0", ""))
                                termJSON.put("dateFrom", data.dateFrom.toString())
                                termJSON.put("dateTo", data.dateTo.toString())
                                selectedTermList.put(termJSON)
                            }
                        }
                    }

                    // valuesArray holds schoolTermIds and displayArray holds names, in the same
                    // order as the picker. selectedValue starts at the first schoolTermId, so
                    // selecting without scrolling picks the first term.
                    val valuesArray = arrayOfNulls<String>(selectedTermList.length())
                    val displayArray = arrayOfNulls<String>(selectedTermList.length())
                    for (i in 0 until selectedTermList.length()) {
                        val timeGson = GsonBuilder().create()
                        val scheduleTime = timeGson.fromJson(selectedTermList.getString(i), DataPOJO::class.java)
                        valuesArray[i] = scheduleTime.schoolTermId.toString().replace(".0", "")
                        displayArray[i] = scheduleTime.termName.toString()
                        if (selectedValue == null || selectedValue!!.isEmpty()) {
                            selectedValue = scheduleTime.schoolTermId.toString().replace(".0", "")
                        }
                    }

                    if (valuesArray.isNotEmpty()) {
                        val layoutInflaterAndroid = LayoutInflater.from(this)
                        val numberPickerView: View? = layoutInflaterAndroid.inflate(R.layout.v2_dialog_dropdown, null)
                        val numberPickerBuilder = Dialog(this, R.style.DialogTheme2)
                        numberPickerBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        numberPickerBuilder.setContentView(numberPickerView!!)
                        numberPickerBuilder.window!!.setGravity(Gravity.BOTTOM)
                        numberPickerBuilder.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        numberPickerBuilder.show()
                        Calligrapher(this).setViewFont(numberPickerView)
                        val numberPicker = numberPickerBuilder.findViewById<NumberPicker>(R.id.numberPicker)
                        val selectView = numberPickerBuilder.findViewById<View>(io.dhome.android.R.id.selectView)
                        val cancelTextView = numberPickerBuilder.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

                        cancelTextView.setOnClickListener { numberPickerBuilder.dismiss() }
                        numberPicker.minValue = 0
                        numberPicker.maxValue = displayArray.size - 1
                        numberPicker.displayedValues = displayArray
                        numberPicker.setOnValueChangedListener { _, _, newVal ->
                            selectedValue = valuesArray[newVal]
                        }

                        selectView.setOnClickListener {
                            for (i in 0 until selectedTermList.length()) {
                                val timeGson = GsonBuilder().create()
                                val scheduleTime = timeGson.fromJson(selectedTermList.getString(i), DataPOJO::class.java)
                                // The term is matched by schoolTermId, and the first match wins.
                                // selectedTermUUID therefore holds a schoolTermId, not the entry's
                                // id.
                                if (selectedValue == scheduleTime.schoolTermId.toString().replace(".0", "")) {
                                    selectedTermUUID = selectedValue
                                    selectedTerm = scheduleTime.termName.toString()
                                    selectedStartDate = "${scheduleTime.dateFrom} 00:00:00"
                                    selectedEndDate = "${scheduleTime.dateTo} 23:59:59"
                                    // dateFrom and dateTo must be "yyyy-MM-dd". After the time is
                                    // appended, changeTimeLong dereferences its parse result with
                                    // !!, so any other shape throws.
                                    val start = changeTimeLong(selectedStartDate!!)
                                    val end = changeTimeLong(selectedEndDate!!)
                                    rangeStartCalendar = Calendar.getInstance()
                                    rangeStartCalendar!!.timeInMillis = start
                                    rangeEndCalendar = Calendar.getInstance()
                                    rangeEndCalendar!!.timeInMillis = end
                                    this.termValue.text = selectedTerm
                                    // The term's range goes through the same onResult path as a
                                    // calendar pick. That path rebuilds the date strings and
                                    // requests the plan.
                                    onResult(rangeStartCalendar, rangeEndCalendar)
                                    numberPickerBuilder.dismiss()
                                    break
                                }
                            }
                        }
                    } else {
                        showToastMessage(getString(R.string.empty_term))
                    }
                }
            }

            if (api == "GetProductList") {
                val errorPOJO = gson.fromJson(originJSON, RetrofitDataPOJOStatus::class.java)
                if (BaseMarketplace.errorMessage(this, errorPOJO)) {
                    val resultsPOJO = gson.fromJson(originJSON, RetrofitDataPOJO::class.java)
                    // The plan and the totals are zeroed before the new reply is applied. If
                    // totalDays is null, the total stays 0.0.
                    resetMealPlan()
                    preOrderMealObject.clear()
                    selectedMealOrderUUID = JSONArray()
                    selectedMealOrder = JSONArray()
                    selectedTotaldays = 0
                    selectedTotalPrice = 0.0

                    if (resultsPOJO.data!!.totalDays != null) {
                        selectedTotaldays = resultsPOJO.data!!.totalDays!!
                        // For example, 20 days times a category price of 5.5 gives 110.0.
                        selectedTotalPrice = selectedTotaldays.toDouble() * selectedCategoryPrice!!
                    }
                    for (i in resultsPOJO.data!!.list!!.indices) {
                        val data = resultsPOJO.data!!.list!![i]
                        preOrderMealObject.add(PreOrderMealObject(data))
                        // Ids and names are added in step with preOrderMealObject, so the id array
                        // is non-empty exactly when the list is.
                        selectedMealOrderUUID.put(data.id.toString().replace(".0", ""))
                        selectedMealOrder.put(data.name.toString())
                    }
                    // The meal plan label is shown even when the list comes back empty.
                    this.mealPlanLabel.visibility = View.VISIBLE

                    preOrderMealAdapter.updateModel(preOrderMealObject)
                    preOrderMealAdapter.notifyDataSetChanged()

                    this.empty_page_view.visibility = View.GONE
                    if (preOrderMealObject.isEmpty()) {
                        this.empty_page_view.visibility = View.VISIBLE
                    }

                    val totalFormat = BaseMarketplace.changePriceValue(selectedTotalPrice.toString())
                    this.totalLabel.text = "Total : $totalFormat"
                }
            }

            if (api == "GetExcludeDate") {
                // The excluded days are cleared before the error check, so an error reply leaves
                // the array empty.
                calendarOffDayArray = JSONArray()
                val errorPOJO = gson.fromJson(originJSON, RetrofitDataPOJOStatus::class.java)
                if (BaseMarketplace.errorMessage(this, errorPOJO)) {
                    val retrofitPOJOArray = gson.fromJson(originJSON, RetrofitDataPOJOArray::class.java)
                    for (i in retrofitPOJOArray.data!!.indices) {
                        val studentData = retrofitPOJOArray.data!![i]
                        val off_day = studentData.offDay
                        // ".000Z" is stripped so the value fits the pattern in changeTimeFull.
                        // Without the Z, the time is read in the device's default zone before it
                        // is reformatted as "dd-MM-yyyy". A value that does not parse is stored
                        // unchanged.
                        val selected_date = changeTimeFull(off_day.toString().replace(".000Z", ""), "dd-MM-yyyy")
                        calendarOffDayArray.put(selected_date)
                    }
                }
            }
            if (api == "GetOrderList") {

            }
        } else {
            // The "error" field of the error body is read as a string. If that string is itself
            // JSON with a "message", the message is shown. Otherwise the raw string is shown. A
            // body that is not JSON, or has no "error" field, is logged and falls through to the
            // generic toast.
            if (response != null) {
                try {
                    val jsonObject = JSONObject(response.errorBody()!!.string())
                    val body = jsonObject.getString("error")
                    try {
                        val JSON = JSONObject(body)
                        if (JSON.has("message")) {
                            val errorMessage = JSON.getString("message")
                            showToastMessage(errorMessage)
                            return
                        }
                    } catch (e: Exception) {

                    }
                    showToastMessage(body)
                    return
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this, "JSONException", e.message)
                }
            }
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Any earlier range and meal ids are dropped first. The product list on screen stays until the
     * next product reply.
     */
    override fun onResult(startCalendar: Calendar?, endCalendar: Calendar?) {
        val displayTimeFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val displayDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        selectedEndDate = null
        selectedStartDate = null
        rangeEndCalendar = null
        rangeStartCalendar = null

        selectedMealOrder = JSONArray()
        selectedMealOrderUUID = JSONArray()
        this.mealPlanLabel.visibility = View.GONE
        this.empty_page_view.visibility = View.GONE

        var startDate = ""
        var endDate = ""
        // The display text is "dd MMM yyyy", with " - " and the end date added when an end is
        // present.
        if (endCalendar != null) {
            endDate = " - " + displayTimeFormat.format(endCalendar.time)
            selectedEndDate = displayDateFormat.format(endCalendar.time) + " 23:59:59"
            rangeEndCalendar = endCalendar
        }
        if (startCalendar != null) {
            startDate = displayTimeFormat.format(startCalendar.time)
            selectedStartDate = displayDateFormat.format(startCalendar.time) + " 00:00:00"
            rangeStartCalendar = startCalendar
        }

        this.dateValue.text = "$startDate$endDate"
        // With only a start date, as when Day is picked, the range is that single day, from
        // 00:00:00 to 23:59:59. The label shows just the start date.
        if (selectedEndDate == null && startCalendar != null) {
            selectedEndDate = displayDateFormat.format(startCalendar.time) + " 23:59:59"
            rangeEndCalendar = startCalendar
        }

        // The plan is requested only when both bounds exist. Two null calendars leave an empty
        // label and fetch nothing.
        if (rangeStartCalendar != null && rangeEndCalendar != null) {
            refreshMealPlan()
        }
    }

    /**
     * Takes "yyyy-MM-dd HH:mm:ss" and reformats it, for example with "yyyy-MM-dd" to drop the
     * time. An unparseable input is only logged, and the input is then returned unchanged.
     */
    fun changeTime(date: String, pattern: String): String {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var dateObject: Date? = null
        try {
            dateObject = inputFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return SimpleDateFormat(pattern, Locale.US).format(dateObject ?: return date)
    }

    /**
     * Returns epoch millis in the device's default zone. Unparseable input is logged, and then the
     * !! throws.
     */
    private fun changeTimeLong(date: String): Long {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var dateObject: Date? = null
        try {
            dateObject = inputFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateObject!!.time
    }

    fun changeTimeFull(date: String, pattern: String): String {
        // The input has no milliseconds or zone, so callers must strip those first.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        var dateObject: Date? = null
        try {
            dateObject = inputFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return SimpleDateFormat(pattern, Locale.US).format(dateObject ?: return date)
    }

    private fun registerReceiver() {
        // The receiver listens for the "main_ui_update" action. It is registered only once per
        // instance.
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("main_ui_update")
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    /**
     * Called only from onDestroy, so the receiver keeps running while the screen is stopped.
     */
    private fun unregisterReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
        }
    }

    private inner class UpdateReceiver : BroadcastReceiver() {
        /**
         * Only the "updateChat" status is handled. The chat badge follows the shared
         * OrchestraMessagingService flag rather than any data in the intent. Any exception is
         * swallowed.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                try {
                    val action = intent.getStringExtra("status")

                    when (action) {
                        "updateChat" -> {
                            if (OrchestraMessagingService.newMarketPlaceMessage) {
                                this@PreOrderMealActivity.rightIcon1badge.visibility = View.VISIBLE
                            } else {
                                this@PreOrderMealActivity.rightIcon1badge.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
