/*
 * Loads marketplace products into a two-column grid and keeps the chat and cart badges in the
 * header current. refreshProduct builds a filter string and an order clause from the drawer and
 * the sort spinner and hands them to RetrofitListAPI. Each answer comes back through
 * onResponseAPI, which branches on the api name. "Product" and "RecentPurchases" rebuild
 * marketListObject for MarketListAdapter, while "ShoppingCart" and "ListCart" set the cart badge.
 * onResume asks for the cart every time the screen returns, and an UpdateReceiver registered there
 * and removed in onDestroy keeps the chat badge in step. The search box narrows the loaded rows
 * locally through the adapter's filter instead of asking the server again.
 */
package com.melvonix.dhome.marketplace.listproduct

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * The products of one marketplace category (extra categoriesUUID), of every category ("") or
 * the user's recent purchases ("recent"). Same screen as ProductListActivity: sort spinner,
 * search box, and a drawer with a price range and new/used, which go into the data/mp_products
 * filter.
 */
class MarketListActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, MarketPlaceCallAPI.CallBack {

    /**
     * Read from the "categoriesUUID" extra and sent to mpProductListAPI unchanged; the empty
     * string and "recent" never become a category_uuid clause.
     */
    private var categoriesUUID: String = ""
    /**
     * Shown as the header title by initialHeader.
     */
    private var categoriesName: String = ""
    /**
     * Holds a sortID code, not a spinner position; the two agree only because the codes are listed
     * 0 to 4 in order.
     */
    private var sortSelected: Int = 0
    private lateinit var marketListAdapter: MarketListAdapter
    /**
     * The full result of the last product load; it is handed to the adapter at construction and
     * again through updateModel, and is cleared and refilled on each load.
     */
    private var marketListObject: ArrayList<MarketListObject> = ArrayList()
    private var updateReceiver: UpdateReceiver? = null
    /**
     * Kept in step with sortID: the label at index i is spinner row i, and sortID[i] is the code
     * stored when that row is picked.
     */
    private val sortList: ArrayList<String> = ArrayList()
    private val sortID: ArrayList<Int> = ArrayList()
    /**
     * The lowercase search text, kept so it can be reapplied after every product reload.
     */
    private var filterString: String = ""

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_productlist)

        //Status Bar Color
        StatusBarUtil.setTransparent(this)
        // The light status-bar flag needs API 23; assigning it replaces any system UI flags set
        // before instead of adding to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // Missing extras become empty strings, which refreshProduct treats as every category.
        categoriesUUID = intent.getStringExtra("categoriesUUID") ?: ""
        categoriesName = intent.getStringExtra("categoriesName") ?: ""

        // Sets the header title from categoriesName, so it has to run after the extras are read.
        initialHeader()

        marketListAdapter = MarketListAdapter(this, this, marketListObject, findViewById(R.id.gridRecyclerView))
        // Two columns, and orientation 1 is vertical scrolling.
        findViewById<RecyclerView>(R.id.gridRecyclerView).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.gridRecyclerView).adapter = marketListAdapter

        // Changing a code here means changing the matching branch of the order mapping in
        // refreshProduct.
        sortID.add(0)
        sortList.add("Recently Added")
        sortID.add(1)
        sortList.add("Price: Low to High")
        sortID.add(2)
        sortList.add("Price: High to Low")
        sortID.add(3)
        sortList.add("Name: A - Z")
        sortID.add(4)
        sortList.add("Name: Z - A")
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, sortList)
        findViewById<Spinner>(R.id.sortSpinner).adapter = adapter
        // Position 0, code 0, is newest first.
        findViewById<Spinner>(R.id.sortSpinner).setSelection(0)

        // Nothing in onResponseAPI turns the refresh indicator off, so this delayed post hides it
        // 6000 ms after the pull whether or not the list has arrived.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            Handler().postDelayed(
                {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                },
                6000
            )
            refreshProduct()
        }

        // A spinner reports its initial selection once laid out, so this runs the first load.
        findViewById<Spinner>(R.id.sortSpinner)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Turns the row position into its code through sortID, then reloads with the
                    // new order.
                    sortSelected = sortID[position]
                    refreshProduct()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Stored in lowercase and kept in the field so onResponseAPI can apply it again
                // after a reload.
                filterString = s.toString().lowercase()
                // Any removed text filters the full list again rather than the narrowed one.
                if (before > 0) {
                    marketListAdapter.resetData()
                }
                // Runs on every change, including the empty query left when the box is cleared.
                marketListAdapter.filter.filter(filterString)
            }
        })

        // Opens or closes the right-hand drawer holding the price and condition fields; each click
        // is also logged as a "filter" event.
        findViewById<TextView>(R.id.filterButton).setOnClickListener {
            SetupActivity.logEvent(this, "filter")
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
            else findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
        }

        // An empty listener makes the drawer panel clickable, so taps on its blank space are
        // consumed there and do not reach the views beneath it.
        findViewById<LinearLayout>(R.id.rightView).setOnClickListener {

        }

        // Clears every drawer field before reloading, so refreshProduct adds no price or condition
        // clause; the search text and the sort order stay as they are.
        findViewById<LinearLayout>(R.id.resetButton).setOnClickListener {
            findViewById<EditText>(R.id.priceEdit1).setText("")
            findViewById<EditText>(R.id.priceEdit2).setText("")
            findViewById<CheckBox>(R.id.checkBoxNew).isChecked = false
            findViewById<CheckBox>(R.id.checkBoxUsed).isChecked = false
            refreshProduct()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        }

        // The drawer fields are read only when refreshProduct runs, so edits take effect on apply,
        // on a sort change or on a pull to refresh.
        findViewById<LinearLayout>(R.id.applyButton).setOnClickListener {
            refreshProduct()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        }
    }

    @SuppressLint("WrongConstant")
    override fun onBackPressed() {
        // Back first closes the filter drawer if it is open.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
            // Applies the fade to the exit that super.onBackPressed started.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Header slots: the left icon goes back, slot 1 opens the chat list, slot 3 the orders and
     * slot 4 the cart; slot 2 gets an image but stays hidden and has no click handler.
     */
    private fun initialHeader() {
        findViewById<TextView>(R.id.headerTitle).text = categoriesName
        findViewById<ImageView>(R.id.leftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon1).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon2).visibility = View.GONE
        findViewById<ImageView>(R.id.rightIcon3).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightIcon4).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        // Each header link adds FLAG_ACTIVITY_CLEAR_TOP, so a copy of that screen already in the
        // task is brought forward with the screens above it closed, instead of another copy being
        // stacked.
        findViewById<ImageView>(R.id.rightIcon1).setOnClickListener {
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<ImageView>(R.id.rightIcon3).setOnClickListener {
            val intent = Intent(this, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<ImageView>(R.id.rightIcon4).setOnClickListener {
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Runs on every return to the screen. The cart badge is hidden until mpShoppingCartAPI answers
     * in onResponseAPI, and the chat badge is synced from the messaging service's flag.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
        RetrofitListAPI.mpShoppingCartAPI(this, this)

        // After a checkout the mart screens close.
        if (DeliveryDetailsActivity.backtoMart) {
            finish()
            // Zero resources turn the close animation off.
            overridePendingTransition(0, 0)
        }
        // The same check as UpdateReceiver's "updateChat" branch, so the badge is right each time
        // the screen comes back.
        if (OrchestraMessagingService.newMarketPlaceMessage) {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver registered in onResume stays registered through onPause and onStop and is
        // removed only here.
        unregisterReceiver()
    }

    /**
     * Asks again for the list: the category, the residence, live products only, and the drawer's
     * price range and condition. "recent" asks for the recent purchases instead.
     */
    fun refreshProduct() {
        // Reloads the stored selection first, so the residence clause uses the residence that is
        // current now.
        SetupActivity.refreshUUID(this)

        // Example: residence R, category C, prices 10 and 50, only New ticked gives ((deleted_at
        // is null) AND (published=1) AND (residence_uuid=R) AND (category_uuid=C) AND
        // (unit_price>=10.0) AND (unit_price<=50.0) AND (condition=new)). The outer parenthesis
        // opened here is closed once every clause has been added.
        var filter = "((deleted_at is null) AND (published=1) AND (residence_uuid=${HomeFragment.selectedResidenceUUID})"
        if (categoriesUUID.isNotEmpty() && categoriesUUID != "recent") {
            filter += " AND (category_uuid=$categoriesUUID)"
        }
        // Text that is not a number, including an empty box, parses to null and adds no bound;
        // "abc" or "" leaves that side of the range open.
        val priceFrom = findViewById<EditText>(R.id.priceEdit1).text.toString().trim().toDoubleOrNull()
        val priceTo = findViewById<EditText>(R.id.priceEdit2).text.toString().trim().toDoubleOrNull()
        if (priceFrom != null) filter += " AND (unit_price>=$priceFrom)"
        if (priceTo != null) filter += " AND (unit_price<=$priceTo)"
        val newChecked = findViewById<CheckBox>(R.id.checkBoxNew).isChecked
        val usedChecked = findViewById<CheckBox>(R.id.checkBoxUsed).isChecked
        // Both or neither ticked means any condition.
        if (newChecked && !usedChecked) filter += " AND (condition=new)"
        if (usedChecked && !newChecked) filter += " AND (condition=used)"
        filter += ")"

        // Codes 1 to 4 pick price or name order; 0 and any other value fall to newest first.
        val order = when (sortSelected) {
            1 -> "unit_price ASC"
            2 -> "unit_price DESC"
            3 -> "name ASC"
            4 -> "name DESC"
            else -> "created_at DESC"
        }
        // Related records asked for with each product: the thumbnail file, the store and the
        // product's options, which toMarketListObject reads for the image, the store name and the
        // stock.
        val related = "files_by_thumbnail_file_uuid,mp_stores_by_store_uuid,mp_product_options_by_product_uuid"

        // The answer comes back to onResponseAPI and is handled there under "Product" or
        // "RecentPurchases".
        RetrofitListAPI.mpProductListAPI(this, this, categoriesUUID, filter, related, order)
    }

    /**
     * Turns one product into a list row. A product is available while one of its options has
     * stock; group-buy products keep their own card.
     */
    private fun toMarketListObject(product: MarketPlacePOJOArray): MarketListObject {
        // Starts unavailable, so a product with a null or empty option list stays unavailable;
        // options with quantities 0 and 3 make it available.
        var available = false
        product.mp_product_options_by_product_uuid?.forEach {
            if (it.quantity > 0) available = true
        }
        // A missing or non-numeric discounted price becomes 0.0; unit_price gets the same fallback
        // below.
        val discount = product.discounted_unit_price?.toString()?.toDoubleOrNull() ?: 0.0
        // Only an explicit true counts, so a null allow_group_buy means no group buy;
        // minimum_order_enabled below is read the same way.
        val groupBuy = product.allow_group_buy == true
        // Arguments are positional. The second-last flag is true only for a group-buy product that
        // has a listing expiry set.
        return MarketListObject(
            product.uuid,
            product.files_by_thumbnail_file_uuid?.uuid ?: "",
            product.name,
            product.unit_price.toString().toDoubleOrNull() ?: 0.0,
            discount,
            product.created_at ?: "",
            product.listing_expire_at ?: "",
            product.minimum_order_enabled == true,
            groupBuy,
            product.ordered_percentage ?: 0,
            available,
            groupBuy && !product.listing_expire_at.isNullOrEmpty(),
            product.mp_stores_by_store_uuid?.name ?: "")
    }

    /**
     * On success the body is read once into obj and parsed for the api named. On failure, cart
     * calls are dropped and product calls show the server's message or a generic toast.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if (success) {
            val gson: Gson = GsonBuilder().create()
            // An OkHttp body can be read only once, so it is kept as a string and each shape below
            // is parsed from that.
            val obj: String = response!!.body()!!.string()
            if (api == "ShoppingCart") {
                findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE

                val pojo = gson.fromJson(obj, MarketPlacePOJO::class.java)
                var cartCount: Long = 0
                var toList: Boolean
                // cartCount is not reset between orders, so the badge shows a running total:
                // orders holding 2 and 3 items show 2, then 5.
                for (i in pojo.resource.indices) {
                    val model = pojo.resource[i]
                    toList = false
                    // An order with no product options is a cashless cart: it is counted from the
                    // cart list.
                    if (model.mp_product_options_by_mp_order_products.isEmpty()) {
                        toList = true
                    } else {
                        for (j in model.mp_order_products_by_order_uuid.indices) {
                            cartCount += model.mp_order_products_by_order_uuid[j].quantity
                        }
                    }

                    // Each order that needs the cart list starts its own mpCartListAPI call.
                    if (toList) RetrofitListAPI.mpCartListAPI(this, this, false)
                    else if (cartCount > 0) {
                        findViewById<TextView>(R.id.rightIcon4badge).text = cartCount.toString()
                        // Counts of three or more digits show as "99+"; 120 becomes 99+, while 99
                        // stays 99.
                        if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2)
                            findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                    }
                }
                // With no orders at all, the cart list is still asked for so the badge can be set
                // from it.
                if (pojo.resource.isEmpty()) RetrofitListAPI.mpCartListAPI(this, this, false)
            }
            if (api == "ListCart") {
                val pojo = gson.fromJson(obj, RetrofitDataPOJOStatus::class.java)
                // When BaseMarketplace.errorMessage returns false, nothing is counted and the
                // badge stays as onResume left it.
                if (!BaseMarketplace.errorMessage(this, pojo)) return
                val pojoList = gson.fromJson(obj, RetrofitDataPOJOArray::class.java)
                var cartCount: Long = 0
                // Only rows with an orderUuid are counted. A quantity that prints as 2.0 has ".0"
                // removed to give "2" before toInt.
                for (i in pojoList.data!!.indices) {
                    val listPojo: DataPOJO = pojoList.data!![i]
                    if (listPojo.orderUuid != null) cartCount += listPojo.quantity.toString().replace(".0", "").toInt()
                }
                if (cartCount > 0) {
                    findViewById<TextView>(R.id.rightIcon4badge).text = cartCount.toString()
                    if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2)
                        findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                    findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                }
            }
            if (api == "Product" || api == "RecentPurchases") {
                // Recent purchases come as a bare array; data/mp_products as {"resource":[...]}.
                val jsonArray = if (api == "RecentPurchases") JSONArray(obj) else JSONObject(obj).getJSONArray("resource")
                // Each load replaces the list rather than adding to it; every array element is
                // taken as JSON text and parsed by Gson into MarketPlacePOJOArray.
                marketListObject.clear()
                for (i in 0 until jsonArray.length()) {
                    val product = gson.fromJson(jsonArray.getString(i), MarketPlacePOJOArray::class.java)
                    marketListObject.add(toMarketListObject(product))
                }
                marketListAdapter.updateModel(marketListObject)
                // The saved search is reapplied so a reload does not drop it; the empty-page check
                // below looks at the full list, not the searched rows.
                if (filterString.isNotEmpty()) marketListAdapter.filter.filter(filterString)
                marketListAdapter.notifyDataSetChanged()

                //Show Empty Page when empty product
                findViewById<LinearLayout>(R.id.empty_page_view).visibility =
                    if (marketListObject.isEmpty()) View.VISIBLE else View.GONE
            }
        } else {
            // A failed cart call returns quietly, and the cart badge stays hidden.
            if (api == "ShoppingCart" || api == "ListCart") return
            if (response != null) {
                try {
                    // Expects a body such as {"error":{"message":...}}. The "error" value is read
                    // as text and parsed again. Any other shape throws JSONException, which is
                    // logged, and the code falls through to the generic toast.
                    val jObjError = JSONObject(response.errorBody()!!.string())
                    val jObjError2 = JSONObject(jObjError.getString("error"))
                    if (jObjError2.has("message")) {
                        showToastMessage(jObjError2.getString("message"))
                        return
                    }
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this, "JSONException", e.message)
                }
            }
            // Reached when there is no response, when the error has no message, or after a parse
            // failure.
            showToastMessage("Failed to get response")
        }
    }

    private fun registerReceiver() {
        // The null check lets repeated onResume calls register the receiver only once.
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("main_ui_update")
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    private fun unregisterReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
            updateReceiver = null
        }
    }

    /**
     * Listens for "main_ui_update"; the "updateChat" status re-syncs the chat badge.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        /**
         * Registered without a handler, so it runs on the main thread and can touch views
         * directly. Statuses other than "updateChat" are ignored, and any exception thrown while
         * updating the badge is swallowed.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            try {
                when (intent.getStringExtra("status")) {
                    "updateChat" -> {
                        if (OrchestraMessagingService.newMarketPlaceMessage) {
                            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
                        } else {
                            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }
}
