/*
 * Shows a read-only summary of a meal pre-order and submits it as a cashless order. The meal,
 * duration, term, dates, days and price come from the companion object's static fields and
 * PreOrderMealActivity. The child, parent, residence and year identifiers come from a student list
 * fetched in onCreate, and the proceed button does nothing until that reply fills
 * summaryStudentUUID. The proceed click builds a JSON body for the create-order API, and
 * onResponseAPI routes both replies by their api tag. A successful order passes its number and
 * uuid to CashlessPaymentGatewayActivity through that class's static fields, then closes this
 * screen.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class PreOrderMealSummaryActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {

    /**
     * These five fields stay null until the GetStudent reply finds the selected child. They are
     * then copied into the order body, so an order sent earlier would carry nulls.
     */
    private var summaryParentUUID: String? = null
    private var summaryStudentUUID: String? = null
    private var summaryResidenceUUID: String? = null
    private var summaryCategoryUUID: String? = null
    private var summaryStudentYearID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_order_meal_summary)
        StatusBarUtil.setTransparent(this@PreOrderMealSummaryActivity)
        // The light status bar flag needs API 23 (M), so older devices keep the default status bar
        // icons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this@PreOrderMealSummaryActivity).setFont(this@PreOrderMealSummaryActivity)
        initialHeader()
        // The child's name, school and year rows stay empty until this request's reply reaches
        // onResponseAPI.
        RetrofitListAPI.getStudentAPI(this@PreOrderMealSummaryActivity, this, "", true)
        findViewById<TextView>(R.id.mealTypeValue).text = PreOrderMealActivity.selectedCategoryName
        findViewById<TextView>(R.id.durationValue).text = meal_order_duration_name
        // The !! on the start and end dates throws if they were never set before this screen
        // opened. changeTime turns "yyyy-MM-dd HH:mm:ss" text into a date such as "05 Mar 2024".
        findViewById<TextView>(R.id.startDateValue).text = changeTime(meal_order_start_date!!, "dd MMM yyyy")
        findViewById<TextView>(R.id.endDateValue).text = changeTime(meal_order_end_date!!, "dd MMM yyyy")
        findViewById<TextView>(R.id.totalDayValue).text = meal_order_total_days.toString()
        findViewById<TextView>(R.id.totalLabel).text = "Total : " + BaseMarketplace.changePriceValue(meal_order_total_price.toString())
        summaryCategoryUUID = PreOrderMealActivity.selectedCategoryUUID

        // The term row is made visible only when a term uuid was chosen; the same condition later
        // decides whether termId is sent.
        if (meal_order_term_uuid != null) {
            val termView = findViewById<TableRow>(R.id.termView)
            termView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.termValue).text = meal_order_term_name
        }

        findViewById<LinearLayout>(R.id.proceedButton).setOnClickListener {

            // Both guards must pass before the click does anything. summaryStudentUUID is set only
            // after the student lookup matches meal_order_child_uuid, so a click before that
            // reply, or with no matching child, is silently ignored.
            if (meal_order_meal_uuid != null && summaryStudentUUID != null) {
                // The server gets dates as "yyyy-MM-dd", reformatted from the same stored strings
                // shown above in display form.
                val startDate = changeTime(meal_order_start_date!!, "yyyy-MM-dd")
                val endDate = changeTime(meal_order_end_date!!, "yyyy-MM-dd")
                val jsonObject = JSONObject()
                jsonObject.put("parentUuid", summaryParentUUID)
                jsonObject.put("studentUuid", summaryStudentUUID)
                jsonObject.put("residenceUuid", summaryResidenceUUID)
                jsonObject.put("categoryUuid", summaryCategoryUUID)
                jsonObject.put("yearId", summaryStudentYearID)
                // The whole JSONArray of selected meal ids is sent as productIds, and the duration
                // uuid is sent as "type".
                jsonObject.put("productIds", meal_order_meal_uuid)
                jsonObject.put("type", meal_order_duration_uuid)
                jsonObject.put("startDate", startDate)
                jsonObject.put("endDate", endDate)

                if (meal_order_term_uuid != null) {
                    jsonObject.put("termId", meal_order_term_uuid)
                }
                RetrofitListAPI.mpCashlessCreateOrderAPI(this, this, jsonObject, true)
            }
        }
    }

    /**
     * Every exit, including the one after a successful order, fades out with these animations.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initialHeader() {
        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.order_summary)
        findViewById<ImageView>(R.id.leftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon1).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon2).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon3).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon4).visibility = View.GONE

        findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)

        // Only the back icon is tinted black here.
        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.rightIcon1).setOnClickListener {

        }

        findViewById<ImageView>(R.id.rightIcon2).setOnClickListener {

        }

        findViewById<ImageView>(R.id.rightIcon3).setOnClickListener {

        }

        findViewById<ImageView>(R.id.rightIcon4).setOnClickListener {

        }
    }

    /**
     * Called for every API reply. When success is true, the body is decoded according to the api
     * tag. Otherwise the error body is turned into a toast.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        when {
            success -> {
                val gson = GsonBuilder().create()
                // An OkHttp body can be read only once, so it is read into a string here and
                // shared by both tag checks.
                val bodyString = response!!.body()!!.string()

                if (api == "GetStudent") {
                    val dataSet = gson.fromJson(bodyString, RetrofitPOJODataArray::class.java)!!
                    for (i in dataSet.data!!.indices) {
                        val residenceUUID = dataSet.data[i].school_uuid
                        val deletedDate = dataSet.data[i].deleted_at
                        // Records that are soft-deleted (deleted_at set) or belong to another
                        // residence than HomeFragment.selectedResidenceUUID are skipped.
                        if (deletedDate == null && residenceUUID == HomeFragment.selectedResidenceUUID) {
                            val studentUUID = dataSet.data[i].student_uuid
                            val parentUUID = dataSet.data[i].parent_uuid
                            var studentName = dataSet.data[i].student_name
                            val schoolName = dataSet.data[i].school_name
                            val yearID = dataSet.data[i].year_id
                            val yearName = dataSet.data[i].year_name

                            if (studentName == null || studentName.isEmpty()) {
                                studentName = "No name"
                            }

                            // Only the record whose student_uuid equals the chosen child fills the
                            // views and identifier fields. If several records match, the last one
                            // in the list wins.
                            if (meal_order_child_uuid != null && meal_order_child_uuid!! == studentUUID) {
                                findViewById<TextView>(R.id.yearValue).text = yearName
                                findViewById<TextView>(R.id.childNameValue).text = studentName
                                findViewById<TextView>(R.id.schoolNameValue).text = schoolName
                                summaryParentUUID = parentUUID
                                summaryStudentUUID = studentUUID
                                summaryStudentYearID = yearID
                                summaryResidenceUUID = residenceUUID
                            }
                        }
                    }
                }

                if (api == "CreateOrder") {
                    val dataSet = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                    // A false result from BaseMarketplace.errorMessage ends handling before the
                    // body is decoded a second time as RetrofitDataPOJO.
                    if (!BaseMarketplace.errorMessage(this, dataSet)) {
                        return
                    }
                    val dataSet2 = gson.fromJson(bodyString, RetrofitDataPOJO::class.java)

                    if (dataSet2.data != null) {
                        // The id is stringified and ".0" is stripped before toLong, so a value
                        // that prints as 1234.0 becomes 1234.
                        CashlessPaymentGatewayActivity.cashless_order_number = dataSet2.data.orderId.toString().replace(".0", "").toLong()
                        CashlessPaymentGatewayActivity.cashless_created = true
                        CashlessPaymentGatewayActivity.cashless_created_uuid = JSONArray()
                        CashlessPaymentGatewayActivity.cashless_created_uuid!!.put(dataSet2.data.orderUuid.toString().replace(".0", ""))
                        // Closing this screen after setting cashless_created and the order fields
                        // is how the result reaches CashlessPaymentGatewayActivity.
                        onBackPressed()
                    }
                }
            }
            else -> {
                if (response != null) {

                    try {
                        // The error body is expected to be JSON with an "error" string. If it is
                        // not JSON, or has no "error" key, the JSONException is logged and the
                        // generic toast below is shown.
                        val jObjError = JSONObject(response.errorBody()!!.string())
                        val errorBody = jObjError.getString("error")

                        try {
                            // The "error" value may itself be JSON. Its "message" is shown if
                            // present, otherwise the raw string is. If it is plain text, parsing
                            // fails and the raw string is shown.
                            val errorJSONObject = JSONObject(errorBody)

                            if (errorJSONObject.has("message")) {
                                showToastMessage(errorJSONObject.getString("message"))
                                return
                            }
                            else {
                                showToastMessage(errorBody)
                                return
                            }
                        }
                        catch (e: Exception) {
                            showToastMessage(errorBody)
                            return
                        }
                    }
                    catch (e: JSONException) {
                        BaseMarketplace.showLog(this, "JSONException", e.message)
                    }

                    showToastMessage("Failed to get response")
                }
                else {
                    showToastMessage("Failed to get response")
                }
            }
        }
    }

    // Reformats a "yyyy-MM-dd HH:mm:ss" date string into the given pattern
    fun changeTime(date: String, pattern: String) : String{
        // If parsing fails, calendar stays null and the elvis return at the end gives back the
        // input unchanged. A string without the time part therefore comes back in its original
        // form.
        var calendar: Date?
        val dateFormatFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        try {
            calendar = dateFormatFull.parse(date)
        } catch (e: ParseException) {
            calendar = null
            e.printStackTrace()
        }

        val finalDate = SimpleDateFormat(pattern, Locale.US)
        return finalDate.format(calendar ?: return date)
    }

    companion object {
        /**
         * These companion fields are process-wide and outlive this activity, so their values
         * remain until something overwrites them. This screen only reads them.
         */
        var meal_order_meal_uuid : JSONArray? = JSONArray()
        var meal_order_meal_name : JSONArray? = JSONArray()
        var meal_order_duration_uuid : String? = null
        var meal_order_duration_name : String? = null
        var meal_order_term_uuid : String? = null
        var meal_order_term_name : String? = null
        var meal_order_start_date : String? = null
        var meal_order_end_date : String? = null
        /**
         * meal_order_total_days is shown as text, so a null value prints as "null".
         */
        var meal_order_total_days : Long? = null
        var meal_order_total_price : Double? = null
        /**
         * meal_order_child_uuid is compared with each student_uuid in the GetStudent reply to
         * choose which child the order is for.
         */
        var meal_order_child_uuid : String? = null
    }
}
