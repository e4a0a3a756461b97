/*
 * Shows the line items of one marketplace order and, for the buyer's side, the amount still to
 * pay. onCreate reads the order keys from the launching Intent and copies some of them into
 * companion fields. It then binds one OrderDetailsAdapter to the orderDetailsObject list and
 * starts a RetrofitListAPI request, chosen by orderType. Every reply comes back through
 * onResponseAPI, which rebuilds that list according to the api tag: seller product rows, buyer
 * product rows with a total and a pay button, or group-buy buyer rows appended after the seller
 * rows. The ShoppingCart branch can also hand off to OrderDetailsProductActivity through its
 * static fields, and the proceed button hands off to CashlessPaymentGatewayActivity the same way.
 * changeTime and changePriceValue produce the date text and the money text used along the way.
 */
package com.melvonix.dhome.marketplace.order

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.payment.CashlessPaymentGatewayActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceOrderPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO2
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_orderdetails.*
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Passes itself as the MarketPlaceCallAPI.CallBack to each RetrofitListAPI call, so building the
 * list, computing totals and navigating all happen in onResponseAPI when a reply arrives, not in
 * onCreate.
 */
class OrderDetailsActivity: DHomeBaseActivity(), MarketPlaceCallAPI.CallBack{

    /**
     * Compared only against "buy", which selects the customer view and refreshBuy; any other
     * value, including an unexpected one, falls to the seller view and refreshSell.
     */
    private lateinit var orderType: String
    /**
     * Given to the adapter at construction and again through updateModel after each reply; the
     * SellerOrder and ShoppingCart branches clear it first, while the GroupBuy branch appends to
     * whatever it already holds.
     */
    private val orderDetailsObject = ArrayList<OrderDetailsObject>()
    /**
     * Assigned in onCreate on both view paths before any request starts, so onBackPressed and the
     * reply branches use it without an initialization check.
     */
    private lateinit var orderDetailsAdapter: OrderDetailsAdapter
    /**
     * Key of the order, sent by refreshBuy and refreshSell; the group-buy request does not send
     * it.
     */
    private lateinit var orderUUID:String
    /**
     * Shown in the header and copied to details_order_number, which the proceed click later turns
     * into a number.
     */
    private lateinit var orderID:String
    /**
     * Parsed by changeTime as yyyy-MM-dd HH:mm:ss in UTC; text in any other form is shown exactly
     * as received.
     */
    private lateinit var orderTime:String
    /**
     * Makes the SellerOrder branch look for the buyer only once per reply: the branch resets it to
     * false, and the first resource sets it to true whether or not that resource has a buyer
     * profile.
     */
    private var getBuyerDetails = false
    /**
     * Kept as the Intent text and compared with "false" and "true"; any other value neither adds
     * the single buyer row nor starts the group-buy request.
     */
    private lateinit var groupBuyValue:String
    /**
     * Product key of the seller's listing; the GroupBuy branch keeps only resources whose
     * product_uuid equals it, and every buyer row carries it.
     */
    private lateinit var sellerProductID:String
    /**
     * Used only to fill buyer rows in the SellerOrder and GroupBuy branches.
     */
    private lateinit var sellerTypeID:String

    /**
     * Process-wide values shared with other screens; they outlive this activity and are still read
     * by the handoffs after the activity has finished.
     */
    companion object {
        /**
         * When true, a back press only clears the flag and redraws the list instead of leaving,
         * and the next press leaves; this class only ever sets it to false.
         */
        var refreshOrderDetails = false
        /**
         * This class reads it but does not assign it. Its lowercased text picks the pay-button
         * state in the ShoppingCart branch and is forwarded to OrderDetailsProductActivity; when
         * it is null, the total label and the button are left unchanged.
         */
        var orderPaymentStatus:String? = null
        /**
         * These three copy the Intent values in onCreate, because the proceed click and the
         * handoff to OrderDetailsProductActivity read these statics rather than the private
         * fields.
         */
        var details_order_uuid:String? = null
        var details_order_number:String? = null
        var details_order_date:String? = null
    }

    /**
     * The order of steps matters: the Intent values must be read before initialHeader, changeTime
     * and the adapter use them, and the adapter must be bound before refreshBuy or refreshSell,
     * because their replies call into orderDetailsAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orderdetails)

        val activity = this@OrderDetailsActivity
        val context = this@OrderDetailsActivity

        StatusBarUtil.setTransparent(activity)
        // The light status-bar flag needs API 23 or higher; older devices keep only the
        // transparent bar set on the line above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        //get data from previous screen
        orderUUID = intent.getStringExtra("id")
        orderID = intent.getStringExtra("orderID")
        orderTime = intent.getStringExtra("orderTime")
        orderType = intent.getStringExtra("orderType")
        groupBuyValue = intent.getStringExtra("groupBuy")
        sellerProductID = intent.getStringExtra("sellerProductID")
        sellerTypeID = intent.getStringExtra("sellerTypeID")

        // Kept in companion fields so that code running after this activity finishes, and the
        // static handoffs, can still reach the order's key, number and date.
        details_order_uuid = orderUUID
        details_order_number = orderID
        details_order_date = orderTime

        //initialize and customize header
        initialHeader()

        //set format of time from  API
        val convertDate = changeTime(orderTime, "dd MMM yyyy hh:mm aa")
        // The text includes HTML bold tags, so the adapter receives markup; if orderTime cannot be
        // parsed, changeTime returns it unchanged and the raw value appears after the label.
        val orderedAtText = "<b>Ordered at: </b>"+convertDate

        orderIDValue.text = orderID
        // Same conversion as convertDate above, run a second time for the header field.
        orderTimeValue.text = changeTime(orderTime, "dd MMM yyyy hh:mm aa")

        //function to pull down to refresh
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A fixed 6000 ms timer stops the spinner, not the reply, so it stops after six
                // seconds whether the request is still pending or finished long before.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        swipeRefresh.isRefreshing = false
                    }
                }, 6000)

                // Same orderType test as in onCreate, so a pull reloads the same view that was
                // built first.
                if(orderType == "buy"){
                    refreshBuy()
                }else{
                    refreshSell()
                }
            }
        })

        // Both branches build the adapter with identical arguments; the seller view also hides the
        // two table rows and calls refreshSell, while the buyer view leaves those rows for the
        // ShoppingCart branch to show.
        if(orderType != "buy"){

            //recycler view for seller view
            orderDetailsAdapter = OrderDetailsAdapter(context,
                    activity,
                    orderDetailsObject,
                    recyclerView,
                    orderType,
                    orderedAtText,
                    1)

            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = orderDetailsAdapter

            // Hidden here; only the ShoppingCart branch makes them visible again.
            tableItem.visibility = View.GONE
            tableItem2.visibility = View.GONE

            // The list stays empty until the reply arrives and onResponseAPI fills it.
            refreshSell()

        }else{

            //recycler view for customer view
            orderDetailsAdapter = OrderDetailsAdapter(context,
                    activity,
                    orderDetailsObject,
                    recyclerView,
                    orderType,
                    orderedAtText,
                    1)

            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = orderDetailsAdapter

            // The total label and pay button are set only from the reply, in the ShoppingCart
            // branch.
            refreshBuy()
        }
    }


    /**
     * While refreshOrderDetails is set, a back press only resets the flag and redraws the adapter;
     * with the flag false the activity closes with the fade transition.
     */
    override fun onBackPressed() {
        if(refreshOrderDetails){
            refreshOrderDetails = false
            orderDetailsAdapter.notifyDataSetChanged()
        }else{
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Only the back icon is shown; the four right icons get images but stay hidden.
     */
    private fun initialHeader(){
        val context = this@OrderDetailsActivity

        headerTitle.text = "Details"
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

        changeIconColor(context, leftIcon, R.color.blackColor)

        // Goes through onBackPressed, so the header's back icon also respects the
        // refreshOrderDetails check.
        leftIcon.setOnClickListener { view ->
            onBackPressed() }

    }

    /**********************API Calling, received response and error handling***********************/
    fun refreshBuy(){
        val context = this@OrderDetailsActivity
        val callback = this@OrderDetailsActivity
        // The activity itself is the callback, so the reply lands in onResponseAPI, where its api
        // tag tells it apart from the others.
        RetrofitListAPI.mpShoppingCartCheckOutDetailsAPI(context, callback, orderUUID)
    }

    fun refreshSell(){
        val context = this@OrderDetailsActivity
        val callback = this@OrderDetailsActivity
        // Same request shape as refreshBuy but through the sold-details call; both send orderUUID.
        RetrofitListAPI.mpShoppingCartSoldDetailsAPI(context, callback, orderUUID)
    }

    private fun refreshGroupBuy(){
        val context = this@OrderDetailsActivity
        val callback = this@OrderDetailsActivity
        // Sends no order key, so the GroupBuy branch filters the reply by sellerProductID itself;
        // it is called only after a SellerOrder reply when groupBuyValue is "true".
        RetrofitListAPI.mpGroupBuyAPI(context, callback)
    }

    /**
     * Single entry point for every reply. On success the body is read once as a string and parsed
     * by the branch named by api, and an api tag with no matching branch is ignored; on failure
     * the error body is turned into a toast.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, isSuccessful: Boolean) {
        if (isSuccessful) {
            val builder = GsonBuilder()
            val gson = builder.create()
            // string() consumes the body, so it can be read only this once; both non-null
            // assertions assume that a successful reply carries a body.
            val responseString = response!!.body()!!.string()

            when (api) {

                "SellerOrder" -> {

                    // Builds the seller's rows: first, optionally, one buyer row, then one product
                    // row for each ordered product option, kept only when the order belongs to the
                    // signed-in account.
                    val pojo = gson.fromJson(responseString, MarketPlacePOJO::class.java)
                    // Cleared before the data check, so a reply with no resources leaves the list
                    // empty.
                    orderDetailsObject.clear()
                    var list_buyerordernumber:Long?
                    getBuyerDetails = false

                    if(pojo.resource.isNotEmpty()){

                        var list_product_uuid:String
                        var list_product_name:String?
                        var list_product_price:Double
                        var min_order_enabled:Boolean
                        var allowGroupBuy:Boolean
                        var listing_expire_at:String? = ""
                        var offer_discount_price = 0.0
                        var p_min_orders = ""
                        var list_product_unit:String? = ""
                        var list_store_owner:String?
                        var list_optionImage = ""
                        var ordered_percentage:Any?
                        var imageListJSON = ArrayList<String>()


                        for (i in pojo.resource.indices){
                            val resource = pojo.resource[i]
                            // Kept in a variable outside the buyer check so the buyer row can show
                            // it; the value is read again for every resource.
                            list_buyerordernumber = resource.order_number

                            //to get buyer details
                            if((groupBuyValue == "false") && (!getBuyerDetails)){
                                // The flag is set before the null check, so if the first resource
                                // has no buyer profile, no buyer row is added for this reply even
                                // when a later resource has one; for group-buy orders the buyer
                                // rows come from the GroupBuy branch instead.
                                getBuyerDetails = true

                                if(resource.user_profiles_by_user_profile_uuid != null){
                                    list_store_owner = resource.user_profiles_by_user_profile_uuid.uuid
                                    list_product_name = resource.user_profiles_by_user_profile_uuid.name
                                    val list_residenceName = resource.residence.name
                                    val list_unitName = resource.residence_unit.name

                                    // Buyer row: the product fields are blank, and the order
                                    // number (as text), the buyer's uuid and name, and the
                                    // residence and unit names carry the data.
                                    orderDetailsObject.add(OrderDetailsObject(
                                            "buyer",
                                            sellerProductID,
                                            sellerTypeID,
                                            "",
                                            "",
                                            "",
                                            0.0,
                                            0.0,
                                            0,
                                            false,
                                            false,
                                            "",
                                            "",
                                            "",
                                            false,
                                            0,
                                            "${list_buyerordernumber}",
                                            list_store_owner!!,
                                            list_product_name!!,
                                            list_residenceName,
                                            list_unitName,
                                            0,
                                            "",
                                            true,
                                            false,
                                            null,
                                            null,
                                            0.0))
                                }
                            }

                            // Nested walk: each product, then each option of this resource that
                            // belongs to that product, then each ordered line that matches both
                            // the product and the option.
                            for (k in resource.mp_products.indices){
                                val mp_products = resource.mp_products[k]

                                list_product_uuid = mp_products.uuid
                                list_product_name = mp_products.name
                                list_product_price = mp_products.unit_price.toString().toDouble()
                                val real_price = mp_products.unit_price.toString().toDouble()

                                //get status of product, minimum_order_enabled and allow_group_buy
                                min_order_enabled = mp_products.minimum_order_enabled
                                allowGroupBuy = mp_products.allow_group_buy
                                list_store_owner = resource.store_owner_uuid

                                // A null min_orders prints as the text "null" in this template,
                                // and the check below turns that into "0".
                                p_min_orders = "${mp_products.min_orders}"
                                listing_expire_at = mp_products.listing_expire_at
                                list_product_unit = mp_products.product_unit
                                ordered_percentage = mp_products.ordered_percentage

                                // A missing or blank unit is shown as "pcs".
                                if(list_product_unit == null || list_product_unit.isEmpty()){
                                    list_product_unit = "pcs"
                                }

                                var checkGroupByPrice:Double

                                // A missing discount is stored as 0.0, which the row code below
                                // treats as having no offer price.
                                if(mp_products.discounted_unit_price != null){
                                    offer_discount_price = mp_products.discounted_unit_price.toString().toDouble()
                                }else{
                                    offer_discount_price = 0.0
                                }

                                if(p_min_orders == "null"){
                                    p_min_orders = "0"
                                }
                                if(listing_expire_at == null){
                                    listing_expire_at = ""
                                }
                                if(ordered_percentage == null){
                                    ordered_percentage = 0
                                }

                                // Every option visited overwrites list_optionImage, whether it
                                // matches or not, so when a row is built it holds the current
                                // option's image.
                                for(j in resource.mp_product_options.indices){
                                    val mp_product_options = resource.mp_product_options[j]

                                    val list_productUuid = mp_product_options.product_uuid
                                    val list_optionUuid = mp_product_options.name
                                    list_optionImage = mp_product_options.option_image_file_uuid

                                    if(list_product_uuid == list_productUuid){

                                        for (l in resource.mp_order_products.indices){
                                            val mp_order_products = resource.mp_order_products[l]

                                            val list_order_productUuid = mp_order_products.product_uuid
                                            val list_quantity = mp_order_products.quantity
                                            val list_storeName = mp_order_products.store_name
                                            // imageListJSON is declared outside the resource loop,
                                            // so it gathers image keys from all resources in this
                                            // reply; its joined text is searched so that an option
                                            // image already shown is not added again.
                                            val imageList = imageListJSON.toString()

                                            //checking product image is same or different
                                            if((!imageList.contains(list_optionImage)) && (list_product_uuid == list_order_productUuid) && (mp_order_products.product_option_uuid == mp_product_options.uuid)){
                                                // With no store owner, the order is matched to the
                                                // signed-in account by store name; with an owner, by
                                                // comparing the owner key with the profile uuid.
                                                // Rows for other sellers are skipped.
                                                if(list_store_owner == null){
                                                    if((list_storeName == "${DHomeAccountController.profile.name}") && (!imageListJSON.contains(list_product_uuid))){
                                                        imageListJSON.add(list_optionImage)
                                                        // The label joins the product name and the option
                                                        // name; a product Tea with the option Large reads
                                                        // "Tea (Large)".
                                                        var list_product_detail = "$list_product_name ($list_optionUuid)"

                                                        //check for product having offer price or not
                                                        if(offer_discount_price != 0.0){
                                                            checkGroupByPrice = offer_discount_price
                                                        }else{
                                                            checkGroupByPrice = 0.0
                                                        }

                                                        // Product row: the ordered line's product key, then
                                                        // the product key, label, image, store, unit price,
                                                        // offer price and quantity; the last value is the
                                                        // undiscounted unit price.
                                                        orderDetailsObject.add(OrderDetailsObject(
                                                                "product",
                                                                list_order_productUuid,
                                                                list_product_uuid,
                                                                list_product_detail,
                                                                list_optionImage,
                                                                list_storeName,
                                                                list_product_price,
                                                                checkGroupByPrice,
                                                                list_quantity,
                                                                min_order_enabled,
                                                                allowGroupBuy,
                                                                listing_expire_at!!,
                                                                p_min_orders,
                                                                list_product_unit!!,
                                                                false,
                                                                ordered_percentage,
                                                                "",
                                                                "",
                                                                "",
                                                                "",
                                                                "",
                                                                0,
                                                                "",
                                                                true,
                                                                false,
                                                                null,
                                                                null,
                                                                real_price))
                                                    }

                                                }else{
                                                    // profileUuid is compared through toString(), so the
                                                    // owner key must equal that text exactly.
                                                    if((list_store_owner == DHomeAccountController.profile.profileUuid.toString()) && (!imageListJSON.contains(list_product_uuid))){
                                                        imageListJSON.add(list_optionImage)
                                                        var list_product_detail = "$list_product_name ($list_optionUuid)"

                                                        //check for product having offer price or not
                                                        if(offer_discount_price != 0.0){
                                                            checkGroupByPrice = offer_discount_price
                                                        }else{
                                                            checkGroupByPrice = 0.0
                                                        }

                                                        orderDetailsObject.add(OrderDetailsObject(
                                                                "product",
                                                                list_order_productUuid,
                                                                list_product_uuid,
                                                                list_product_detail,
                                                                list_optionImage,
                                                                list_storeName,
                                                                list_product_price,
                                                                checkGroupByPrice,
                                                                list_quantity,
                                                                min_order_enabled,
                                                                allowGroupBuy,
                                                                listing_expire_at!!,
                                                                p_min_orders,
                                                                list_product_unit!!,
                                                                false,
                                                                ordered_percentage,
                                                                "",
                                                                "",
                                                                "",
                                                                "",
                                                                "",
                                                                0,
                                                                "",
                                                                true,
                                                                false,
                                                                null,
                                                                null,
                                                                real_price))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        //pass list to adapter
                        orderDetailsAdapter.updateModel(orderDetailsObject)
                        // The adapter is updated once, after all resources, not after each row.
                        orderDetailsAdapter.notifyDataSetChanged()


                        // For group-buy orders a second request supplies the buyer rows, and its
                        // GroupBuy branch appends them to the list just built.
                        if(groupBuyValue == "true"){
                            refreshGroupBuy()
                        }

                    }
                }

                "ShoppingCart" -> {

                    // Builds the buyer's rows and the amount to pay: for each ordered line it
                    // first adds a row for a matching option, then runs the block below, which may
                    // add a row without an option, sums the price and sets up the pay button or
                    // hands off to the school product screen.
                    val pojo = gson.fromJson(responseString, MarketPlaceOrderPOJO::class.java)
                    var order_categoryTypeID:Int?
                    orderDetailsObject.clear()

                    // With no resources the table rows keep their current visibility, while the
                    // list has already been cleared.
                    if (pojo.resource.isNotEmpty()) {

                        var list_product_price = 0.0
                        var min_order_enabled:Boolean
                        var allowGroupBuy:Boolean
                        var listing_expire_at:String? = ""
                        var offer_discount_price = 0.0
                        var quantity: Int
                        var p_min_orders = ""
                        var list_product_unit:String? = ""
                        var list_optionImage = ""
                        var ordered_percentage:Any?
                        var product_id_uuid:String? = ""
                        var is_resident_product = false



                        for (i in pojo.resource.indices){
                            val resource = pojo.resource[i]
                            // Category type is read per resource, only to detect school orders
                            // (category 3) in the block below.
                            order_categoryTypeID = resource.category_type_id

                            for (m in resource.mp_order_products_by_order_uuid.indices){
                                val mp_order_products_by_order_uuid = resource.mp_order_products_by_order_uuid[m]

                                val list_mainProductUuid = mp_order_products_by_order_uuid.product_uuid
                                val list_mainProductName = mp_order_products_by_order_uuid.product_name
                                val list_mainproduct_storeName = mp_order_products_by_order_uuid.store_name
                                list_product_unit = mp_order_products_by_order_uuid.product_unit
                                if(list_product_unit == null || list_product_unit.isEmpty()){
                                    list_product_unit = "pcs"
                                }
                                // The option loop below matches on this line's option key; a line
                                // whose key matches no option entry gets no row there and depends
                                // on the block below for its row.
                                var list_optionProductUuid = mp_order_products_by_order_uuid.product_option_uuid
                                var list_optionProductName = mp_order_products_by_order_uuid.option_name
                                quantity = mp_order_products_by_order_uuid.quantity
                                // Tells the block below whether this line already has an option
                                // row, so that block does not add a second one.
                                var optionMatched = false

                                // Option entries and mp_products_by_mp_order_products are read at
                                // the same index n, so the product list must be at least as long
                                // as the option list, or the lookup throws
                                // IndexOutOfBoundsException.
                                for (n in resource.mp_product_options_by_mp_order_products.indices){
                                    val mp_product_options_by_mp_order_products = resource.mp_product_options_by_mp_order_products[n]

                                    val list_mainOptionProductUuid = mp_product_options_by_mp_order_products.uuid

                                    if(list_mainOptionProductUuid == list_optionProductUuid){
                                        optionMatched = true

                                        var list_option_details = ""
                                        // This row uses the option's image, while the row without
                                        // an option below uses the product thumbnail.
                                        list_optionImage = mp_product_options_by_mp_order_products.option_image_file_uuid
                                        list_option_details = "$list_mainProductName ($list_optionProductName)"

                                        //product at the same position as the matched option
                                        val mp_products_by_mp_order_products = resource.mp_products_by_mp_order_products[n]

                                        // Both values come from the same unit_price here; the
                                        // later block may set list_product_price to the order
                                        // total, but this row keeps the unit price it was given.
                                        list_product_price = mp_products_by_mp_order_products.unit_price.toString().toDouble()
                                        val real_price = mp_products_by_mp_order_products.unit_price.toString().toDouble()
                                        val discounted_unit_price = mp_products_by_mp_order_products.discounted_unit_price
                                        p_min_orders = "${mp_products_by_mp_order_products.min_orders}"
                                        listing_expire_at = mp_products_by_mp_order_products.listing_expire_at
                                        ordered_percentage = mp_products_by_mp_order_products.ordered_percentage
                                        product_id_uuid = mp_products_by_mp_order_products.product_id
                                        is_resident_product = mp_products_by_mp_order_products.is_resident_product

                                        if(discounted_unit_price != null){
                                            val checkOfferPrice = mp_products_by_mp_order_products.discounted_unit_price.toString().toDouble()
                                            offer_discount_price = checkOfferPrice
                                        }else{
                                            offer_discount_price = 0.0
                                        }

                                        // A deleted product keeps its row with quantity 0;
                                        // quantity is not read again before the block below, so
                                        // that block also uses 0 for this line.
                                        if(mp_products_by_mp_order_products.deleted_at != null){
                                            if(!(mp_products_by_mp_order_products.deleted_at.toString().isEmpty())){
                                                quantity = 0
                                            }
                                        }

                                        if(list_product_unit == null || list_product_unit.isEmpty()){
                                            list_product_unit = "pcs"
                                        }
                                        if(p_min_orders == "null"){
                                            p_min_orders = "0"
                                        }
                                        if(listing_expire_at == null){
                                            listing_expire_at = ""
                                        }

                                        if(ordered_percentage == null){
                                            ordered_percentage = 0
                                        }

                                        if(product_id_uuid == null){
                                            product_id_uuid = ""
                                        }

                                        //get status of product, minimum_order_enabled and allow_group_buy
                                        min_order_enabled = mp_products_by_mp_order_products.minimum_order_enabled
                                        allowGroupBuy = mp_products_by_mp_order_products.allow_group_buy

                                        // Option row: the second key is the option key, and the
                                        // flag after is_resident_product is false here but true in
                                        // the row without an option; student and school year are
                                        // left null.
                                        orderDetailsObject.add(OrderDetailsObject(
                                                "product",
                                                list_mainProductUuid,
                                                list_optionProductUuid,
                                                list_option_details,
                                                list_optionImage,
                                                list_mainproduct_storeName,
                                                list_product_price,
                                                offer_discount_price,
                                                quantity,
                                                min_order_enabled,
                                                allowGroupBuy,
                                                listing_expire_at,
                                                p_min_orders,
                                                list_product_unit!!,
                                                false,
                                                ordered_percentage,
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                0,
                                                product_id_uuid,
                                                is_resident_product,
                                                false,
                                                null,
                                                null,
                                                real_price))
                                    }
                                }


                                // This path runs for every order product. It adds a row only when
                                // no option entry matched above, and it always computes the total
                                // and sets the pay button.
                                run {

                                    // These are reset for each ordered line, so finalPriceValue
                                    // sums only this line, and each line in turn rewrites the
                                    // total label below with its own sum.
                                    var student_name: String? = ""
                                    var school_year: String? = ""
                                    var finalPriceValue = 0.0
                                    var openProductDetails = false

                                    // Matches on the product key rather than on an index as the
                                    // option loop does, so every product entry with this line's
                                    // key adds to the sum and may add a row.
                                    for (o in resource.mp_products_by_mp_order_products.indices) {
                                        val mp_products_by_mp_order_products = resource.mp_products_by_mp_order_products[o]

                                        if (mp_products_by_mp_order_products.uuid == list_mainProductUuid) {
                                            // This path takes the image from the product thumbnail
                                            // and the expiry from available_until rather than
                                            // listing_expire_at.
                                            list_optionImage = mp_products_by_mp_order_products.thumbnail_file_uuid
                                            list_product_price = mp_products_by_mp_order_products.unit_price.toString().toDouble()
                                            val real_price = mp_products_by_mp_order_products.unit_price.toString().toDouble()
                                            val discounted_unit_price = mp_products_by_mp_order_products.discounted_unit_price
                                            p_min_orders = "${mp_products_by_mp_order_products.min_orders}"
                                            listing_expire_at = mp_products_by_mp_order_products.available_until
                                            ordered_percentage = mp_products_by_mp_order_products.ordered_percentage
                                            product_id_uuid = mp_products_by_mp_order_products.product_id
                                            is_resident_product = mp_products_by_mp_order_products.is_resident_product

                                            if (discounted_unit_price != null) {
                                                val checkOfferPrice = mp_products_by_mp_order_products.discounted_unit_price.toString().toDouble()
                                                offer_discount_price = checkOfferPrice
                                            } else {
                                                offer_discount_price = 0.0
                                            }

                                            // productDeleted keeps a deleted product out of
                                            // finalPriceValue; quantity 0 alone would still let
                                            // its single price be added once.
                                            var productDeleted = false
                                            if (mp_products_by_mp_order_products.deleted_at != null) {
                                                if (!(mp_products_by_mp_order_products.deleted_at.toString().isEmpty())) {
                                                    quantity = 0
                                                    productDeleted = true
                                                }
                                            }

                                            if (list_product_unit == null || list_product_unit!!.isEmpty()) {
                                                list_product_unit = "pcs"
                                            }
                                            if (p_min_orders == "null") {
                                                p_min_orders = "0"
                                            }
                                            if (listing_expire_at == null) {
                                                listing_expire_at = ""
                                            }

                                            if (ordered_percentage == null) {
                                                ordered_percentage = 0
                                            }

                                            if (product_id_uuid == null) {
                                                product_id_uuid = ""
                                            }

                                            //get status of product, minimum_order_enabled and allow_group_buy
                                            min_order_enabled = mp_products_by_mp_order_products.minimum_order_enabled
                                            allowGroupBuy = mp_products_by_mp_order_products.allow_group_buy

                                            //a positive order total replaces the unit price
                                            if (resource.total_amount != null) {
                                                // For example, a total_amount of 45.5 makes both the
                                                // price and the offer 45.5 and sets quantity to 0,
                                                // so the line value below is 45.5 whether or not the
                                                // minimum-order flag is set, and it is added once.
                                                if (resource.total_amount.toString().toDouble() > 0) {
                                                    list_product_price = resource.total_amount.toString().toDouble()
                                                    offer_discount_price = list_product_price
                                                    quantity = 0
                                                    // The order total is what is paid, deleted product or not.
                                                    productDeleted = false
                                                }
                                            }

                                            //school orders (category 3) without options open the product details screen
                                            if(order_categoryTypeID == 3 && resource.mp_product_options_by_mp_order_products.isEmpty()){
                                                // Only records the values here; the handoff runs
                                                // after all product entries for this line have been
                                                // summed, so the amount includes every matching
                                                // entry, and no row is added for this line.
                                                openProductDetails = true
                                                student_name = resource.student?.name
                                                school_year = resource.school_years_by_school_year_id?.year_name
                                            }else if(!optionMatched){
                                                // Row for a line whose option matched no entry,
                                                // labelled with the plain product name and carrying
                                                // the student name and school year, either of which
                                                // may be null.
                                                orderDetailsObject.add(OrderDetailsObject(
                                                        "product",
                                                        list_mainProductUuid,
                                                        list_optionProductUuid,
                                                        list_mainProductName,
                                                        list_optionImage,
                                                        list_mainproduct_storeName,
                                                        list_product_price,
                                                        offer_discount_price,
                                                        quantity,
                                                        min_order_enabled,
                                                        allowGroupBuy,
                                                        listing_expire_at!!,
                                                        p_min_orders,
                                                        list_product_unit!!,
                                                        false,
                                                        ordered_percentage,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        0,
                                                        product_id_uuid!!,
                                                        is_resident_product,
                                                        true,
                                                        resource.student?.name,
                                                        resource.school_years_by_school_year_id?.year_name,
                                                        real_price))

                                            }

                                            // Line value starts from the unit price. When
                                            // minimum_order_enabled is set it switches to the
                                            // discounted price, then it is multiplied by quantity
                                            // unless quantity is 0. For example, price 10.0,
                                            // discount 8.0, minimum order on and quantity 3 gives
                                            // 24.0. With quantity 0 the single price is added
                                            // once, and a deleted product adds nothing.
                                            var checkGroupByPrice = list_product_price

                                            if (min_order_enabled) {
                                                checkGroupByPrice = offer_discount_price
                                            }

                                            if (quantity != 0) {
                                                checkGroupByPrice *= quantity
                                            }

                                            if (!productDeleted) {
                                                finalPriceValue += checkGroupByPrice
                                            }
                                        }
                                    }


                                    // The handoff exits through return, which ends onResponseAPI
                                    // itself because run is inline: later lines and resources are
                                    // not processed, the adapter is not updated and the activity
                                    // finishes.
                                    if(openProductDetails){

                                        // Locale.US keeps "." as the decimal point that
                                        // changePriceValue splits on; for example 24.0 formats as
                                        // "24.00" and becomes "RM24.00".
                                        val totalPrice = changePriceValue(String.format(Locale.US, "%.2f", finalPriceValue))
                                        // The product screen gets its data from static fields, not
                                        // Intent extras, so all of these must be set before
                                        // startActivity.
                                        OrderDetailsProductActivity.list_product = resource.mp_products_by_mp_order_products
                                        OrderDetailsProductActivity.productMerchant = list_mainproduct_storeName
                                        OrderDetailsProductActivity.orderUUID = details_order_uuid
                                        OrderDetailsProductActivity.orderNumber = details_order_number
                                        OrderDetailsProductActivity.orderDate = details_order_date
                                        OrderDetailsProductActivity.orderAmount = totalPrice
                                        OrderDetailsProductActivity.orderStatus = orderPaymentStatus
                                        OrderDetailsProductActivity.studentName = student_name
                                        // The school name comes from the residence currently
                                        // selected on the home screen, not from this order.
                                        OrderDetailsProductActivity.studentSchool = HomeFragment.selectedResidenceName
                                        OrderDetailsProductActivity.studentYear = school_year

                                        val context = this@OrderDetailsActivity
                                        val i = Intent(context, OrderDetailsProductActivity::class.java)
                                        // FLAG_ACTIVITY_CLEAR_TOP together with finish replaces
                                        // this screen instead of stacking on top of it.
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(i)
                                        finish()
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                        return
                                    }

                                    // Statuses are matched by substring on the lowercased text, in
                                    // this order; "Payment Aborted" becomes "payment aborted",
                                    // matches neither "pending" nor "progress", then matches
                                    // "abort", so the total and pay button are shown.
                                    if(orderPaymentStatus != null){
                                        val price = changePriceValue(String.format(Locale.US, "%.2f", finalPriceValue))
                                        var paymentStatus = orderPaymentStatus!!.toLowerCase()
                                        // Pending and aborted payments show the total and the
                                        // proceed button; in-progress and paid payments hide the
                                        // button, and any other status leaves both unchanged.
                                        if(paymentStatus.contains("pending")){
                                            totalLabel.text = "Total : $price"
                                            buttonLine.visibility = View.VISIBLE
                                            tableButton.visibility = View.VISIBLE

                                        }else if(paymentStatus.contains("progress")){

                                            buttonLine.visibility = View.GONE
                                            tableButton.visibility = View.GONE

                                        }else if(paymentStatus.contains("abort")){
                                            totalLabel.text = "Total : $price"
                                            buttonLine.visibility = View.VISIBLE
                                            tableButton.visibility = View.VISIBLE

                                        }else if(paymentStatus.contains("paid")){

                                            buttonLine.visibility = View.GONE
                                            tableButton.visibility = View.GONE

                                        }
                                    }

                                    // The listener is set again for every ordered line, but it
                                    // reads only companion fields, so every binding behaves the
                                    // same.
                                    proceedButton.setOnClickListener(object : View.OnClickListener{
                                        override fun onClick(view: View?) {
                                            // Every ".0" in the order number text is removed
                                            // before toLong, so "1024.0" becomes "1024", which
                                            // parses to 1024.
                                            CashlessPaymentGatewayActivity.cashless_order_number = details_order_number!!.replace(".0", "").toLong()
                                            // A new JSONArray holding only this order's key
                                            // replaces any earlier value before the gateway
                                            // starts.
                                            CashlessPaymentGatewayActivity.cashless_created_uuid = JSONArray()
                                            CashlessPaymentGatewayActivity.cashless_created_uuid!!.put(details_order_uuid!!.replace(".0", ""))
                                            // Sets the order list's refresh flag and the order
                                            // number it should refresh.
                                            OrderListActivity.refreshList = true
                                            OrderListActivity.refreshOrderID = details_order_number
                                            val i = Intent(this@OrderDetailsActivity, CashlessPaymentGatewayActivity::class.java)
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            startActivity(i)
                                            finish()
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                        }
                                    })
                                }
                            }
                        }

                        //pass list to adapter
                        orderDetailsAdapter.updateModel(orderDetailsObject)
                        // Reached only when no school handoff happened; the table rows that the
                        // seller view hides are shown here.
                        orderDetailsAdapter.notifyDataSetChanged()

                        tableItem.visibility = View.VISIBLE
                        tableItem2.visibility = View.VISIBLE
                    }
                }

                "GroupBuy" -> {
                    // Adds one buyer row for each group-buy participant of the seller's product,
                    // after the rows already in the list, and gives the adapter the summed
                    // quantity.
                    val pojo = gson.fromJson(responseString, MarketPlacePOJO2::class.java)
                    var list_buyerordernumber:String?

                    if(pojo.resource.isNotEmpty()){
                        var list_mainProductUuid:String?

                        val list_product_price = 0.0
                        // Fixed values shared by every buyer row; only the buyer, residence, unit,
                        // quantity and order number differ.
                        val min_order_enabled1 = true
                        val allowGroupBuy1 = true
                        val listing_expire_at1 = ""
                        val list_product_unit1 = ""
                        val list_optionImage1 = true
                        var quantity1: Int?
                        val group_discounted_unit_price1 = 0.0
                        // Total quantity over all matching participants; quantities of 2, null and
                        // 3 give 5.
                        var amount_quantity = 0

                        for (i in pojo.resource.indices){
                            val resource = pojo.resource[i]
                            list_mainProductUuid = resource.product_uuid

                            // Resources for other products are skipped, and several group-buy
                            // orders for the same product all add their buyers.
                            if((list_mainProductUuid != null) && (list_mainProductUuid == sellerProductID)){
                                for(j in resource.mp_group_buy_order_products_by_group_buy_order_uuid.indices){
                                    val mp_group_buy_order_products_by_group_buy_order_uuid = resource.mp_group_buy_order_products_by_group_buy_order_uuid[j]

                                    val list_product_uuid2 = mp_group_buy_order_products_by_group_buy_order_uuid.user_profiles_by_user_profile_uuid.uuid
                                    val list_product_name2 = mp_group_buy_order_products_by_group_buy_order_uuid.user_profiles_by_user_profile_uuid.name
                                    // residences, residence_units_by_mp_group_buy_order_products
                                    // and mp_group_buy_order_products are read at the
                                    // participant's index j, so each must be at least as long as
                                    // the participant list, or the lookup throws
                                    // IndexOutOfBoundsException.
                                    val list_residenceName2 = resource.residences[j].name
                                    val list_unitName2 = resource.residence_units_by_mp_group_buy_order_products.get(j).name
                                    quantity1 = mp_group_buy_order_products_by_group_buy_order_uuid.quantity
                                    // A missing quantity counts as 0, both in the sum and in the
                                    // row.
                                    if(quantity1 == null){
                                        quantity1 = 0
                                    }
                                    amount_quantity += quantity1

                                    list_buyerordernumber = "${resource.mp_group_buy_order_products[j].order_number}"

                                    // Buyer row like the one in SellerOrder, but with the
                                    // participant's quantity and a true flag in the place where
                                    // product rows carry is_resident_product.
                                    orderDetailsObject.add(OrderDetailsObject(
                                            "buyer",
                                            sellerProductID,
                                            sellerTypeID,
                                            "",
                                            "",
                                            "",
                                            list_product_price,
                                            group_discounted_unit_price1,
                                            0,
                                            min_order_enabled1,
                                            allowGroupBuy1,
                                            listing_expire_at1,
                                            "",
                                            list_product_unit1,
                                            false,
                                            0,
                                            "${list_buyerordernumber}",
                                            list_product_uuid2,
                                            list_product_name2,
                                            list_residenceName2,
                                            list_unitName2,
                                            quantity1,
                                            "",
                                            list_optionImage1,
                                            false,
                                            null,
                                            null,
                                        0.0))
                                }
                            }
                        }
                        // The adapter gets the summed quantity before the rows; this branch does
                        // not clear the list.
                        orderDetailsAdapter.updateAmount(amount_quantity)
                        orderDetailsAdapter.updateModel(orderDetailsObject)
                        orderDetailsAdapter.notifyDataSetChanged()
                    }
                }
            }
        } else {
            // Only JSONException is caught; an error reply without a body fails at the non-null
            // assertion instead.
            try {
                if (response != null) {
                    // The error field is read as text and then parsed again as an object, so
                    // {"error":{"message":"Out of stock"}} shows the toast "Out of stock".
                    val jObjErrorLogin = JSONObject(response.errorBody()!!.string())
                    val data = jObjErrorLogin.getString("error")
                    val jsonErrorCheck = JSONObject(data)
                    if (jsonErrorCheck.has("message")) {
                        val errorMessage = jsonErrorCheck.getString("message")
                        showToastMessage(errorMessage)
                    }else{
                        // Valid error JSON without a message still gets the generic text.
                        showToastMessage("Failed to get response")
                    }
                }else{
                    showToastMessage("Failed to get response")
                }

            } catch (e: JSONException) {
                // Logs the parse failure and falls back to the same generic toast.
                BaseMarketplace.showLog(this, "JSONException", e.message)
                showToastMessage("Failed to get response")
            }

        }

    }


    /**********************************Sort By Buyer Order Number*********************************/
    private fun sortActivityList(list: List<OrderDetailsObject>, isDescending: Boolean) {
        // Sorts the given list in place by buyer order number, so the list passed in must actually
        // be mutable even though its type is List.
        Collections.sort(list, ActivityCompTime(isDescending))
    }

    /**
     * mod is 1 for ascending and -1 for descending; multiplying each comparison by it reverses the
     * order without needing a second comparator.
     */
    private class ActivityCompTime(isDescending: Boolean) : Comparator<OrderDetailsObject> {
        private var mod = 1

        init {
            if (isDescending) {
                mod = -1
            }
        }

        override fun compare(arg0: OrderDetailsObject, arg1: OrderDetailsObject): Int {

            val firstOrderNumber = arg0.buyerordernumber
            val secondOrderNumber = arg1.buyerordernumber

            // The result is whatever the compareTo of buyerordernumber's own type returns, with
            // its sign flipped by mod.
            return mod * firstOrderNumber.compareTo(secondOrderNumber)
        }
    }


    //change time value receive from API
    fun changeTime(date: String, pattern:String): String {
        // The input must match this fixed pattern read as UTC; the caller supplies the output
        // pattern.
        val dtf_main = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var new_date: Date? = null
        dtf_main.timeZone = TimeZone.getTimeZone("UTC")
        try {
            // If parsing fails, new_date stays null and the elvis operator below returns the input
            // text.
            new_date = dtf_main.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The input is read as UTC in the form yyyy-MM-dd HH:mm:ss and formatted in the device's
        // default time zone. For example, 14:30:00 in the input shows as 10:30 PM with the pattern
        // used in onCreate on a device at UTC+8. If parsing fails, the input is returned unchanged.
        return SimpleDateFormat(pattern, Locale.US).format(new_date ?: return date)
    }

    //change price value from API
    fun changePriceValue(price: String): String {
        // Expects plain number text and prefixes it with "RM": "12.5" becomes "RM12.50", "12.50"
        // stays "RM12.50", "12" becomes "RM12.00" and an empty string becomes "RM0.00".
        var checkString = price
        try {
            // Without a "." there is no second token, so nextToken throws NoSuchElementException,
            // which the catch below handles as the .00 case.
            val decimalPoint = StringTokenizer(checkString, ".")
            decimalPoint.nextToken()
            val afterDecimal = decimalPoint.nextToken()
            // Only a one-digit fraction is padded; longer fractions stay as they are, so "3.456"
            // gives "RM3.456".
            if (afterDecimal.length == 1) {
                checkString = "${checkString}0"
            }

        } catch (e: Exception) {
            // Reached for whole numbers and for empty input, since neither has a fraction token.
            if (checkString.isNotEmpty()) {
                checkString = "${checkString}.00"
            } else {
                checkString = "0.00"
            }
        }

        return "RM$checkString"
    }

}
