/*
 * Shows the products of one marketplace category in a two-column grid, with a sort spinner, a live
 * text search, a side drawer of price and condition filters, and header shortcuts to chat, orders
 * and the shopping cart. refreshProduct is the single reset point: it empties the shared
 * productListObject list and builds a fresh ProductListAdapter around it and the grid view.
 * Network results arrive in onResponseAPI, keyed by an API name. "GetProductList" appends rows to
 * that shared list, while "ShoppingCart" and "ListCart" work out the cart badge count. The chat
 * badge follows the static OrchestraMessagingService.newMarketPlaceMessage flag, read on resume
 * and again whenever a "main_ui_update" broadcast with status "updateChat" arrives.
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
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class ProductListActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, MarketPlaceCallAPI.CallBack {

    /**
     * These live in the companion, so one value is shared by every instance; categoriesName must
     * be set before onCreate because initialHeader reads it for the title.
     */
    companion object {
        var categoriesName: String? = null
        var categoriesUUID: String? = null
    }

    private var firstView: Boolean = false
    /**
     * Holds the sortID value of the current spinner choice, so it ranges from 0 to 4.
     */
    private var sortSelected: Int = 0
    private lateinit var productListAdapter: ProductListAdapter
    /**
     * The same list instance is handed to every adapter that refreshProduct builds and is filled
     * by GetProductList responses, so clearing it also clears the grid's data.
     */
    private var productListObject: ArrayList<ProductListObject> = ArrayList()
    /**
     * Stays null until the first onResume; because it is never set back to null, at most one
     * registration happens per instance.
     */
    private var updateReceiver: UpdateReceiver? = null
    /**
     * sortList and sortID are parallel lists: the spinner position indexes both, so the label at
     * position n maps to the id at position n.
     */
    private val sortList: ArrayList<String> = ArrayList()
    private val sortID: ArrayList<Int> = ArrayList()
    /**
     * Latest search text, lowercased, as last given to the adapter's filter.
     */
    private var filterString: String = ""
    private var filterBoolean: Boolean = false

    /**
     * Wires the views in a fixed order: header, then sort spinner, then refresh, search and drawer
     * listeners.
     */
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_productlist)

        //Status Bar Color
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)
        initialHeader()

        // Five options are added in step, for example position 2 is "Price: High to Low" with id
        // 2; adding an option means adding to both lists together.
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
        findViewById<Spinner>(R.id.sortSpinner).setSelection(0)

        // The refresh indicator is cleared after a fixed 6000 ms, whether or not loading has
        // finished, while the product list is rebuilt at once.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            val handler = Handler()
            handler.postDelayed(
                {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                },
                6000
            )
        refreshProduct()
    }

        // The spinner also reports its initial selection after layout, so this listener runs
        // refreshProduct for the preselected "Recently Added" option as well as for later choices.
        findViewById<Spinner>(R.id.sortSpinner)?.onItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Translates the position through sortID before rebuilding the list, so the value
                // stored is the option id rather than the raw position.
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
                // Runs on every keystroke, so each typed character triggers a new filter pass.
                filterString = s.toString().toLowerCase()
                // Any removed text (before > 0) resets the adapter first so the new query filters
                // the full set again rather than the already narrowed one.
                if (before > 0) {
                    productListAdapter.resetData()
                }
                productListAdapter.filter.filter(filterString)
            }
        })

        // Toggles the right-hand drawer: it closes the drawer if open and opens it otherwise,
        // logging a "filter" event each time.
        findViewById<TextView>(R.id.filterButton).setOnClickListener {
            SetupActivity.logEvent(this, "filter")
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
            else findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
        }

        // Empty click listener on the drawer panel
        findViewById<LinearLayout>(R.id.rightView).setOnClickListener {

        }

        // The list is rebuilt first; after that the price fields and both condition boxes are
        // cleared and the drawer is closed.
        findViewById<LinearLayout>(R.id.resetButton).setOnClickListener {
            refreshProduct()
            findViewById<EditText>(R.id.priceEdit1).setText("")
            findViewById<EditText>(R.id.priceEdit2).setText("")
            findViewById<CheckBox>(R.id.checkBoxNew).isChecked = false
            findViewById<CheckBox>(R.id.checkBoxUsed).isChecked = false
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        }

        // Reads nothing here itself; it only rebuilds the list and closes the drawer.
        findViewById<LinearLayout>(R.id.applyButton).setOnClickListener {
            refreshProduct()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        }
    }

    /**
     * An open filter drawer takes the back press first; the activity closes with a fade only when
     * the drawer is already shut.
     */
    @SuppressLint("WrongConstant")
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Sets the title from categoriesName and arranges the four right icons; rightIcon2 is hidden
     * and its click handler does nothing.
     */
    private fun initialHeader(){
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

        // Only the back arrow is tinted; the other icons keep the colours of their blue drawables.
        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the task and
        // finishes the activities above it, instead of stacking a duplicate.
        findViewById<ImageView>(R.id.rightIcon1).setOnClickListener {
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<ImageView>(R.id.rightIcon2).setOnClickListener {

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
     * Hides the cart badge before asking for the cart, so a stale count is never shown; the badge
     * only reappears once a response reports a positive count.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
        refreshShoppingCart()

        // When the delivery flow has set backtoMart, this screen closes at once with no animation.
        if (DeliveryDetailsActivity.backtoMart) {
            finish()
            overridePendingTransition(0, 0)
        }
        if (OrchestraMessagingService.newMarketPlaceMessage) {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE   //Set badge on Chat icon
        } else {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE  //Take off badge on Chat icon
        }
    }

    /**
     * Pairs with the registration made in onResume.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    /**
     * Makes a new adapter on each call instead of reusing the old one, clearing productListObject
     * first so the new adapter starts from an empty list.
     */
    fun refreshProduct() {
        productListObject.clear()
        productListAdapter = ProductListAdapter(this, this, productListObject, findViewById(R.id.gridRecyclerView))
        // Two columns in a vertical staggered grid, so items of different heights pack without
        // gaps.
        findViewById<RecyclerView>(R.id.gridRecyclerView).layoutManager = StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.gridRecyclerView).adapter = productListAdapter
    }

    /**
     * Passes this activity as both context and callback, so the result lands in onResponseAPI.
     */
    private fun refreshShoppingCart() {
        RetrofitListAPI.mpShoppingCartAPI(this, this)
    }

    /**
     * Dispatches on the api name; on failure every name except "RecentPurchases" ends in a toast,
     * either the server's message or a generic one.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if (success) {
            val gson: Gson = GsonBuilder().create()
            // The body stream is read once into a string, and every parse below works from that
            // string.
            val obj: String = response!!.body()!!.string()
            if (api == "ShoppingCart") {
                findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE

                // Both counters are set fresh on each response, so the badge reflects only this
                // reply.
                var pojo = gson.fromJson(obj, MarketPlacePOJO::class.java)
                var cartCount: Long = 0
                var toList: Boolean
                // The count runs across all orders, so the badge shows the total of every order.
                for (i in pojo.resource.indices) {
                    val model = pojo.resource[i]
                    toList = false
                    // An order whose options list is empty sends the count to the cart list API
                    // instead; otherwise that order's product quantities are added to the running
                    // total.
                    if (model.mp_product_options_by_mp_order_products.isEmpty()) {
                        toList = true
                    } else {
                        // Total Cart Count
                        for (j in model.mp_order_products_by_order_uuid.indices) {
                            val model2 = model.mp_order_products_by_order_uuid[j]
                            val quantity: Int = model2.quantity
                            cartCount += quantity
                        }
                    }

                    // Runs inside the loop, so the badge is rewritten after each order; for orders
                    // with quantities 3 and then 5 it shows "3", then "8".
                    if (toList) RetrofitListAPI.mpCartListAPI(this, this, false)
                    else {
                        if (cartCount > 0) {
                            findViewById<TextView>(R.id.rightIcon4badge).text = cartCount.toString()
                            // Counts of three or more digits are shown as "99+": 120 becomes
                            // "99+", while 99 stays "99".
                            if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2)
                                findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                            findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                        }
                    }
                }

                // A reply with no orders also falls back to the cart list API.
                if (pojo.resource.isEmpty()) RetrofitListAPI.mpCartListAPI(this, this, false)
            }
            // errorMessage decides whether to continue; when it returns false the reply is dropped
            // before any counting.
            if (api == "ListCart") {
                val pojo = gson.fromJson(obj, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) return
                val pojoList = gson.fromJson(obj, RetrofitDataPOJOArray::class.java)
                var cartCount: Long = 0
                for (i in pojoList.data!!.indices) {
                    val listPojo: DataPOJO = pojoList.data!![i]
                    // Only lines tied to an order count; a quantity arriving as 2.0 becomes the
                    // text "2.0", then "2", then the number 2.
                    if (listPojo.orderUuid != null) cartCount += listPojo.quantity.toString().replace(".0","").toInt()
                }
                if (cartCount > 0) {
                    findViewById<TextView>(R.id.rightIcon4badge).text = cartCount.toString()
                    if (findViewById<TextView>(R.id.rightIcon4badge).text.length > 2) findViewById<TextView>(
                        R.id.rightIcon4badge
                    ).text = "99+"
                    findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                }
            }
            // New rows are appended to the shared list, then the adapter is given the model and
            // told to redraw.
            if (api == "GetProductList") {
                val pojo = gson.fromJson(obj, RetrofitDataPOJOStatus::class.java)
                if (!BaseMarketplace.errorMessage(this, pojo)) return
                val pojoList = gson.fromJson(obj, RetrofitDataPOJOArray::class.java)
                for (i in pojoList.data!!.indices) {
                    val pojoArray = pojoList.data!![i]
                    productListObject.add(ProductListObject(pojoArray))
                }
                productListAdapter.updateModel(productListObject)
                productListAdapter.notifyDataSetChanged()

                //Show Empty Page when empty product
                findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                // The empty view is hidden first and shown again only when no product has been
                // loaded, so a later non-empty reply hides it.
                if (productListObject.isEmpty()) {
                    findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.VISIBLE
                }
            }
        } else {
            // Failures of "RecentPurchases" are ignored without any toast.
            if (api == "RecentPurchases") return
            if (response != null) {
                try {
                    // The "error" field holds a nested JSON object; when it has a "message" that
                    // text is shown and the generic toast is skipped.
                    val jObjError = JSONObject(response.errorBody()!!.string())
                    val jObjError2: JSONObject = JSONObject(jObjError.getString("error"))
                    if (jObjError2.has("message")) {
                        showToastMessage(jObjError2.getString("message"))
                        return
                    }
                } catch (e: JSONException) {
                    // A body that is not the expected JSON is logged, and control falls through to
                    // the generic toast.
                    BaseMarketplace.showLog(this, "JSONException", e.message)
                }
            }
            // Also reached when there is no response at all.
            showToastMessage("Failed to get response")
        }
    }

    /**
     * The null check keeps repeated onResume calls from registering a second time.
     */
    private fun registerReceiver() {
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
        }
    }

    /**
     * Only the "updateChat" status is acted on, re-reading the static chat flag to show or hide
     * the chat badge; other statuses and any exception are ignored.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            try {
                val status = intent.getStringExtra("status")
                when (status) {
                    "updateChat" -> {
                        if (OrchestraMessagingService.newMarketPlaceMessage) {
                            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE   //Set badge on Chat icon
                        } else {
                            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE  //Take off badge on Chat icon
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }
}
