/*
 * Shows the book products of a marketplace category for one child and school term, and keeps the
 * header's cart and chat badges current. onCreate asks for the student list and the exclude dates.
 * Every reply comes back through onResponseAPI, which branches on the api name; the term list
 * reply opens a picker dialog. Picking a child, year or term updates the selection fields and
 * calls refreshBookProduct. That method requests products only once child year, term and both term
 * dates are all set. Tapping a product copies the selection into BookStoreDetailsActivity's static
 * fields before that activity starts.
 */
package com.melvonix.dhome.marketplace.bookstore

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.Data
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
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer

import kotlinx.android.synthetic.main.activity_book_store.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements both callback interfaces so RetrofitListAPI can call back into this activity, and
 * every reply lands in onResponseAPI.
 */
class BookStoreActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {

    /**
     * Set together with selectedTermUUID and the two dates by the term picker, and cleared
     * together when another child is chosen.
     */
    private var selectedTerm: String? = null
    private var selectedTermUUID: String? = null
    /**
     * Holds the term's dateFrom with " 00:00:00" appended. selectedEndDate holds dateTo with "
     * 23:59:59" appended. refreshBookProduct cuts both back to yyyy-MM-dd.
     */
    private var selectedStartDate: String? = null
    private var selectedEndDate: String? = null

    private var selectedYearName: String? = null
    /**
     * Stored with ".0" removed, so a year id that prints as 2.0 is kept as "2".
     */
    private var selectedYearUUID: String? = null

    private var selectedChildName: String? = null
    private var selectedChildUUID: String? = null
    private var selectedChildSchoolUUID: String? = null
    /**
     * Each entry is a JSON object with uuid, name, school_uuid, year_id and year_name. It is
     * rebuilt on every GetStudent reply and read back as Data by the child picker.
     */
    private var selectedChildList = JSONArray()

    /**
     * Entries carry id, termName, schoolTermId, dateFrom and dateTo. The term picker is keyed by
     * schoolTermId, not id.
     */
    private var selectedTermList = JSONArray()
    private var selectedYearList = JSONArray()
    /**
     * Stays null until registerReceiver creates it. The null check there keeps repeated onResume
     * calls from registering a second receiver.
     */
    private var updateReceiver: BookStoreActivity.UpdateReceiver? = null

    /**
     * Static state shared with other screens. selectedCategoryUUID must be set before this
     * activity runs, because the term request reads it and refreshBookProduct dereferences it with
     * !!. The range calendars are set when a term is picked and cleared when the child changes.
     * selectedTotaldays comes from the product list reply.
     */
    companion object {
        var selectedCategoryName: String? = null
        var selectedCategoryUUID: String? = null
        var rangeStartCalendar: Calendar? = null
        var rangeEndCalendar: Calendar? = null
        var selectedTotaldays: Long = 0
    }

    /**
     * Holds dd-MM-yyyy strings built from the GetExcludeDate reply. It is replaced with a fresh
     * array on each reply, before the status check runs.
     */
    private var calendarOffDayArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_store)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        Calligrapher(this).setFont(this)

        initialHeader()

        // Both requests are asynchronous. The child list and its default selection only exist once
        // the GetStudent reply has arrived.
        RetrofitListAPI.getStudentAPI(this, this, "", true)
        RetrofitListAPI.mpExcludeDateAPI(this, this, true)

        // The picker is built from whatever selectedChildList holds at tap time, so a tap before
        // GetStudent returns finds an empty list.
        childFrameLayout.setOnClickListener {
            val childUUIDArray = arrayOfNulls<String>(selectedChildList.length())
            val childNameArray = arrayOfNulls<String>(selectedChildList.length())
            var selected: String? = null

            val gson = GsonBuilder().create()
            for (i in 0 until selectedChildList.length()) {
                val data = gson.fromJson(selectedChildList.getString(i), Data::class.java)
                childUUIDArray[i] = data.uuid
                childNameArray[i] = data.name
                // Defaults the selection to the first non-empty uuid, so pressing select without
                // scrolling picks the first child.
                if (selected.isNullOrEmpty()) {
                    selected = data.uuid
                }
            }

            // This check must come before the picker is configured, because an empty list would
            // give the NumberPicker a maxValue of -1.
            if (childUUIDArray.isEmpty()) {
                showToastMessage(getString(R.string.empty_child))
                return@setOnClickListener
            }

            val dialogView = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown_child, null)
            val dialog = Dialog(this, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(dialogView)
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
            Calligrapher(this).setViewFont(dialogView)

            val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
            val selectButton = dialog.findViewById<View>(R.id.selectView)
            val cancelButton = dialog.findViewById<TextView>(R.id.cancelTextView)

            cancelButton.setOnClickListener { dialog.dismiss() }

            numberPicker.minValue = 0
            numberPicker.maxValue = childNameArray.size - 1
            numberPicker.displayedValues = childNameArray
            // The listener fires only when the wheel moves, which is why selected already holds
            // the first child's uuid.
            numberPicker.setOnValueChangedListener { _, _, newVal ->
                selected = childUUIDArray[newVal]!!
            }

            // Finds the child whose uuid matches the picked value and takes its year too. It
            // clears the term, both dates and the range calendars, because those belonged to the
            // previous child. With the term now null, the refreshBookProduct call below just
            // empties the product list.
            selectButton.setOnClickListener {
                for (i in 0 until selectedChildList.length()) {
                    val hostel = gson.fromJson(selectedChildList.getString(i), Data::class.java)
                    if (selected == hostel.uuid) {
                        selectedChildUUID = hostel.uuid
                        selectedChildName = hostel.name
                        selectedChildSchoolUUID = hostel.school_uuid.toString()
                        childValue.text = selectedChildName
                        // Strips ".0" from the printed year id, so 2.0 becomes "2" and matches the
                        // format used elsewhere.
                        selectedYearUUID = hostel.year_id.toString().replace(".0", "")
                        selectedYearName = hostel.year_name
                        yearValue.text = selectedYearName
                        selectedTermUUID = null
                        selectedTerm = null
                        selectedStartDate = null
                        selectedEndDate = null
                        rangeStartCalendar = null
                        rangeEndCalendar = null
                        termValue.text = ""
                        dialog.dismiss()
                        refreshBookProduct()
                        break
                    }
                }
            }
        }

        yearFrameLayout.setOnClickListener() {

        }

        // Fetches the term list again on every tap. The dialog itself is opened in the GetTermList
        // branch of onResponseAPI once the reply arrives.
        termFrameLayout.setOnClickListener() {
            RetrofitListAPI.mpCashlessTermListAPI(this, this, BookStoreActivity.selectedCategoryUUID, true)
        }
    }

    override fun onResume() {
        super.onResume()

        // Called on every resume. The receiver is created only once, and onDestroy removes it.
        registerReceiver()
        // The flag is reset before acting, so the jump to the cart happens only once per add. This
        // activity then finishes, so back from the cart does not return here.
        if (BookStoreDetailsActivity.bookselectedAddedCart) {
            BookStoreDetailsActivity.bookselectedAddedCart = false
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } else {
            // Hides the cart badge until the ShoppingCart reply works out a fresh total, so a
            // stale count is not shown in the meantime.
            rightIcon4badge.visibility = View.GONE
            refreshShoppingCart()

            // This static flag is read but not reset here. While it stays true, every resume of
            // this activity finishes it without an animation.
            if (DeliveryDetailsActivity.backtoMart) {
                finish()
                overridePendingTransition(0, 0)
            }

            // Mirrors the static new-message flag. UpdateReceiver repeats this check when an
            // "updateChat" broadcast arrives.
            if (OrchestraMessagingService.newMarketPlaceMessage) {
                rightIcon1badge.visibility = View.VISIBLE
            } else {
                rightIcon1badge.visibility = View.GONE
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

    /**
     * Sets the title from the static category name and wires the header icons. Chat, order history
     * and cart each open with FLAG_ACTIVITY_CLEAR_TOP and a fade.
     */
    private fun initialHeader() {
        headerTitle.text = BookStoreActivity.selectedCategoryName
        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.VISIBLE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.VISIBLE
        rightIcon4.visibility = View.VISIBLE

        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        rightIcon1.setOnClickListener() {
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        rightIcon2.setOnClickListener {

        }

        rightIcon3.setOnClickListener() {
            val intent = Intent(this, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        rightIcon4.setOnClickListener() {
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

    }

    /**
     * The reply is handled in the ShoppingCart branch of onResponseAPI, which may send a ListCart
     * request in turn.
     */
    private fun refreshShoppingCart() {
        RetrofitListAPI.mpShoppingCartAPI(this, this)
    }

    /**
     * Copies the fields into locals so the null checks smart-cast. Products are requested only
     * when term dates, term id and year id are all set; otherwise the list is emptied.
     */
    private fun refreshBookProduct() {
        val termStartDate = selectedStartDate
        val termEndDate = selectedEndDate
        val termID = selectedTermUUID
        val termYearID = selectedYearUUID
        if (termStartDate != null && termEndDate != null && termID != null && termYearID != null) {
            // Turns the stored date-time string into its yyyy-MM-dd part. changeTime returns the
            // input unchanged if it cannot parse it.
            val termStartDatev1 = changeTime(termStartDate, "yyyy-MM-dd")
            val termEndDatev1 = changeTime(termEndDate, "yyyy-MM-dd")
            RetrofitListAPI.mpCashlessProductListAPI(this, this, BookStoreActivity.selectedCategoryUUID!!, termYearID,
                "term", termStartDatev1, termEndDatev1, termID, true)
        } else {
            bookLinearLayout.removeAllViews()
        }
    }

    /**
     * Inflates the row without attaching it (false), fills it in, and adds it at the end, so rows
     * appear in call order. If productDiscount is above 0, it is shown as the main price and
     * productPrice is shown struck through. Otherwise productPrice is shown in orange and the
     * struck text is hidden. GetProductList passes a discount of 0.
     */
    private fun addBookStore(linearLayout: LinearLayout, productUUID: String, productID: String, productName: String,
                             productImage: String, productPrice: Double, productDiscount: Double) {

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.add_book_store, linearLayout, false)
        Calligrapher(this).setFont(rowView)

        val viewLayout = rowView.findViewById<RelativeLayout>(R.id.viewLayout)
        val productImageView = rowView.findViewById<ImageView>(R.id.productImage)
        val productNameText = rowView.findViewById<TextView>(R.id.productName)
        val productPriceText = rowView.findViewById<TextView>(R.id.productPrice)
        val productDiscountText = rowView.findViewById<TextView>(R.id.productPrice2)

        // ORs the strike-through flag in so the text view's other paint flags are kept.
        productDiscountText.paintFlags = productDiscountText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        val priceValue = changePriceValue(productPrice.toString())
        val discountValue = changePriceValue(productDiscount.toString())

        Glide.with(this).load(productImage).into(productImageView)

        productNameText.text = productName
        if (productDiscount > 0) {
            productPriceText.text = discountValue
            productDiscountText.visibility = View.VISIBLE
            productDiscountText.text = priceValue
        } else {
            productPriceText.text = priceValue
            productPriceText.setTextColor(resources.getColor(R.color.orangeColor))
            productDiscountText.visibility = View.GONE
        }

        // Static fields are filled before the details activity starts, because that is how it
        // receives the product and selection. The total is price times selectedTotaldays: 12.5
        // over 4 days gives 50.0.
        viewLayout.setOnClickListener {
            BookStoreDetailsActivity.bookselectedBookID = productID
            BookStoreDetailsActivity.bookselectedBookName = productName
            BookStoreDetailsActivity.bookselectedBookOwner = ""
            BookStoreDetailsActivity.bookselectedBookImage = productImage
            BookStoreDetailsActivity.bookselectedBookPrice = productPrice
            BookStoreDetailsActivity.bookselectedBookPriceDiscount = productDiscount
            BookStoreDetailsActivity.bookselectedBookDesc = "No description"

            BookStoreDetailsActivity.bookselectedChildUUID = selectedChildUUID
            BookStoreDetailsActivity.bookselectedChildName = selectedChildName
            BookStoreDetailsActivity.bookselectedChildSchoolUUID = selectedChildSchoolUUID

            BookStoreDetailsActivity.bookselectedTermUUID = selectedTermUUID
            BookStoreDetailsActivity.bookselectedTerm = selectedTerm
            BookStoreDetailsActivity.bookselectedTotalPrice = productPrice * selectedTotaldays

            BookStoreDetailsActivity.bookselectedYearUUID = selectedYearUUID
            BookStoreDetailsActivity.bookselectedYearName = selectedYearName

            val intent = Intent(this, BookStoreDetailsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        linearLayout.addView(rowView)
    }

    /**
     * Pads a price string to two decimals and prefixes "RM". "12.5" splits into "12" and "5", and
     * the one-digit part gets a "0", giving "RM12.50". "12" has no second token, so nextToken
     * throws and the catch gives "RM12.00". An empty string gives "RM0.00". Fractions of two or
     * more digits are left as they are.
     */
    private fun changePriceValue(name: String): String {
        var priceValue = name
        try {
            val tokens = StringTokenizer(priceValue, ".")
            tokens.nextToken()
            val part2 = tokens.nextToken()
            if (part2.length == 1) {
                priceValue += "0"
            }
        } catch (e: Exception) {
            priceValue = if (priceValue.isNotEmpty()) {
                "$priceValue.00"
            } else {
                "0.00"
            }
        }
        return "RM$priceValue"
    }

    /**
     * Each branch is a separate if keyed by api name, so at most one matches a given reply. On
     * failure, the error body's "error" field is shown. If that field is itself JSON with a
     * "message", the message is shown instead. A JSONException is logged and falls through to the
     * generic toast.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

        if (success) {

            val gson = GsonBuilder().create()
            // The body is read into a string once and reused below, since an OkHttp ResponseBody
            // can only be consumed once.
            val bodyString = response!!.body()!!.string()

            // Recomputes the cart badge. Over the orders that have product options, the badge shows
            // the sum of their product quantities. When there are no options or no orders at all,
            // the count falls back to the ListCart request.
            if (api == "ShoppingCart") {
                rightIcon4badge.visibility = View.GONE
                val pojo = gson.fromJson(bodyString, MarketPlacePOJO::class.java)

                // The total is not reset between orders, so the badge always shows the running sum
                // up to the current order.
                var total = 0L
                for (result in pojo.resource.iterator()) {
                    if (result.mp_product_options_by_mp_order_products.isEmpty()) {
                        // One ListCart request goes out for each order without product options, so
                        // several replies can each rewrite the badge.
                        RetrofitListAPI.mpCartListAPI(this, this, false)
                    } else {
                        for (result2 in result.mp_order_products_by_order_uuid.iterator()) {
                            total += result2.quantity
                        }
                        if (total > 0L) {
                            rightIcon4badge.text = total.toString()
                            // Any count of three or more digits is capped, for example 150 is
                            // shown as "99+".
                            if (rightIcon4badge.text.length > 2) {
                                rightIcon4badge.text = "99+"
                            }
                            rightIcon4badge.visibility = View.VISIBLE
                        }
                    }
                }

                if (pojo.resource.isEmpty()) {
                    RetrofitListAPI.mpCartListAPI(this, this, false)
                }
            }

            if (api == "ListCart") {
                val pojo = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                // The branch stops when BaseMarketplace.errorMessage returns false for the status
                // body. The year, term, product and exclude-date branches use the same guard.
                if (!BaseMarketplace.errorMessage(this, pojo)) {
                    return
                }

                val dataPojo = gson.fromJson(bodyString, RetrofitDataPOJOArray::class.java)
                var total = 0L
                for (i in dataPojo.data!!.indices) {
                    val data = dataPojo.data!![i]
                    // Only entries that have an orderUuid are counted. A quantity printed as 3.0
                    // becomes "3" and then 3.
                    if (data.orderUuid != null) {
                        total = total + data.quantity.toString().replace(".0", "").toInt()
                    }
                }
                if (total > 0L) {
                    rightIcon4badge.text = total.toString()
                    if (rightIcon4badge.text.length > 2) {
                        rightIcon4badge.text = "99+"
                    }
                    rightIcon4badge.visibility = View.VISIBLE
                }

            }

            if (api == "GetStudent") {

                // The list is rebuilt from scratch. Only children whose deleted_at is null and
                // whose school_uuid equals HomeFragment.selectedResidenceUUID are kept.
                selectedChildList = JSONArray()

                val pojo = gson.fromJson(bodyString, RetrofitPOJODataArray::class.java)

                for (i in pojo!!.data!!.indices) {
                    val selectedWardDetails = pojo.data!![i]
                    val schoolUuid = selectedWardDetails.school_uuid
                    val studentUuid = selectedWardDetails.student_uuid
                    var studentName = selectedWardDetails.student_name
                    val yearName = selectedWardDetails.year_name
                    val yearId = selectedWardDetails.year_id
                    val deletedAt = selectedWardDetails.deleted_at

                    // A null or empty name is shown as "No name", both in the picker and in the
                    // header values.
                    if (studentName == null || studentName.isEmpty()) {
                        studentName = "No name"
                    }

                    if (deletedAt == null) {
                        if (schoolUuid == HomeFragment.selectedResidenceUUID) {

                            val value = JSONObject()
                            value.put("uuid", studentUuid)
                            value.put("name", studentName)
                            value.put("school_uuid", schoolUuid)
                            value.put("year_id", yearId.toString().replace(".0", ""))
                            value.put("year_name", yearName)

                            // The first listed child becomes the default selection
                            if (selectedChildUUID.isNullOrEmpty()) {
                                selectedChildUUID = studentUuid
                                selectedChildName = studentName
                                selectedChildSchoolUUID = schoolUuid
                                childValue.text = selectedChildName
                                selectedYearUUID = yearId.toString().replace(".0", "")
                                selectedYearName = yearName
                                yearValue.text = selectedYearName
                            }
                            selectedChildList.put(value)
                        }
                    }
                }
            }

            if (api == "GetYearList") {

                val pojo = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) {
                    return
                }

                val dataPojo = gson.fromJson(bodyString, RetrofitDataPOJOArray::class.java)

                selectedYearList = JSONArray()

                for (i in dataPojo.data!!.indices) {
                    val data = dataPojo.data!![i]

                    // Skips entries whose year name or school year id is null or prints as the
                    // text "null".
                    if (data != null && data.yearName != null && data.yearName.toString() != "null") {
                        if (data.schoolYearId != null && data.schoolYearId.toString() != "null") {
                            val value = JSONObject()
                            value.put("id", data.schoolYearId.toString().replace(".0", ""))
                            value.put("year_name", data.yearName.toString())
                            selectedYearList.put(value)
                        }
                    }
                }

                val yearIDArray = Array(selectedYearList.length()) { "" }
                val yearNameArray = arrayOfNulls<String>(selectedYearList.length())
                var selected: String? = null

                val gson = GsonBuilder().create()
                for (i in 0 until selectedYearList.length()) {
                    val hostel = gson.fromJson(selectedYearList.getString(i), Data::class.java)
                    yearIDArray[i] = hostel.id.toString().replace(".0", "")
                    yearNameArray[i] = hostel.year_name
                    if (selected.isNullOrEmpty()) {
                        // Defaults to the first year, so select without scrolling picks it.
                        selected = hostel.id.toString()
                    }
                }

                // Same guard as the child picker: an empty array would give the NumberPicker a
                // negative maxValue.
                if (yearIDArray.isEmpty()) {
                    showToastMessage(getString(R.string.empty_year))
                    return
                }

                val context = this
                val dialogView = LayoutInflater.from(context).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(context, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(dialogView)
                dialog.window!!.setGravity(Gravity.BOTTOM)
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
                Calligrapher(context).setViewFont(dialogView)

                val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                val selectButton = dialog.findViewById<View>(R.id.selectView)
                val cancelButton = dialog.findViewById<TextView>(R.id.cancelTextView)

                cancelButton.setOnClickListener { dialog.dismiss() }

                numberPicker.minValue = 0
                numberPicker.maxValue = yearNameArray.size - 1
                numberPicker.displayedValues = yearNameArray
                numberPicker.setOnValueChangedListener { _, _, newVal ->
                    selected = yearIDArray[newVal]
                }

                // Matches on the id with ".0" stripped, stores the year, and reloads products.
                // Those only load if a term is also set.
                selectButton.setOnClickListener {
                    for (i in 0 until selectedYearList.length()) {
                        val selectedYear = selectedYearList.getString(i)
                        val year = gson.fromJson(selectedYear, Data::class.java)
                        if (selected == year.id.toString().replace(".0", "")) {
                            selectedYearUUID = year.id.toString().replace(".0", "")
                            selectedYearName = year.year_name
                            yearValue.text = selectedYearName
                            dialog.dismiss()
                            refreshBookProduct()
                            break
                        }
                    }
                }
            }

            if (api == "GetTermList") {

                val pojo = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) {
                    return
                }

                val dataPojo = gson.fromJson(bodyString, RetrofitDataPOJOArray::class.java)
                selectedTermList = JSONArray()

                for (i in dataPojo.data!!.indices) {
                    val data = dataPojo.data!![i]
                    // Keeps only entries whose termName and id are present and do not print as
                    // "null".
                    if (data != null && data.termName != null && data.termName.toString() != "null" && data.id != null && data.id.toString() != "null") {
                        val value = JSONObject()
                        value.put("id", data.id.toString().replace(".0", ""))
                        value.put("termName", data.termName.toString())
                        value.put("schoolTermId", data.schoolTermId.toString().replace(".0", ""))
                        value.put("dateFrom", data.dateFrom.toString())
                        value.put("dateTo", data.dateTo.toString())
                        selectedTermList.put(value)
                    }
                }

                val termIDArray = Array(selectedTermList.length()) { "" }
                val termNameArray = Array(selectedTermList.length()) { "" }
                var selected: String? = null

                val gson = GsonBuilder().create()
                for (i in 0 until selectedTermList.length()) {
                    val hostel = gson.fromJson(selectedTermList.getString(i), DataPOJO::class.java)
                    // The picker values are schoolTermIds with ".0" stripped. The first one is the
                    // default selection.
                    termIDArray[i] = hostel.schoolTermId.toString().replace(".0", "")
                    termNameArray[i] = hostel.termName.toString()
                    if (selected.isNullOrEmpty()) {
                        selected = hostel.schoolTermId.toString().replace(".0", "")
                    }
                }

                // Without terms no dialog opens, only a toast.
                if (termIDArray.isEmpty()) {
                    showToastMessage(getString(R.string.empty_term))
                    return
                }

                val context = this
                val dialogView = LayoutInflater.from(context).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(context, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(dialogView)
                dialog.window!!.setGravity(Gravity.BOTTOM)
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
                Calligrapher(context).setViewFont(dialogView)

                val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                val selectButton = dialog.findViewById<View>(R.id.selectView)
                val cancelButton = dialog.findViewById<TextView>(R.id.cancelTextView)

                cancelButton.setOnClickListener { dialog.dismiss() }

                numberPicker.minValue = 0
                numberPicker.maxValue = termNameArray.size - 1
                numberPicker.displayedValues = termNameArray
                numberPicker.setOnValueChangedListener { _, _, newVal ->
                    selected = termIDArray[newVal]
                }

                // The chosen schoolTermId becomes selectedTermUUID.
                selectButton.setOnClickListener {
                    for (i in 0 until selectedTermList.length()) {
                        val termString = selectedTermList.getString(i)
                        val term = gson.fromJson(termString, DataPOJO::class.java)
                        if (selected == term.schoolTermId.toString().replace(".0", "")) {
                            selectedTermUUID = selected
                            selectedTerm = term.termName.toString()
                            // Extends dateFrom to the start of its day and dateTo to the end of
                            // its day, so the range covers both whole days. changeTimeLong turns
                            // each into milliseconds for the range calendars.
                            selectedStartDate = "${term.dateFrom} 00:00:00"
                            selectedEndDate = "${term.dateTo} 23:59:59"
                            val dateFrom = changeTimeLong(selectedStartDate!!)
                            val dateTo = changeTimeLong(selectedEndDate!!)
                            rangeStartCalendar = Calendar.getInstance()
                            rangeStartCalendar!!.timeInMillis = dateFrom
                            rangeEndCalendar = Calendar.getInstance()
                            rangeEndCalendar!!.timeInMillis = dateTo
                            termValue.text = selectedTerm
                            dialog.dismiss()
                            refreshBookProduct()
                            break
                        }
                    }
                }
            }

            if (api == "GetProductList") {

                val pojo = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) {
                    return
                }

                val response = gson.fromJson(bodyString, RetrofitDataPOJO::class.java)
                // Resets to 0 when the reply has no totalDays, so the details total becomes 0
                // rather than keeping the previous term's count.
                selectedTotaldays = 0L
                if (response.data!!.totalDays != null) {
                    selectedTotaldays = response.data!!.totalDays!!
                }
                // Old rows are removed before the new list is added, so the list never holds two
                // replies at once.
                bookLinearLayout.removeAllViews()
                for (i in response.data!!.list!!.indices) {
                    val dataList = response.data!!.list!![i]

                    // The price is read through its string form into a Double. The discount is
                    // always 0 here, so each row shows one orange price.
                    addBookStore(bookLinearLayout, dataList.uuid.toString(), dataList.id.toString(), dataList.name.toString(),
                        dataList.imageUrl.toString(), dataList.productPrice.toString().toDouble(), 0.toDouble())
                }
            }

            if (api == "GetExcludeDate") {

                calendarOffDayArray = JSONArray()

                val pojo = gson.fromJson(bodyString, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) {
                    return
                }

                val dataPojo = gson.fromJson(bodyString, RetrofitDataPOJOArray::class.java)
                for (i in dataPojo.data!!.indices) {
                    val data = dataPojo.data!![i]
                    val dateFormat = "dd-MM-yyyy"
                    // ".000Z" is cut off so the string fits yyyy-MM-dd'T'HH:mm:ss. It is then
                    // reformatted as dd-MM-yyyy. Without the Z, the time is read in the device's
                    // default time zone.
                    val newDate1 = changeTimeFull(data.offDay.toString().replace(".000Z", ""), dateFormat)
                    calendarOffDayArray.put(newDate1)
                }
            }

        } else {
            try {
                if (response != null) {
                    val json = JSONObject(response.errorBody()!!.string())
                    val error = json.getString("error")
                    try {
                        // If the "error" text is not JSON, this constructor throws. The catch lets
                        // the raw text be shown on the next step.
                        val errorJson = JSONObject(error)
                        if (errorJson.has("message")) {
                            val errorMessage = errorJson.getString("message")
                            showToastMessage(errorMessage)
                            return
                        }
                    } catch (e: Exception) {

                    }

                    showToastMessage(error)
                    return
                }

            } catch (e: JSONException) {
                BaseMarketplace.showLog(this, "JSONException", e.message)
            }

            // Reached when response is null or when the error body could not be read as JSON.
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Input must match "yyyy-MM-dd HH:mm:ss". A ParseException is only logged, and the input is then
     * returned unchanged. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    fun changeTime(date: String, pattern: String): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var convertedDate: Date? = null
        try {
            convertedDate = formatter.parse(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val newFormat = SimpleDateFormat(pattern, Locale.US)
        val finalString = newFormat.format(convertedDate ?: return date)

        return finalString
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss into epoch milliseconds in the device's default time zone. A
     * string that fails to parse leaves convertedDate null, so the !! below throws.
     */
    private fun changeTimeLong(date: String): Long {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var convertedDate: Date? = null
        try {
            convertedDate = formatter.parse(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return convertedDate!!.time
    }

    /**
     * Works like changeTime, but for input with a 'T' between date and time. On a parse failure it
     * returns the input unchanged.
     */
    fun changeTimeFull(date: String, pattern: String): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        var convertedDate: Date? = null
        try {
            convertedDate = formatter.parse(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val newFormat = SimpleDateFormat(pattern, Locale.US)
        val finalString = newFormat.format(convertedDate ?: return date)

        return finalString
    }

    /**
     * Listens for the "main_ui_update" broadcast action. The null check keeps repeated onResume
     * calls from adding a second registration.
     */
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val filter = IntentFilter()
            filter.addAction("main_ui_update")
            this.registerReceiver(updateReceiver, filter)
        }
    }

    /**
     * Unregisters only if a receiver was created. The field is left non-null afterwards.
     */
    private fun unregisterReceiver() {
        if (updateReceiver != null) {
            this.unregisterReceiver(updateReceiver)
        }
    }

    /**
     * Acts only on the "updateChat" status, re-reading the static new-message flag to show or hide
     * the chat badge. Other statuses are ignored, and any exception inside is swallowed.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context1: Context, intent: Intent?) {
            if (intent != null) {
                try {
                    val status = intent.getStringExtra("status")
                    when (status) {

                        "updateChat" -> {
                            if (OrchestraMessagingService.newMarketPlaceMessage) {
                                rightIcon1badge.visibility = View.VISIBLE
                            } else {
                                rightIcon1badge.visibility = View.GONE
                            }
                        }

                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
