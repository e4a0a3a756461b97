/*
 * Order summary screen for a bookstore purchase, filled from the selection held in
 * BookStoreDetailsActivity's shared fields. onCreate sets up the window, font and header, then
 * starts the student request. It fills book name, term and total at once. The child's year, name
 * and school arrive later, when onResponseAPI receives the GetStudent result and finds the
 * selected child's UUID. Request failures are turned into toast messages, and a date reformatting
 * helper is also provided.
 */
package com.melvonix.dhome.marketplace.bookstore

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartObject
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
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

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class BookStoreSummaryActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_store_summary)

        // Transparent status bar; the light-status-bar flag below needs API 23, so it is set only
        // from M upward.
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // Plain assignment replaces any other systemUiVisibility flags already set on the
            // decor view.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        //Default font of Activity
        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        // Initial header
        initialHeader()

        //Get student info
        RetrofitListAPI.getStudentAPI(this, this, "", true)

        //Update value
        val bookTypeValue: TextView = findViewById(R.id.bookTypeValue)
        bookTypeValue.setText(BookStoreDetailsActivity.bookselectedBookName)
        val termValue: TextView = findViewById(R.id.termValue)
        termValue.setText(BookStoreDetailsActivity.bookselectedTerm)

        // A positive discount price is shown as the total; zero or negative falls back to the full
        // price. The !! throws if the discount is null.
        if (BookStoreDetailsActivity.bookselectedBookPriceDiscount!! > 0) {
            val totalLabel: TextView = findViewById(R.id.totalLabel)
            // The price is turned into a string and formatted by changePriceValue, then prefixed
            // with "Total : ".
            totalLabel.setText("Total : " + BaseMarketplace.changePriceValue(BookStoreDetailsActivity.bookselectedBookPriceDiscount.toString()))
        } else {
            val totalLabel: TextView = findViewById(R.id.totalLabel)
            totalLabel.setText("Total : " + BaseMarketplace.changePriceValue(BookStoreDetailsActivity.bookselectedBookPrice.toString()))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Fade animation when the screen closes, whether closed by system back or by the header
        // back icon.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initialHeader() {
        //Initial Header Title
        val headerTitle: TextView = findViewById(R.id.headerTitle)
        headerTitle.text = getString(R.string.order_summary)

        //Custom Image icon
        val leftIcon: ImageView = findViewById(R.id.leftIcon)
        // Only the back icon is shown; the four right icons are hidden, though they still receive
        // images and empty click listeners below.
        leftIcon.visibility = View.VISIBLE
        val rightIcon1: ImageView = findViewById(R.id.rightIcon1)
        rightIcon1.visibility = View.GONE
        val rightIcon2: ImageView = findViewById(R.id.rightIcon2)
        rightIcon2.visibility = View.GONE
        val rightIcon3: ImageView = findViewById(R.id.rightIcon3)
        rightIcon3.visibility = View.GONE
        val rightIcon4: ImageView = findViewById(R.id.rightIcon4)
        rightIcon4.visibility = View.GONE

        this.findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        this.findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        this.findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        this.findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        this.findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)

        // Only the back icon is tinted black.
        changeIconColor(this, this.findViewById(R.id.leftIcon), R.color.blackColor)

        //leftIcon
        this.findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            // Routed through onBackPressed so the fade transition applies here too.
            onBackPressed()
        }

        //rightIcon1
        this.findViewById<ImageView>(R.id.rightIcon1).setOnClickListener(View.OnClickListener {

        })

        //rightIcon2
        this.findViewById<ImageView>(R.id.rightIcon2).setOnClickListener(View.OnClickListener {

        })

        //rightIcon3
        this.findViewById<ImageView>(R.id.rightIcon3).setOnClickListener(View.OnClickListener {

        })

        //rightIcon4
        this.findViewById<ImageView>(R.id.rightIcon4).setOnClickListener(View.OnClickListener {

        })
    }

    // Override method
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        // On success the body is read once as a string; !! throws if the response or its body is
        // null.
        if (success) {
            val gson = GsonBuilder().create()
            val JSON_Data = response!!.body()!!.string()

            // Only the GetStudent result is handled; any other api name is ignored.
            if (api == "GetStudent") {
                val pojo = gson.fromJson(JSON_Data, RetrofitPOJODataArray::class.java)

                // Every student is scanned. Each non-deleted student whose UUID equals the
                // selected child UUID writes year, name and school, so if several match, the last
                // one wins.
                for (i in pojo!!.data!!.indices) {
                    val student = pojo.data!![i]
                    val studentUUID = student.student_uuid
                    val student_file_uuid = student.student_file_uuid
                    val student_photo_url = student.student_photo_url
                    var student_name = student.student_name
                    val school_name = student.school_name
                    val year_name = student.year_name
                    val class_uuid = student.class_uuid
                    val class_Name = student.class_name
                    val student_id = student.student_id
                    val student_fr_id = student.student_fr_id
                    val deleted_at = student.deleted_at

                    // Null or empty names are shown as "No name".
                    if (student_name.isNullOrEmpty()) {
                        student_name = "No name"
                    }

                    //Student Child Name
                    if (deleted_at == null) {
                        // With no child selected (null UUID), these fields stay as laid out.
                        if (BookStoreDetailsActivity.bookselectedChildUUID != null && BookStoreDetailsActivity.bookselectedChildUUID == studentUUID) {
                            val yearValue: TextView = findViewById(R.id.yearValue)
                            yearValue.setText(year_name)
                            val childNameValue: TextView = findViewById(R.id.childNameValue)
                            childNameValue.setText(student_name)
                            val schoolNameValue: TextView = findViewById(R.id.schoolNameValue)
                            schoolNameValue.setText(school_name)
                        }
                    }
                }
            }
        } else {
            // The error body must be JSON with an "error" string. If that string is itself JSON
            // with "message", the message is shown; otherwise the raw string is. E.g.
            // {"error":"{\"message\":\"Out of stock\"}"} shows "Out of stock", and
            // {"error":"Invalid token"} shows "Invalid token", because parsing it as JSON throws
            // into the inner catch.
            if(response != null) {
                try {
                    val s = response.errorBody()!!.string()
                    val jsonObjectIndex = JSONObject(s).getString("error")

                    try {
                        val json = JSONObject(jsonObjectIndex)
                        if (json.has("message")) {
                            val error_message = json.getString("message")

                            showToastMessage(error_message)
                            return
                        }
                    } catch (e: Exception) {
                    }

                    // Reached when the inner string is not JSON or has no "message" key.
                    showToastMessage(jsonObjectIndex)
                    return
                } catch (e: JSONException) {
                    // Raised when the body is not JSON or lacks "error"; it is logged and falls
                    // through to the generic toast.
                    BaseMarketplace.showLog(this, "JSONException", e.message)
                }
            }

            // Shown when the response is null or the error body could not be parsed.
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Parses date as "yyyy-MM-dd HH:mm:ss" in Locale.US and reformats it with pattern. Input that
     * fails to parse is returned unchanged, after the stack trace is printed.
     */
    fun changeTime(date: String, pattern: String): String {
        //Change DateTime format
        val inputPattern = "yyyy-MM-dd HH:mm:ss"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.US)
        var scanTime: Date? = null
        try {
            scanTime = inputFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val outputFormat = SimpleDateFormat(pattern, Locale.US)

        return if (scanTime != null) outputFormat.format(scanTime) else date
    }

    companion object {
        /**
         * Held in the companion, so one list is shared by all instances and outlives any single
         * activity.
         */
        var bookstoreShoppingCartObject: ArrayList<ShoppingCartObject> = arrayListOf()
    }
}
