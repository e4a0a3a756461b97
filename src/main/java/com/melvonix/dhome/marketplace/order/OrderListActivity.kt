/*
 * Shows the signed-in user's marketplace orders in a two-tab list, with bought orders on tab 0 and
 * sold orders on tab 1. refreshBuy() and refreshSell() clear the shared orderListObject list and
 * start a request that reports back to onResponseAPI, tagged "ShoppingCart", "ListOrder" or
 * "SellerOrder". Each reply rebuilds or extends the list, sorts it by orderTime descending, and
 * pushes it to OrderListAdapter. The refreshBuy flag records which tab is active, so replies meant
 * for the other tab are dropped. The companion flags let other screens ask for a reload on resume,
 * or for one order's details to open automatically.
 */
package com.melvonix.dhome.marketplace.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MpOrderProduct
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Objects

import kotlinx.android.synthetic.main.activity_orderlist.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Acts as the callback for both API helpers, so every reply arrives in onResponseAPI on this
 * instance.
 */
class OrderListActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {

    /**
     * Backing list for the adapter; it is cleared when a tab is reloaded and refilled by the
     * matching reply.
     */
    private val orderListObject = ArrayList<OrderListObject>()
    private lateinit var orderListAdapter: OrderListAdapter
    private var tabText1: TextView? = null
    private var tabText2: TextView? = null
    /**
     * True while the buy tab is active; set by refreshBuy()/refreshSell() before their requests
     * start, and read by onResponseAPI to discard replies from the other tab.
     */
    var refreshBuy = true

    /**
     * Static, so these outlive the activity and can be set by other screens before this one
     * resumes or reloads.
     */
    companion object {
        /**
         * When set, the next onResume reloads the current tab once and resets it to false.
         */
        var refreshList = false
        /**
         * Order number to open automatically when a "ShoppingCart" reply contains it; it is
         * cleared on the first match, so it opens only once.
         */
        var refreshOrderID: String? = null
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orderlist)
        val context: Context = this@OrderListActivity
        val activity: Activity = this@OrderListActivity
        StatusBarUtil.setTransparent(activity)
        // Dark status bar icons need API 23 or later; older devices keep the default look.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val view = activity.window.decorView
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(context).setFont(activity)

        initialHeader()
        // Starts the buy-tab request while onCreate is still running, since tab 0 is the one
        // selected at first.
        refreshBuy()
        orderListAdapter = OrderListAdapter(context, activity, orderListObject, findViewById(R.id.recyclerView))
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = orderListAdapter
        // Pull-to-refresh reloads whichever tab is active; the spinner is hidden by a timer 6000
        // ms later, not by the reply.
        swipeRefresh.setOnRefreshListener {
            Handler().postDelayed({ swipeRefresh.isRefreshing = false }, 6000)
            if (refreshBuy) {
                refreshBuy()
            } else {
                refreshSell()
            }
        }
        // Runs after the first refreshBuy(), and attaches its listener only after both tabs exist
        // (see tabLayoutSetup).
        tabLayoutSetup()
    }

    /**
     * Logs a "history_view" event on every resume, including the first one after onCreate.
     */
    override fun onResume() {
        super.onResume()
        SetupActivity.logEvent(this@OrderListActivity, "history_view")
        if (refreshList) {
            refreshList = false
            if (refreshBuy) {
                refreshBuy()
            } else {
                refreshSell()
            }
        }
    }

    /**
     * Applies the same fade transition used when the details screen is opened from here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * The first addTab selects tab 0 on its own; because the listener is added afterwards, that
     * selection does not trigger a second refreshBuy(). setupTabIcons needs both tabs to exist,
     * since it calls getTabAt(0) and getTabAt(1).
     */
    private fun tabLayoutSetup() {
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        setupTabIcons()
        // Reselecting the current tab does nothing; only switching tabs recolours the labels and
        // reloads the list.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.colorPrimary))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        refreshBuy()
                    }
                    1 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.colorPrimary))
                        refreshSell()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Gives each tab a custom view inflated from the same layout, so tabText1 and tabText2 must be
     * assigned here before the tab listener uses them.
     */
    private fun setupTabIcons() {
        val context: Context = this@OrderListActivity

        val view1 = LayoutInflater.from(context).inflate(R.layout.v2_tab_layout_view3, null)
        Calligrapher(context).setViewFont(view1)
        tabText1 = view1.findViewById(R.id.tabTextView)
        tabText1!!.setText(R.string.buy)
        Objects.requireNonNull(tabLayout.getTabAt(0))!!.customView = view1

        val view2 = LayoutInflater.from(context).inflate(R.layout.v2_tab_layout_view3, null)
        Calligrapher(context).setViewFont(view2)
        tabText2 = view2.findViewById(R.id.tabTextView)
        tabText2!!.setText(R.string.sell)
        // Only the sell label is greyed at start; the buy label keeps the layout's own colour as
        // the active tab.
        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(tabLayout.getTabAt(1))!!.customView = view2
    }

    /**
     * Only the back icon is shown; the four right icons get images but stay GONE.
     */
    private fun initialHeader() {
        headerTitle.text = "Orders"
        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.GONE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.GONE
        rightIcon4.visibility = View.GONE
        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)
        val context: Context = this@OrderListActivity
        changeIconColor(context, leftIcon, R.color.blackColor)
        // The back icon routes through onBackPressed, so it gets the same fade transition as the
        // system back action.
        leftIcon.setOnClickListener { onBackPressed() }
    }

    /**
     * Switches to buy mode, empties the list and requests the user's checked-out orders.
     */
    fun refreshBuy() {
        refreshBuy = true
        orderListObject.clear()
        RetrofitListAPI.mpShoppingCartCheckOutAPI(this@OrderListActivity, this@OrderListActivity) //buy
    }

    /**
     * Switches to sell mode, empties the list and requests orders sold by the user.
     */
    fun refreshSell() {
        refreshBuy = false
        orderListObject.clear()
        RetrofitListAPI.mpShoppingCartSoldAPI(this@OrderListActivity, this@OrderListActivity) //sell
    }

    /**
     * Sorts in place with the comparator below; desc=true puts larger orderTime values first.
     */
    private fun sortActivityList(list: MutableList<OrderListObject>, desc: Boolean) {
        Collections.sort(list, ActivityCompDate(desc))
    }

    /**
     * Multiplies the natural orderTime comparison by mod. For example, if a.orderTime <
     * b.orderTime, compareTo is negative, so with mod = -1 the result is positive and b sorts
     * before a.
     */
    private inner class ActivityCompDate(desc: Boolean) : Comparator<OrderListObject> {
        private var mod = 1
        override fun compare(arg0: OrderListObject, arg1: OrderListObject): Int {
            return mod * arg0.orderTime.compareTo(arg1.orderTime)
        }

        init {
            if (desc) {
                mod = -1
            }
        }
    }

    /**
     * Dispatches on the api tag. Success replies are parsed per tag and shown; failure replies
     * show the server's error message when one can be read, and a generic toast otherwise.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            // Drops stale replies. A "SellerOrder" reply while refreshBuy is true gives true ==
            // true and returns; a buy-side reply while refreshBuy is false gives false == false
            // and returns as well.
            if ((api == "SellerOrder") == refreshBuy) {
                return
            }
            val gson = GsonBuilder().create()
            var dataModel: MarketPlacePOJO?
            val result = response!!.body()!!.string()

            // Buy orders from the shopping-cart checkout endpoint; each entry is typed "buy" with
            // group buy off and empty seller IDs.
            if (api == "ShoppingCart") {
                dataModel = gson.fromJson(result, MarketPlacePOJO::class.java)
                // A second reply for the same tab replaces the list instead of adding to it.
                orderListObject.clear()
                var intent: Intent? = null
                var intentBoolean = false
                if (!dataModel.resource.isEmpty()) {
                    for (i in dataModel.resource.indices) {
                        val resource = dataModel.resource[i]
                        val orderID = resource!!.uuid
                        val orderDate = resource.checked_out_at.toString()
                        val orderNumber = resource.order_number.toString()
                        val payment_status = resource.payment_status
                        orderListObject.add(OrderListObject(orderID!!, orderNumber, orderDate, "buy", false, "", "", payment_status))
                        // Matches the requested order number, clears the request and prepares an
                        // intent for its details screen; only the first match is kept, because
                        // refreshOrderID is cleared.
                        if (refreshOrderID != null && refreshOrderID == orderNumber) {
                            refreshOrderID = null
                            // The payment status is passed through a static field, not the
                            // intent, so it must be set before the activity starts.
                            OrderDetailsActivity.orderPaymentStatus = payment_status
                            intentBoolean = true
                            intent = Intent(this@OrderListActivity, OrderDetailsActivity::class.java)
                            // CLEAR_TOP means that if a details screen is already on the back
                            // stack, the screens above it are removed instead of another copy
                            // being stacked on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("id", orderID)
                            intent.putExtra("orderID", orderNumber)
                            intent.putExtra("orderType", "buy")
                            intent.putExtra("orderTime", orderDate)
                            intent.putExtra("groupBuy", "false")
                            intent.putExtra("sellerProductID", "")
                            intent.putExtra("sellerTypeID", "")
                        }
                    }
                }
                // Sorts the list newest-first by orderTime, then hands the whole list to the
                // adapter; the empty view is shown only when the list has no rows.
                sortActivityList(orderListObject, true)
                orderListAdapter.updateModel(orderListObject)
                orderListAdapter.notifyDataSetChanged()
                emptyView.visibility = View.GONE
                if (orderListObject.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                }
                // The details screen opens only after the list is updated, so the list underneath
                // is already current when the user returns.
                if (intentBoolean && intent != null) {
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }

            // Unlike the other two tags, this branch does not clear the list, so its entries are
            // appended to whatever is already there.
            if (api == "ListOrder") {
                val dataModelStatus = gson.fromJson(result, RetrofitDataPOJOStatus::class.java)
                val success1 = BaseMarketplace.errorMessage(this@OrderListActivity, dataModelStatus)
                // errorMessage decides from the status model whether the reply is usable; when it
                // is not, the list is left as it is.
                if (!success1) {
                    return
                }
                val dataModelList = gson.fromJson(result, RetrofitDataPOJO::class.java)
                for (i in dataModelList.data!!.list!!.indices) {
                    // Entries without an orderId or status are skipped rather than added with
                    // missing fields.
                    if (dataModelList.data!!.list!![i].orderId == null || dataModelList.data!!.list!![i].status == null) {
                        continue
                    }
                    // Strips a trailing ".000Z" so that the text fits the "yyyy-MM-dd'T'HH:mm:ss"
                    // pattern used by changeTimeFull; text that still fails to parse is kept as it
                    // is.
                    val orderDate = dataModelList.data!!.list!![i].checkedOutAt.toString().replace(".000Z", "")
                    val orderDate1 = changeTimeFull(orderDate, "yyyy-MM-dd HH:mm:ss")
                    // The same orderId value fills both the id and the order-number fields, and
                    // the entry is flagged as a group buy.
                    orderListObject.add(
                            OrderListObject(
                                    dataModelList.data!!.list!![i].orderId!!.toLong().toString(),
                                    dataModelList.data!!.list!![i].orderId!!.toLong().toString(),
                                    orderDate1,
                                    "buy",
                                    true,
                                    "",
                                    "",
                                    ""
                            )
                    )
                }
                sortActivityList(orderListObject, true)
                orderListAdapter.updateModel(orderListObject)
                orderListAdapter.notifyDataSetChanged()
                emptyView.visibility = View.GONE
                if (orderListObject.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                }
            }

            // Seller orders: each order is shown at most once, and only if the current profile
            // owns its store.
            if (api == "SellerOrder") {
                dataModel = gson.fromJson(result, MarketPlacePOJO::class.java)
                orderListObject.clear()
                // Shared list of seen product uuids and added order ids; it blocks both repeated
                // group-buy products and repeated orders.
                val allOrderID = ArrayList<String?>()
                if (!dataModel.resource.isEmpty()) {
                    for (i in dataModel.resource.indices) {
                        val resource = dataModel.resource[i]
                        var groupBuyFound = false
                        var allowGroupBuy = false
                        // allowGroupBuy ends up holding the last product's flag, and that value is
                        // stored on the row.
                        for (i2 in resource!!.mp_products.indices) {
                            val getMpOrderProduct = resource.mp_products[i2]
                            allowGroupBuy = getMpOrderProduct.allow_group_buy
                            // The check runs on the list's toString text, so it is a substring
                            // match against all uuids seen so far. A group-buy product already
                            // seen in an earlier order causes the whole current order to be
                            // skipped.
                            if (allowGroupBuy && allOrderID.toString().contains(getMpOrderProduct.uuid!!)) {
                                groupBuyFound = true
                            }
                            allOrderID.add(getMpOrderProduct.uuid)
                        }

                        val orderID = resource.uuid
                        val orderDate = resource.checked_out_at.toString()
                        val orderNumber = resource.order_number.toString()
                        val storeOwnerUUID = resource.store_owner_uuid
                        val payment_status = resource.payment_status
                        if (!groupBuyFound) {
                            for (i3 in resource.mp_order_products.indices) {
                                try {
                                    var next = true
                                    val getMpOrderProduct: MpOrderProduct? = resource.mp_order_products[i3]
                                    val sellerProductID = getMpOrderProduct!!.product_uuid
                                    val sellerTypeID = getMpOrderProduct.product_option_uuid
                                    val storeName = getMpOrderProduct.store_name
                                    try {
                                        // With no owner uuid, the store name is compared with the
                                        // profile name; a match adds the order through the `next`
                                        // path further down.
                                        if (storeOwnerUUID == null) {
                                            if (storeName == DHomeAccountController.profile.name.toString() && !allOrderID.contains(orderID)) {
                                                allOrderID.add(orderID!!)
                                            } else {
                                                next = false
                                            }
                                        } else {
                                            // With an owner uuid, the profile uuid must match; the
                                            // row is added right here, and `next` is cleared so it
                                            // is not added a second time below.
                                            if (storeOwnerUUID == DHomeAccountController.profile.profileUuid.toString() && !allOrderID.contains(orderID)) {
                                                allOrderID.add(orderID!!)
                                                orderListObject.add(OrderListObject(orderID, orderNumber, orderDate, "sell", allowGroupBuy, sellerProductID, sellerTypeID, payment_status))
                                            }
                                            next = false
                                        }
                                    } catch (e: Exception) {
                                        next = false
                                    }
                                    // Reached only in the store-name case. Any exception above
                                    // clears `next` or skips the product, so bad products are
                                    // ignored without an error.
                                    if (next) {
                                        orderListObject.add(OrderListObject(orderID!!, orderNumber, orderDate, "sell", allowGroupBuy, sellerProductID, sellerTypeID, payment_status))
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
                sortActivityList(orderListObject, true)
                orderListAdapter.updateModel(orderListObject)
                orderListAdapter.notifyDataSetChanged()
                emptyView.visibility = View.GONE
                if (orderListObject.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                }
            }
        } else {
            // Even on failure, the current list is re-sorted and shown again, so earlier rows stay
            // visible.
            sortActivityList(orderListObject, true)
            orderListAdapter.updateModel(orderListObject)
            orderListAdapter.notifyDataSetChanged()
            if (response != null) {
                try {
                    // Expects a JSON body whose "error" value, read as a string, is itself parsed
                    // as JSON holding "message"; when present, that message is shown and the
                    // generic toast is skipped.
                    val jArray1 = JSONObject(response.errorBody()!!.string())
                    val jError1 = JSONObject(jArray1.getString("error"))
                    if (jError1.has("message")) {
                        val errorMsg = jError1.getString("message")
                        showToastMessage(errorMsg)
                        return
                    }
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this@OrderListActivity, "JSONException", e.message)
                }
            }
            // Reached when there is no response, when "error" has no "message", or when the JSON
            // is malformed.
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Parses date with the fixed pattern "yyyy-MM-dd'T'HH:mm:ss" and re-formats it with the given
     * pattern, both using Locale.US.
     */
    fun changeTimeFull(date: String, pattern: String): String {
        val formatz = "yyyy-MM-dd'T'HH:mm:ss"
        val sdf = SimpleDateFormat(formatz, Locale.US)
        var newDate: Date? = null
        try {
            newDate = sdf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // On a parse failure, the input string is returned unchanged rather than an empty or null
        // value.
        if (newDate == null) {
            return date
        }
        val newFormat = SimpleDateFormat(pattern, Locale.US)
        return newFormat.format(newDate)
    }
}
