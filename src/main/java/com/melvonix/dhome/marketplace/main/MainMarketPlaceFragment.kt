/*
 * Drives the marketplace screen: a Buy tab built from categories and recent purchases, a Sell tab
 * listing the user's own products, and header badges for unread chats and cart quantity. Each
 * server request goes through RetrofitListAPI with this fragment as the callback, and
 * onResponseAPI branches on the api name, sometimes starting the next request. The Buy list is
 * built by the chain refreshBuy, GetCategoryList, RecentPurchases, refreshListBuy, while the Sell
 * list comes from refreshSell and the MyProduct reply. Results pile up in the fragment's lists,
 * and the adapters are rebuilt around those lists on each refresh. Visibility changes, resume, tab
 * selection, swipe-to-refresh and a broadcast receiver decide when each refresh runs.
 */
package com.melvonix.dhome.marketplace.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.addproduct.AddProductActivity
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJOArray
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.CSwipeRefreshLayout
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder

import java.util.Collections

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements both callback interfaces so that every API reply, whatever its source, lands in
 * onResponseAPI.
 */
class MainMarketPlaceFragment : BaseFragment(), RetrofitCallAPI.CallBack, MarketPlaceCallAPI.CallBack {

    /**
     * lateinit, so it is unset until the first refreshSell; the search watcher swallows the
     * exception thrown by reading it earlier.
     */
    private lateinit var myProductListAdapter: MyProductAdapter
    /**
     * Replaced with a new adapter on every refreshListBuy rather than reused.
     */
    private lateinit var marketPlaceAdapter: MainMarketPlaceAdapter
    /**
     * Rows of the Buy list in display order: an optional banner row, then the category row, then
     * the recent row.
     */
    private val marketPlaceObject = ArrayList<MainMarketPlaceObject>()
    private val imageBannerArrayList = ArrayList<MainMarketPlaceBannerObject>()
    /**
     * Filled by no code in this class, yet passed into the category row next to categoryArray.
     */
    private val itemArrayCategory = ArrayList<Resource>()
    /**
     * Recent purchases that passed validation in the RecentPurchases reply; cleared at the start
     * of each such reply.
     */
    private val itemArrayRecent = ArrayList<MarketPlacePOJOArray>()

    /**
     * Rows of the Sell grid, backing myProductListAdapter; refreshSell clears it, and the
     * MyProduct reply appends to it and sorts it.
     */
    private val myProductListObject = ArrayList<MyProductObject>()
    /**
     * Set to 0 by refreshBuy. The GetCategoryList reply clears categoryArray only when this is 0.
     */
    private var pageNo = 0
    /**
     * Non-null once registerReceiver has run, which stops later onResume calls from registering a
     * second receiver.
     */
    private var updateReceiver: UpdateReceiver? = null

    /**
     * Records which tab was last selected (true for Buy), so setUserVisibleHint refreshes that
     * tab.
     */
    private var refreshBuyProduct = true

    /**
     * Custom tab labels from setupTabIcons, recoloured on selection; they stay null until that has
     * run.
     */
    private var tabText1: TextView? = null
    private var tabText2: TextView? = null
    /**
     * Current search text in lower case, reapplied to the Sell adapter after each MyProduct reply
     * so a refresh keeps the filter.
     */
    private var filterString = ""
    /**
     * Categories kept from GetCategoryList replies, shown in the Buy list's category row.
     */
    private val categoryArray = ArrayList<DataPOJO>()

    // Shopping chat
    private val firestoreDatabaseChannels: CollectionReference by lazy {
        // Built lazily, so the account profile uuid is read the first time chats are fetched. The
        // path is Channels/<upper-cased uuid>/ChatList.
        FirebaseFirestore
                .getInstance()
                .collection("Channels")
                .document("${DHomeAccountController.profile.uuid.toString().toUpperCase()}")
                .collection("ChatList")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetches the device's Firebase instance token and sends it to the server. Its reply comes
        // back under the api name "SendToken", which onResponseAPI ignores on success and on
        // failure.
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(requireActivity()) { instanceResult ->
                    val deviceToken = instanceResult.token
                    // The token is sent only when it is non-empty.
                    if (deviceToken.isNotEmpty()) {
                        RetrofitListAPI.mpFirebaseAPI(requireContext(), this, deviceToken)
                    }
                }
                .addOnFailureListener { e ->
                    BaseMarketplace.showLog(requireContext(), "Error", e.message)
                }
    }

    /**
     * Logs the view, then runs two catch-up steps: a product change made in AddProductActivity,
     * and the cart badge.
     */
    override fun onResume() {
        super.onResume()
        SetupActivity.logEvent(requireContext(), "mart_view")
        // Safe to call on every resume, because registerReceiver does nothing once updateReceiver
        // is set.
        registerReceiver()

        // Reads and then resets the shared flag, so one product edit causes exactly one Sell
        // refresh.
        if (AddProductActivity.productUpdated) {
            AddProductActivity.productUpdated = false
            refreshSell()
        }

        context?.let {
            // The !! throws if HomeFragment has not set this flag yet; the cart is only fetched
            // for a marketplace residence.
            val residenceMarketPlace = HomeFragment.residenceMarketPlace!!
            if (residenceMarketPlace) {
                DeliveryDetailsActivity.backtoMart = false
                ShoppingCartActivity.cartUpdated = false
                // update shopping cart value
                RetrofitListAPI.mpShoppingCartAPI(requireContext(), this)
            }
        }
    }

    /**
     * Unregisters in onDestroy, which pairs with the registration made on the first onResume.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    /**
     * Runs on page switches as well, so it must handle being called before attachment;
     * context?.let skips all work then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        context?.let {
            if (isVisibleToUser) {
                // Defaults to the empty page, and swaps to the mart view only when the residence
                // has a marketplace.
                requireView().findViewById<RelativeLayout>(R.id.viewMart).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.VISIBLE

                val residenceMarketPlace = HomeFragment.residenceMarketPlace!!
                if (residenceMarketPlace) {
                    requireView().findViewById<RelativeLayout>(R.id.viewMart).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE

                    requireView().findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE

                    // Shopping chat new message
                    refreshShoppingChat()
                    // Get shopping cart
                    RetrofitListAPI.mpShoppingCartAPI(requireContext(), this)

                    // Refreshes the tab that was last selected, as recorded by the tab listener.
                    if (refreshBuyProduct)
                        refreshBuy()
                    else
                        refreshSell()

                    DeliveryDetailsActivity.backtoMart = false
                    if (OrchestraMessagingService.newMarketPlaceMessage)
                        requireView().findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
                    else
                        requireView().findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inflates the fragment layout; all view setup happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mainmarketplace, container, false)
    }

    /**
     * Order matters: the header is set up first, the Buy tab is shown by default, and
     * tabLayoutSetup runs last so that the tabs exist before their custom views are set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Calligrapher(context).setFont(view)

        initialHeader()

        requireView().findViewById<LinearLayout>(R.id.buyLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.sellLayout).visibility = View.GONE

        refreshBuyProduct = true
        requireView().findViewById<CSwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Stops the spinner after 6000 ms whatever the state of the request. view?. makes this
            // a no-op once the view is gone.
            Handler().postDelayed({ this@MainMarketPlaceFragment.view?.findViewById<CSwipeRefreshLayout>(R.id.swipeRefresh)?.setRefreshing(false) }, 6000)
            refreshBuy()
        }

        requireView().findViewById<CSwipeRefreshLayout>(R.id.swipeRefresh2).setOnRefreshListener {
            // Same timed spinner stop as for the Buy list, here driving refreshSell.
            Handler().postDelayed({ this@MainMarketPlaceFragment.view?.findViewById<CSwipeRefreshLayout>(R.id.swipeRefresh2)?.setRefreshing(false) }, 6000)
            refreshSell()
        }

        requireView().findViewById<ImageView>(R.id.detailsViewGroup).setOnClickListener { openAlert() }

        requireView().findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            // Filters the Sell adapter as the user types. The lower-cased text is stored first, so
            // the next MyProduct reply can reapply it.
            override fun onTextChanged(charSequence: CharSequence, i: Int, before: Int, count: Int) {
                filterString = charSequence.toString().toLowerCase()

                try {
                    // before > 0 means characters were removed or replaced. The adapter is reset
                    // to its full data, so a shorter query widens the results instead of filtering
                    // the already narrowed list.
                    if (before > 0)
                        myProductListAdapter.resetData()

                    myProductListAdapter.filter.filter(filterString)
                } catch (ignored: Exception) { }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        tabLayoutSetup()
    }

    /**
     * Sets the shared header: it hides the back and favourite icons, and wires chat, order history
     * and cart to their activities with a fade transition.
     */
    private fun initialHeader() {
        requireView().findViewById<TextView>(R.id.headerTitle).text = "Mart"
        requireView().findViewById<ImageView>(R.id.leftIcon).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.rightIcon1).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.rightIcon2).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.rightIcon3).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.rightIcon4).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.leftIcon).setImageResource(R.drawable.ic_back)
        requireView().findViewById<ImageView>(R.id.rightIcon1).setImageResource(R.drawable.ic_chat_balloon_blue)
        requireView().findViewById<ImageView>(R.id.rightIcon2).setImageResource(R.drawable.ic_favorite_selected_blue)
        requireView().findViewById<ImageView>(R.id.rightIcon3).setImageResource(R.drawable.ic_history_blue)
        requireView().findViewById<ImageView>(R.id.rightIcon4).setImageResource(R.drawable.ic_shopping_trolley_blue)
        requireView().findViewById<ImageView>(R.id.leftIcon).setOnClickListener { activity!!.onBackPressed() }
        requireView().findViewById<ImageView>(R.id.rightIcon1).setOnClickListener {
            val intent = Intent(requireContext(), ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            requireContext().startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        requireView().findViewById<ImageView>(R.id.rightIcon2).setOnClickListener { }
        requireView().findViewById<ImageView>(R.id.rightIcon3).setOnClickListener {
            val intent = Intent(requireContext(), OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            requireContext().startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        requireView().findViewById<ImageView>(R.id.rightIcon4).setOnClickListener {
            val intent = Intent(requireContext(), ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            requireContext().startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Tab layout setup
     */
    private fun tabLayoutSetup() {
        // Adds two untitled tabs, so position 0 is Buy and 1 is Sell; setupTabIcons then gives
        // them their custom labels.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab())
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab())
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL
        setupTabIcons()

        // Only changes of selection act here. Reselecting the current tab does nothing, so a
        // refresh needs a tab switch or swipe-to-refresh.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    tabText1!!.setTextColor(requireContext().resources.getColor(R.color.colorPrimary))
                    tabText2!!.setTextColor(requireContext().resources.getColor(R.color.darkgreyColor))
                    requireView().findViewById<LinearLayout>(R.id.buyLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.sellLayout).visibility = View.GONE
                    // The search box is only used by the Sell list, so it is hidden on Buy.
                    requireView().findViewById<FrameLayout>(R.id.searchFrameLayout).visibility = View.GONE
                    refreshBuyProduct = true
                    refreshBuy()
                    SetupActivity.logEvent(requireContext(), "buy_view")
                } else if (tab.position == 1) {
                    tabText1!!.setTextColor(requireContext().resources.getColor(R.color.darkgreyColor))
                    tabText2!!.setTextColor(requireContext().resources.getColor(R.color.colorPrimary))
                    requireView().findViewById<LinearLayout>(R.id.buyLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.sellLayout).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.searchFrameLayout).visibility = View.VISIBLE
                    refreshBuyProduct = false
                    refreshSell()
                    SetupActivity.logEvent(requireContext(), "sell_view")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Custom tab layout
     */
    private fun setupTabIcons() {
        // Each tab gets its own inflated label view. Tab 1 starts grey because tab 0 is selected
        // at first and the listener has not fired yet.
        val context = requireContext()
        val tabOne = LayoutInflater.from(context)
                .inflate(R.layout.v2_tab_layout_view3, null)

        Calligrapher(context).setViewFont(tabOne)

        tabText1 = tabOne.findViewById(R.id.tabTextView)
        tabText1!!.setText(R.string.buy)
        // getTabAt(0)!! throws unless tabLayoutSetup has already added the tabs.
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setCustomView(tabOne)

        val tabTwo = LayoutInflater.from(requireContext())
                .inflate(R.layout.v2_tab_layout_view3, null)

        Calligrapher(context).setViewFont(tabTwo)

        tabText2 = tabTwo.findViewById(R.id.tabTextView)
        tabText2!!.setText(R.string.sell)
        tabText2!!.setTextColor(requireContext().resources.getColor(R.color.darkgreyColor))
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setCustomView(tabTwo)
    }

    /**
     * Refresh buy list activity
     */
    private fun refreshListBuy() {
        // Rebuilds the Buy list from the lists that the earlier replies filled. Nothing happens
        // when the fragment is detached.
        context?.let {
            // The banner list is emptied here, just before its size is checked below.
            imageBannerArrayList.clear()
            marketPlaceObject.clear()

            // A new adapter and layout manager are set on every call, so scroll position in the
            // Buy list starts over.
            marketPlaceAdapter = MainMarketPlaceAdapter(requireContext(), requireActivity(), marketPlaceObject, requireView().findViewById(R.id.buyRecyclerView))
            requireView().findViewById<RecyclerView>(R.id.buyRecyclerView).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.buyRecyclerView).adapter = marketPlaceAdapter

            if (imageBannerArrayList.size > 0) {
                marketPlaceObject.add(MainMarketPlaceObject("banner", null, null, null, imageBannerArrayList))
            }
            // The category and recent rows are always added, even when their lists are empty.
            marketPlaceObject.add(MainMarketPlaceObject("category", itemArrayCategory, categoryArray, null, null))
            marketPlaceObject.add(MainMarketPlaceObject("recent", null, null, itemArrayRecent, null))

            marketPlaceAdapter!!.updateModel(marketPlaceObject)
            marketPlaceAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * API call buy list view
     */
    internal fun refreshBuy() {
        // Starts the Buy chain. Resetting pageNo makes the category reply clear categoryArray
        // before refilling it.
        pageNo = 0

        // Get category list
        RetrofitListAPI.mpCashlessCategoryListAPI(requireContext(), this, true, pageNo)
    }

    /**
     * Recycler view of sell product
     */
    fun refreshSell() {
        // Empties the Sell list and rebinds a new adapter before the request, so stale products do
        // not stay on screen while the reply is pending.
        myProductListObject.clear()
        myProductListAdapter = MyProductAdapter(requireContext(), requireActivity(), myProductListObject, requireView().findViewById(R.id.sellRecyclerView), this)
        // Two-column staggered grid.
        requireView().findViewById<RecyclerView>(R.id.sellRecyclerView).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.sellRecyclerView).adapter = myProductListAdapter

        // A unit is selected when selectedUnitUUID is neither null nor the "no_unit_uuid" marker.
        // Only then does a placeholder product with uuid "0" and empty name and file go first in
        // the list.
        if (HomeFragment.selectedUnitUUID != null) {
            if (HomeFragment.selectedUnitUUID != "no_unit_uuid") {
                myProductListObject.add(MyProductObject("0", "", "", 0.0, 0.0, false, false, false, "3019-03-08 00:00:00"))
            }
        }

        // The adapter shows the placeholder (or nothing) right away; the MyProduct reply appends
        // the real products to this same list.
        myProductListAdapter!!.updateModel(myProductListObject)
        myProductListAdapter!!.notifyDataSetChanged()

        // Get my product list
        RetrofitListAPI.mpMyProductAPI(requireContext(), this)
    }

    /**
     * Set new messages
     */
    private fun refreshShoppingChat() {
        // Shows a progress dialog while the user's chat channels load. The dialog is dismissed on
        // success and on failure, so it does not stay up when the request fails.
        val progressDialog = PageProgressDialog.show(requireContext())
        firestoreDatabaseChannels
                .get()
                .addOnSuccessListener { documentSnapshot ->
                    val count = documentSnapshot.size()

                    // Looks at every channel. Any unread one turns the chat badge on, and none of
                    // them turns it off.
                    for (i in 0 until count) {
                        val document = documentSnapshot.documents[i]
                        firestoreDocument(document)
                    }

                    //Dismiss progress dialog
                    progressDialog.dismiss()
                }
                .addOnFailureListener {
                    //Dismiss progress dialog
                    progressDialog.dismiss()
                }
    }

    /**
     * Treats a channel as unread when its readStatus, turned into a string, is "false". This
     * matches a Boolean false or the string "false"; a missing field becomes "null" and leaves the
     * badge alone.
     */
    private fun firestoreDocument(getDocument: DocumentSnapshot) {
        val readStatus = getDocument["readStatus"]

        if("$readStatus" == "false")
            requireView().findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
    }
    /**
     * Show alert dialog
     */
    private fun openAlert() {
        // Builds the Sell-tab help dialog: it sets the text of the second step, makes the dialog
        // frame transparent, and links the button to adding a product.
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_details, requireActivity().findViewById<ViewGroup>(R.id.custom))

        val cancel = view.findViewById<ImageView>(R.id.alertCancel)
        val button = view.findViewById<AppCompatButton>(R.id.alertButton)

        val details2 = view.findViewById<TextView>(R.id.details2)
        // The trailing space is the spot that the image span replaces below.
        val strDetails1 = "2. Add product, specify minimum orders &  "
        val builder = SpannableStringBuilder(strDetails1)
        val bmpIcon1 = BitmapFactory.decodeResource(requireContext().resources, R.drawable.ic_groupbuy_allow)
        // Size is given as 3000 by 600 divided by the system density. At density 3.0 this gives a
        // 1000 by 200 pixel bitmap, so higher-density screens get fewer pixels.
        val bitmap = Bitmap.createScaledBitmap(bmpIcon1, (3000 / Resources.getSystem().displayMetrics.density).toInt(), (600 / Resources.getSystem().displayMetrics.density).toInt(), false)
        // "I".length is 1, so the span covers only the last character of the text, the trailing
        // space, and draws the icon in its place.
        builder.setSpan(ImageSpan(bitmap), builder.length - "I".length, builder.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        details2.setText(builder, TextView.BufferType.SPANNABLE)
        button.text = "Get started"

        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(true)

        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        val decorView = alertDialog.window!!.decorView
        val background = decorView.background

        // Setting the InsetDrawable's alpha to 0 hides the default dialog frame, so only the
        // inflated layout shows.
        val alpha = 0
        (background as InsetDrawable).alpha = alpha

        // Close alert dialog
        cancel.setOnClickListener { alertDialog.dismiss() }

        // Open add product page
        button.setOnClickListener {
            // Opens AddProductActivity in add mode with an empty product id. When it sets
            // productUpdated, the next onResume refreshes the Sell list.
            alertDialog.dismiss()
            val intent = Intent(requireContext(), AddProductActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("selectedProductID", "")
            intent.putExtra("selectedProductType", "add")
            requireContext().startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Single entry point for every API reply, dispatched by the api string. On success it parses
     * the body and updates views or starts follow-up requests; on failure it either ignores the
     * reply or shows a toast.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        // A reply that arrives after the screen was closed has no view to fill.
        if (view == null) return
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once, before dispatch. The !! throws if a success reply has no
            // body.
            val output = response!!.body()!!.string()

            if (api == "SendToken") return

            // Sets the cart badge from server-side orders. If an order has no product options, or
            // there are no orders at all, it falls back to the ListCart request.
            if (api == "ShoppingCart") {
                // total orders
                requireView().findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
                val shoppingCartPOJO = gson.fromJson(output, MarketPlacePOJO::class.java)

                val marketPlaceArray = shoppingCartPOJO.resource
                // The count builds up across orders, and the badge is rewritten after each one.
                // For quantities 2 and 3 the badge shows 2 and then 5.
                var totalOrder: Long = 0
                for (nextI in marketPlaceArray) {
                    var emptyOrder = false

                    // An order without product options counts as empty. Each such order triggers
                    // its own ListCart request, so several can be in flight at once.
                    if (nextI.mp_product_options_by_mp_order_products.isEmpty())
                        emptyOrder = true
                    else {
                        val orderArray = nextI.mp_order_products_by_order_uuid
                        for (nextJ in orderArray) {
                            totalOrder += nextJ.quantity.toLong()
                        }
                    }

                    if (emptyOrder) {
                        RetrofitListAPI.mpCartListAPI(requireContext(), this, false)
                    } else {
                        if (totalOrder > 0) {
                            requireView().findViewById<TextView>(R.id.rightIcon4badge).text = totalOrder.toString()
                            // Longer than two digits collapses to a fixed label: a total of 120
                            // gives "120", which has length 3, so the badge shows "99+".
                            if (requireView().findViewById<TextView>(R.id.rightIcon4badge).text.length > 2)
                                requireView().findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                            requireView().findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                        }
                    }
                }

                // An empty cart still goes to ListCart, which can set the badge from the cart
                // list.
                if (marketPlaceArray.isEmpty())
                    RetrofitListAPI.mpCartListAPI(requireContext(), this, false)

            }

            if (api == "ListCart") {
                // Parses the status envelope first; if BaseMarketplace.errorMessage returns false,
                // the reply is dropped before the data is read.
                val status = gson.fromJson(output, RetrofitDataPOJOStatus::class.java)

                if (!BaseMarketplace.errorMessage(requireContext(), status)) return

                val shopCartPojo = gson.fromJson(output, RetrofitDataPOJOArray::class.java)
                val list = shopCartPojo.data

                var totalOrder: Long = 0
                // Only entries with an orderUuid are counted. The quantity may come as a decimal
                // string, so "2.0" loses ".0", becomes 2 and is added to the total.
                for (i in list!!.indices) {
                    val resource = shopCartPojo.data!![i]
                    if (resource.orderUuid != null) {
                        val orderQuantity = "${resource.quantity}".replace(".0", "").toInt()
                        totalOrder += orderQuantity
                    }
                }

                // Same badge rule as in ShoppingCart: hidden until a positive total, and "99+"
                // above two digits.
                if (totalOrder > 0) {
                    requireView().findViewById<TextView>(R.id.rightIcon4badge).text = totalOrder.toString()
                    if (requireView().findViewById<TextView>(R.id.rightIcon4badge).text.length > 2)
                        requireView().findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                    requireView().findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                }
            }

            if (api == "MyProduct") {
                // Turns each product into a Sell row and appends it after any placeholder that
                // refreshSell added.
                val productPOJO = gson.fromJson(output, MarketPlacePOJO::class.java)

                val marketPlaceArray = productPOJO.resource
                for (i in marketPlaceArray.indices) {
                    val resource = marketPlaceArray[i]

                    val uuid = resource.uuid
                    val name = resource.name
                    // unit_price is parsed through its string form; a missing discounted price
                    // stays 0.0.
                    val price = "${resource.unit_price}".toDouble()
                    var discountedPrice = 0.0
                    val createdAt = resource.created_at

                    if (resource.discounted_unit_price != null)
                        discountedPrice = resource.discounted_unit_price.toString().toDouble()

                    var uuidFile: String? = ""
                    if (resource.files_by_thumbnail_file_uuid != null)
                        uuidFile = resource.files_by_thumbnail_file_uuid?.uuid ?: ""

                    // Set when at least one product option has quantity above 0; a product with no
                    // options stays false.
                    var quantity = false
                    for (nextJ in resource.mp_product_options_by_product_uuid!!) {
                        val quantityQuery = nextJ.quantity
                        if (quantityQuery > 0)
                            quantity = true
                    }

                    // The !! calls throw if the server leaves out uuid, name, allow_group_buy,
                    // minimum_order_enabled or created_at for any product.
                    myProductListObject.add(MyProductObject(uuid!!, uuidFile!!, name!!, price, discountedPrice, quantity, resource.allow_group_buy!!, resource.minimum_order_enabled!!, createdAt!!))
                }

                // Without a unit, the user's products are hidden entirely, even after they have
                // been parsed.
                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                    myProductListObject.clear()
                }

                // Newest first, by plain string comparison of created_at, so the placeholder row
                // is ordered by its created_at like the other rows.
                sortActivityList(myProductListObject, true)

                myProductListAdapter!!.updateModel(myProductListObject)
                myProductListAdapter!!.notifyDataSetChanged()
                // Shows the search box and list title first; the empty-state view replaces them
                // only when no filter is active and the list is empty.
                requireView().findViewById<FrameLayout>(R.id.searchFrameLayout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.myProductTextView).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_product_view).visibility = View.GONE

                // Reapplies the saved search to the new data. An active filter keeps the list view
                // even when nothing matches.
                if (filterString.isNotEmpty())
                    myProductListAdapter!!.filter.filter(filterString)
                else {
                    if (myProductListObject.isEmpty()) {
                        requireView().findViewById<FrameLayout>(R.id.searchFrameLayout).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.myProductTextView).visibility = View.INVISIBLE
                        requireView().findViewById<LinearLayout>(R.id.empty_product_view).visibility = View.VISIBLE
                    }
                }
            }

            if (api == "GetCategoryList") {
                val status = gson.fromJson(output, RetrofitDataPOJOStatus::class.java)

                if (!BaseMarketplace.errorMessage(requireContext(), status)) return

                // Appends the categories from this reply. Clearing happens only when pageNo is 0,
                // which refreshBuy always sets first.
                val getCategoryList = gson.fromJson(output, RetrofitDataPOJO::class.java)

                if (pageNo == 0)
                    categoryArray.clear()

                for (i in getCategoryList.data!!.list!!.indices) {
                    val getResourceList = getCategoryList.data!!.list!![i]

                    // With no unit, every category is kept; otherwise only categories whose
                    // categoryTypeId is 43 are kept.
                    if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                        categoryArray.add(getResourceList)
                    } else {
                        when (getResourceList.categoryTypeId) {
                            43 -> categoryArray.add(getResourceList)
                        }
                    }
                }

                // Recent purchased list
                RetrofitListAPI.mpRecentAPI(requireContext(), this)
            }

            if (api == "RecentPurchases") {
                // The reply is a bare JSON array. Each element is taken out as a string and parsed
                // again by Gson into MarketPlacePOJOArray.
                val jsonArray = JSONArray(output)

                itemArrayRecent.clear()
                for (i in 0 until jsonArray.length()) {
                    val jsonObjectNecessList = jsonArray.getString(i)
                    val pojoNecessList = gson.fromJson(jsonObjectNecessList, MarketPlacePOJOArray::class.java)

                    // Check data validation
                    val uuid = pojoNecessList.uuid
                    val name = pojoNecessList.name
                    var uuidFile: String? = ""
                    if (pojoNecessList.files_by_thumbnail_file_uuid != null)
                        uuidFile = pojoNecessList.files_by_thumbnail_file_uuid?.uuid ?: ""

                    // Keeps an item only when its uuid, name and thumbnail file uuid are all
                    // non-empty. An item with no thumbnail has uuidFile "" and is dropped.
                    if (uuid.isNotEmpty() && name.isNotEmpty() && uuidFile!!.isNotEmpty())
                        itemArrayRecent.add(pojoNecessList)
                }

                // Refresh buy page adapter
                refreshListBuy()
            }
        } else {
            // A failed recent-purchases request still draws the Buy list, using categories from
            // this round and an empty or earlier recent list, so the chain does not stop.
            if (api == "RecentPurchases") {
                // Refresh buy page adapter
                refreshListBuy()
                return
            }

            // These requests fail silently: no toast, and any badge or list keeps its current
            // state.
            if (api == "MyProduct") return

            if (api == "SendToken") return

            if (api == "DeleteToken") return

            if (api == "ShoppingCart") return

            if (api == "ListCart") return

            // Reads the error body as {"error": ...}, where the error value is parsed again as
            // JSON. When it has a message, that text is toasted and the method returns.
            if (response != null) {
                try {
                    val errorJSON = response.errorBody()!!.string()
                    val headerJSON = JSONObject(errorJSON)
                    val header = headerJSON.getString("error")
                    JSONObject(header).let {
                        if (it.has("message")) {
                            showToastMessage(it.getString("message"))
                            return
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed error body is only logged, and control falls through to the
                    // generic toast below.
                    BaseMarketplace.showLog(requireContext(), "JSONException", e.message)
                }
            }

            // Reached when there is no response, no message field, or the error JSON could not be
            // parsed.
            showToastMessage("Failed to get response")
            return
        }
    }

    /**
     * Orders Sell rows by their created_at strings. mod is -1 for descending: when t1's string
     * compares greater, compareTo is positive, times -1 gives a negative result, and t1 is placed
     * first.
     */
    private inner class ActivityCompTime(desc: Boolean) : Comparator<MyProductObject> {
        private var mod = 1
        init {
            if (desc)
                mod = -1
        }

        override fun compare(t1: MyProductObject, t2: MyProductObject): Int {
            return mod * t1.created_at.compareTo(t2.created_at)
        }
    }

    /**
     * Sorts the given list in place. The caller passes myProductListObject, which the adapter then
     * receives again.
     */
    private fun sortActivityList(list: List<MyProductObject>, desc: Boolean) {
        list.let {
            Collections.sort(it, ActivityCompTime(desc))
        }
    }

    /**
     * Listens for "main_ui_update" broadcasts. On the "updateChat" status it syncs the chat badge
     * with OrchestraMessagingService.newMarketPlaceMessage; every other status is ignored.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                // Swallows every exception, including the IllegalStateException from requireView
                // when a broadcast arrives while the fragment has no view.
                try {
                    val status = it.getStringExtra("status")

                    when (status) {
                        "updateChat" -> {
                            if (OrchestraMessagingService.newMarketPlaceMessage)
                                this@MainMarketPlaceFragment.requireView().findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
                            else
                                this@MainMarketPlaceFragment.requireView().findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
                        }
                        else -> {}
                    }
                } catch (e: Exception) {
                    //Ignore the exception
                }
            }
        }
    }

    /**
     * Registers on the host activity at most once, guarded by the updateReceiver field.
     */
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("main_ui_update")
            requireActivity().registerReceiver(updateReceiver, intentFilter)
        }
    }

    /**
     * Unregisters only when a receiver was created; the field itself is left non-null.
     */
    private fun unregisterReceiver() {
        updateReceiver?.let {
            requireActivity().unregisterReceiver(it)
        }
    }
}
