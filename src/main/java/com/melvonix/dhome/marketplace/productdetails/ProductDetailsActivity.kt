/*
 * Shows one marketplace product and lets a resident chat about it, add it to the cart, order it,
 * message the store or start a delivery e-pass. onCreate reads the id, owner and deeplink extras,
 * wires the buttons and calls refreshDetails. Every network reply then returns through
 * onResponseAPI, which branches on the api tag. The details replies fill the text, image pager and
 * option rows, and set the shared state that addProductType updates on each tap and the cart
 * buttons read: selected option, name, price, soldOut, minimum order and group buy. A cart action
 * sends CheckCart, then AddToCart, then refreshes the badge through ShoppingCart or ListCart.
 */
package com.melvonix.dhome.marketplace.productdetails

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.chat.ChatListActivity
import com.melvonix.dhome.marketplace.chat.ChatroomActivity
import com.melvonix.dhome.marketplace.delivery.DeliveryDetailsActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.order.OrderListActivity
import com.melvonix.dhome.marketplace.shoppingcart.ShoppingCartActivity
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MpProductOptionsByProductUuid
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOArray
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.CSwipeRefreshLayout
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.viewpagerindicator.CirclePageIndicator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements both callback interfaces, so every request made with this screen as the callback
 * lands in onResponseAPI, and the requests are told apart only by their api string.
 */
class ProductDetailsActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {
    /**
     * Store contact values kept in the companion, so they outlive this screen. The ProductDetails
     * reply resets the IC/passport and car plate values to empty; the deep-link reply leaves them
     * unchanged.
     */
    companion object {
        var epassDeliveryName: String? = null
        var epassDeliveryPhone: String? = null
        var epassDeliveryEmail: String? = null
        var epassDeliveryICPassport: String? = null
        var epassDeliveryCarplate: String? = null
    }

    /**
     * Set once the listing countdown has started and never cleared, so at most one CountDownTimer
     * is created per screen even though every details reply passes through the countdown code
     * again.
     */
    private var cowndownstart: Boolean = false
    /**
     * Kept only so onDestroy can cancel the countdown; a running CountDownTimer keeps going after
     * the activity is gone, and its onFinish calls refreshDetails.
     */
    private var listingTimer: CountDownTimer? = null
    /**
     * This screen's copy of the store phone, set by both details replies. When it is null or
     * empty, the WhatsApp button shows a toast instead of opening the chat page.
     */
    private var storePhone: String? = null
    /**
     * Product id from the "id" extra. It is sent in the details request, the cart check and the
     * add-to-cart item, and is passed to the chat room.
     */
    private lateinit var productUUID: String
    /**
     * Option list from the last details reply. An option tap walks it again to rebuild every
     * option row.
     */
    private lateinit var typeDetailsArray: List<MpProductOptionsByProductUuid>
    /**
     * Pager images in display order: the product images (or the thumbnail) first, then one entry
     * per option. An option tap finds its page by matching imageUrl against these entries.
     */
    private var imageModelArrayList = ArrayList<ProductDetailsImageObject>()
    /**
     * Option currently selected. It is set by the first addProductType call after a reload and by
     * each option tap, and it is read by the chat button and the add-to-cart body. Reading it
     * before any option row exists throws; in the chat button, the catch turns that into a toast.
     */
    private lateinit var typeSelectedUUID: String
    /**
     * Reset to false by each details reply. The first addProductType call sees false and selects
     * its own option, then sets this to true so later rows and tap rebuilds do not reselect.
     */
    private var firstSelected: Boolean = false
    /**
     * Product name. Option rows show it as "name (option)".
     */
    private lateinit var nameSelected: String
    /**
     * Formatted price text that option rows write into the price labels. It holds the discounted
     * price when minimum_order_enabled is set, and the unit price otherwise.
     */
    private lateinit var priceSelected: String
    /**
     * Store owner's user uuid. It is empty when the reply gives null or the text "null", and it is
     * passed to the chat room as receiverUUID.
     */
    private lateinit var productOwnerUUID: String
    /**
     * Records which button started the cart flow. The AddToCart reply reads it to choose between
     * opening the cart and staying on this screen.
     */
    private var orderNowBoolean: Boolean = false
    /**
     * Raw "owner" extra. The value "yes" hides the whole button bar in the ProductDetails reply,
     * and the value is also passed on to the chat room.
     */
    private lateinit var productOwnerBoolean: String
    /**
     * True when the reply has a non-empty deleted_at. Every addProductType call then shows the
     * price as out of stock and sets soldOut, whatever the option quantity.
     */
    private var productDeleted: Boolean = false
    /**
     * When this is "yes", refreshDetails sends the filter-based deep-link request instead of the
     * plain id request.
     */
    private lateinit var deeplink: String
    /**
     * Starts at 1 and is set from min_orders only when minimum_order_enabled is true. A value
     * above 1 becomes the add-to-cart quantity unless group buy is allowed.
     */
    private var minOrderValue: Int = 1
    /**
     * Set by addProductType from the selected option's quantity and from productDeleted. When
     * true, all three cart buttons show a toast instead of sending anything.
     */
    private var soldOut: Boolean = false
    /**
     * Reset to false by each details reply, then set from allow_group_buy. When true, the
     * add-to-cart quantity stays 1 even if there is a minimum order.
     */
    private var groupBuyAllow: Boolean = false
    /**
     * Store flags that decide which action buttons show for non-resident products. They are
     * assigned only when the store field is non-null, so a null keeps the earlier value, which is
     * false at first.
     */
    private var marketplace_whatsapp_enabled: Boolean = false
    private var marketplace_delivery_enabled: Boolean = false

    /**
     * Created and registered on the first onResume and then kept, so later onResume calls do not
     * register it a second time. onDestroy unregisters it.
     */
    private var updateReceiver: UpdateReceiver? = null

    /**
     * The three extras must be present, because the !! reads throw if any is missing. The details
     * request is sent before the click listeners below are attached, but its reply arrives later
     * through onResponseAPI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_productdetails)
        StatusBarUtil.setTransparent(this)
        // Makes the status bar icons dark over the transparent bar. The flag exists only from API
        // 23 (M), which is why the version check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        // The extras are read before the first refreshDetails call, because that call needs
        // productUUID and deeplink.
        productUUID = intent.getStringExtra("id")!!
        productOwnerBoolean = intent.getStringExtra("owner")!!
        deeplink = intent.getStringExtra("deeplink")!!
        initialHeader()
        refreshDetails()
        val refreshLayout = findViewById<CSwipeRefreshLayout>(R.id.swipeRefresh)
        // Clears the spinner right away instead of waiting for the reply. The reload itself clears
        // the option rows and rebuilds them when the reply lands.
        refreshLayout.setOnRefreshListener {
            refreshDetails()
            refreshLayout.isRefreshing = false
        }

        val chatButton = findViewById<LinearLayout>(R.id.chatButton)
        // Opens the chat room for this product with the store owner as receiver, and passes empty
        // generateID and orderTime with amount "0". If no option has been selected yet, reading
        // typeSelectedUUID throws and the catch shows the failure toast.
        chatButton.setOnClickListener {
            SetupActivity.logEvent(this, "initiated_chat")
            val senderUUID = DHomeAccountController.profile.uuid.toString()
            try {
                val senderIntent = Intent(this, ChatroomActivity::class.java)
                senderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                senderIntent.putExtra("productUUID", productUUID)
                senderIntent.putExtra("typeUUID", typeSelectedUUID)
                senderIntent.putExtra("senderUUID", senderUUID)
                senderIntent.putExtra("receiverUUID", productOwnerUUID)
                senderIntent.putExtra("owner", productOwnerBoolean)
                senderIntent.putExtra("generateID", "")
                senderIntent.putExtra("amount", "0")
                senderIntent.putExtra("orderTime", "")
                startActivity(senderIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } catch (e: Exception) {
                showToastMessage("Failed to open chatroom")
            }
        }

        val addCardButton = findViewById<LinearLayout>(R.id.addCardButton)
        // Cart flow without a redirect. Setting orderNowBoolean to false means the AddToCart reply
        // reloads this screen and shows a toast. Nothing is sent while soldOut is set.
        addCardButton.setOnClickListener {
            orderNowBoolean = false
            if(!soldOut) {
                checkCart()
            } else {
                showToastMessage("Sold out already")
            }
        }

        val orderNowButton = findViewById<LinearLayout>(R.id.orderNowButton)
        // Same cart flow, but setting orderNowBoolean to true makes the AddToCart reply open
        // ShoppingCartActivity.
        orderNowButton.setOnClickListener {
            orderNowBoolean = true
            if(!soldOut) {
                checkCart()
            } else {
                showToastMessage("Sold out already")
            }
        }

        val orderNowButton2 = findViewById<LinearLayout>(R.id.orderNowButton2)
        // Second order-now button, shown only in the delivery-only button layout. It behaves the
        // same as the first.
        orderNowButton2.setOnClickListener {
            orderNowBoolean = true
            if(!soldOut) {
                checkCart()
            } else {
                showToastMessage("Sold out already")
            }
        }

        val epassButton = findViewById<LinearLayout>(R.id.epassButton)
        // Opens the visitor pass flow only when the menu list's text contains "visits" (matched
        // case-insensitively by lowercasing it) and the manage-visitor permission is set. The
        // static flags on CreateMultipleVisitorStep1Activity are set before starting it, so it
        // opens as a new marketplace pass rather than an edit. Any exception shows the same
        // permission toast.
        epassButton.setOnClickListener {
            try {
                SetupActivity.refreshUUID(this)
                if(HomeFragment.menuArray.toString().lowercase(Locale.getDefault()).contains("visits") && HomeFragment.permissionManageVisitor) {
                    CreateMultipleVisitorStep1Activity.marketplaceVisitPass = true
                    CreateMultipleVisitorStep1Activity.editVisitPass = false
                    CreateMultipleVisitorStep1Activity.editUUID = null
                    val senderIntent = Intent(this, CreateMultipleVisitorStep1Activity::class.java)
                    senderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(senderIntent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else  {
                    showToastMessage("Don't have permission to create e-pass")
                }
            } catch (e: Exception) {
                showToastMessage("Don't have permission to create e-pass")
            }
        }

        val whatappButton = findViewById<LinearLayout>(R.id.whatappButton)
        // Builds a prefilled message from the name shown on screen, which includes the selected
        // option once one is chosen, plus the selected unit and residence names. It then opens
        // WebViewActivity, which receives its URL and title through static fields that must be set
        // before startActivity.
        whatappButton.setOnClickListener {
            SetupActivity.refreshUUID(this)
            val productNameValue = findViewById<TextView>(R.id.nameValue).text.toString()
            val deliveryAddress = HomeFragment.selectedUnitName + ", " + HomeFragment.selectedResidenceName
            val gpsMessage = "[Homestead Marketplace] Hi, I would like to order $productNameValue and my address is $deliveryAddress"
            if (!storePhone.isNullOrEmpty()) {
                val senderIntent = Intent(this, WebViewActivity::class.java)
                // Uri.encode percent-escapes the message so that spaces, commas and brackets
                // survive as one query value; for example, a space becomes %20. The phone number
                // is appended unchanged.
                WebViewActivity.webViewURL =
                    "https://api.whatsapp.com/send?phone=" + storePhone + "&text=" + Uri.encode(gpsMessage)
                WebViewActivity.webViewTitle = "Marketplace"
                startActivity(senderIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                showToastMessage("No phone number detected")
            }
        }

        val productLabel = findViewById<TextView>(R.id.groupproductLabel)
        // Underlines the group-buy label so it reads as a link. Tapping it opens the explanation
        // dialog.
        productLabel.paintFlags = productLabel.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val groupproductLabel = findViewById<TextView>(R.id.groupproductLabel)
        groupproductLabel.setOnClickListener {
            openAlert()
        }
    }

    /**
     * Runs on every return to this screen. It hides the cart badge until the ShoppingCart reply
     * sets it again, and sets the chat badge from the messaging service flag.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver()
        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
        refreshShoppingCart()
        // When DeliveryDetailsActivity.backtoMart is set, this screen closes with no animation
        // instead of staying open.
        if (DeliveryDetailsActivity.backtoMart) {
            finish()
            overridePendingTransition(0, 0)
        }
        if (OrchestraMessagingService.newMarketPlaceMessage) {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
        }
    }

    /**
     * Also used by the header back icon and by the wrong-residence deep-link path, so every exit
     * from this screen fades out.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Cancels the listing countdown so its onFinish cannot reload a destroyed screen, then
     * unregisters the receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        listingTimer?.cancel()
        unregisterReceiver()
    }

    /**
     * First step of every add-to-cart. It asks the server whether this product can join the cart
     * for the selected parent and residence. The CheckCart reply then either sends AddToCart or
     * opens alertClearCart.
     */
    private fun checkCart() {
        val json = JSONObject()
        json.put("parentUuid", HomeFragment.selectedUUID)
        json.put("residenceUuid", HomeFragment.selectedResidenceUUID)
        json.put("productUuid", productUUID)
        RetrofitListAPI.mpCheckCartAPI(this, this, json, true)
    }

    /**
     * Shows the group-buy explanation, with the group-buy label image set inside the sentence.
     * Both the close icon and the button only dismiss the dialog.
     */
    private fun openAlert() {
        //Inflate the dialog with custom view
        val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mCustomLayout: View = layoutInflater.inflate(R.layout.dialog_details_2, findViewById(R.id.custom))
        Calligrapher(this).setFont(mCustomLayout)
        val alertCancel: ImageView = mCustomLayout.findViewById(R.id.alertCancel)
        val alertButton: AppCompatButton = mCustomLayout.findViewById(R.id.alertButton)
        val details1: TextView = mCustomLayout.findViewById(R.id.details1)
        val span = SpannableStringBuilder("Look out for the   products, buy together to hit the minimum order quantity and enjoy the savings!")
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_groupbuy_label)
        // The target size is 1200 by 400 divided by the system display density, truncated to whole
        // pixels. At density 3 that gives 400 by 133 px; at density 2 it gives 600 by 200 px.
        val bitmapResized: Bitmap = Bitmap.createScaledBitmap(bitmap, (1200 / Resources.getSystem().displayMetrics.density).toInt(), (400 / Resources.getSystem().displayMetrics.density).toInt(), false)
        // Group buy label image goes into the blank space after "the "
        span.setSpan(ImageSpan(bitmapResized), 17, 18, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // "Look out for the " is 17 characters long, so index 17 is the middle of the three spaces
        // after "the". The image replaces that one space, and the spaces on either side keep a gap
        // around it.
        details1.setText(span, TextView.BufferType.SPANNABLE)
        alertButton.text = "Okay, got it!"
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(mCustomLayout)
        builder.setCancelable(true)
        val alertDialog: AlertDialog = builder.create()
        // The window background alpha can only be set after show, because the dialog window exists
        // from then on. Setting it to 0 lets the custom layout's own background show through. The
        // cast relies on the decor background being an InsetDrawable.
        alertDialog.show()
        (Objects.requireNonNull(alertDialog.window).decorView.background as InsetDrawable).alpha = 0
        alertCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        alertButton.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Inflates one option row (image, name and tick) into productList, then applies the selection
     * and stock rules. Example with option A at quantity 0 and option B at quantity 3: A is
     * selected first, shows "price (Out of Stock)" and sets soldOut. Tapping B rebuilds the list;
     * B then shows the plain price in orange and soldOut becomes false.
     */
    private fun addProductType(productList: LinearLayout, productUUID: String, productName: String, productImage: String, productQuantity: Int, addSelected: Boolean) {
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.add_typedetails, productList, false)
        Calligrapher(this).setFont(rowView)
        val productView = rowView.findViewById<CardView>(io.dhome.android.R.id.productImage)
        val productImageValue = rowView.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)
        val productNameValue = rowView.findViewById<TextView>(io.dhome.android.R.id.productNameValue)
        val selectedImage = rowView.findViewById<ImageView>(R.id.selectedImage)

        // Option images are file uuids loaded from the API's /files/ path. The same uuid strings
        // are stored in imageModelArrayList, which the tap handler compares against.
        Glide.with(this).load(DHomeRestClient.BASE_URL+"/files/"+productImage).into(productImageValue)
        productNameValue.text = productName

        // Selects this option and rebuilds the whole list: removeAllViews, then one addProductType
        // per option, with true passed only for the match so only its tick shows. firstSelected is
        // already true here, so the rebuild keeps the tapped option, and the selected row's own
        // call updates the price and soldOut.
        productView.setOnClickListener {
            typeSelectedUUID = productUUID
            findViewById<TextView>(R.id.nameValue).text = nameSelected+" ("+productName+")"
            findViewById<TextView>(R.id.groupbuynameValue).text = nameSelected+" ("+productName+")"
            findViewById<LinearLayout>(R.id.typeList).removeAllViews()
            for (find in 0 until typeDetailsArray.size) {
                val getObject = typeDetailsArray[find]
                val uid = getObject.uuid
                val uname = getObject.name
                val uimage = getObject.option_image_file_uuid
                val quantity = getObject.quantity
                if (typeSelectedUUID == uid) {
                    val dummyList = findViewById<LinearLayout>(R.id.typeList)
                    addProductType(dummyList, uid, uname, uimage, quantity, true)
                } else {
                    val dummyList = findViewById<LinearLayout>(R.id.typeList)
                    addProductType(dummyList, uid, uname, uimage, quantity, false)
                }
            }

            // Moves the pager to the page whose image uuid equals this option's image. If several
            // pages match, the last one wins; with no match, the pager stays on its current page.
            for (result in 0 until imageModelArrayList.size) {
                if (productImage == imageModelArrayList[result].imageUrl) {
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    viewPager.currentItem = result
                }
            }
        }

        // The tick state comes from the caller. On the first call after a reload, it is forced
        // visible below because that row becomes the selected one.
        if(addSelected) {
            selectedImage.visibility = View.VISIBLE
        } else {
            selectedImage.visibility = View.INVISIBLE
        }

        productList.addView(rowView)

        // The out-of-stock marking here is repeated by the selected-option check just below, which
        // runs for the same row.
        if(!firstSelected) {
            typeSelectedUUID = productUUID
            findViewById<TextView>(R.id.nameValue).text = "$nameSelected ($productName)"
            findViewById<TextView>(R.id.groupbuynameValue).text = "$nameSelected ($productName)"
            selectedImage.visibility = View.VISIBLE
            if (productQuantity <= 0) {
                findViewById<TextView>(R.id.productDisPrice).text = priceSelected+" (Out of Stock)"
                findViewById<TextView>(R.id.productDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
                if(findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).text = priceSelected+" (Out of Stock)"
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
                }
                soldOut = true
            }
        }
        // Set after the first row, so every later row and every tap rebuild skips the
        // auto-selection above until a details reply resets it.
        firstSelected = true
        // The price label and soldOut follow only the selected option's row; other rows leave them
        // unchanged. The group-buy price is updated only while its panel is visible.
        if (typeSelectedUUID == productUUID) {
            if (productQuantity <= 0) {
                findViewById<TextView>(R.id.productDisPrice).text = priceSelected+" (Out of Stock)"
                findViewById<TextView>(R.id.productDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
                if(findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).text = priceSelected+" (Out of Stock)"
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
                }
                soldOut = true
            } else {
                findViewById<TextView>(R.id.productDisPrice).text = priceSelected
                findViewById<TextView>(R.id.productDisPrice).setTextColor(resources.getColor(R.color.orangeColor))
                if(findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).text = priceSelected
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).setTextColor(resources.getColor(R.color.orangeColor))
                }
                soldOut = false
            }
        }
        // Applied last, so a deleted product shows out of stock and stays soldOut even when the
        // selected option has stock.
        if (productDeleted) {
            findViewById<TextView>(R.id.productDisPrice).text = priceSelected+" (Out of Stock)"
            findViewById<TextView>(R.id.productDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
            if(findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.groupbuyproductDisPrice).text = priceSelected+" (Out of Stock)"
                findViewById<TextView>(R.id.groupbuyproductDisPrice).setTextColor(resources.getColor(R.color.darkgreyColor))
            }
            soldOut = true
        }
    }

    /**
     * Sets up the fixed header: back icon, plus chat list, order history and cart shortcuts. The
     * favourite icon is hidden and does nothing. The title starts as "Mart" and is replaced by the
     * product name when details arrive.
     */
    private fun initialHeader() {
        val titleLabel = findViewById<TextView>(R.id.headerTitle)
        titleLabel.text = "Mart"

        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        leftIcon.visibility = View.VISIBLE

        val rightIcon1 = findViewById<ImageView>(R.id.rightIcon1)
        rightIcon1.visibility = View.VISIBLE

        val rightIcon2 = findViewById<ImageView>(R.id.rightIcon2)
        rightIcon2.visibility = View.GONE

        val rightIcon3 = findViewById<ImageView>(R.id.rightIcon3)
        rightIcon3.visibility = View.VISIBLE

        val rightIcon4 = findViewById<ImageView>(R.id.rightIcon4)
        rightIcon4.visibility = View.VISIBLE

        //Change Image (default color is blue)
        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)
        // Only the back icon is passed to changeIconColor, with the black colour; the right icons
        // keep their blue drawables.
        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }
        // Each shortcut starts its screen with FLAG_ACTIVITY_CLEAR_TOP. If that activity is
        // already in the task, the activities above it are closed instead of a new copy being
        // stacked on top.
        rightIcon1.setOnClickListener {
            val intent = Intent(this, ChatListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        rightIcon2.setOnClickListener {
            // No action for this icon
        }
        rightIcon3.setOnClickListener {
            val intent = Intent(this, OrderListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        rightIcon4.setOnClickListener {
            val intent = Intent(this, ShoppingCartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Public because the countdown's onFinish and the AddToCart reply also call it. It clears the
     * option rows first, so the reply's addProductType calls start from an empty list. A deep link
     * sends a filter string instead of the id; for example, product abc gives
     * "((product_id=abc))".
     */
    fun refreshDetails() {
        findViewById<LinearLayout>(R.id.typeList).removeAllViews()
        if(deeplink=="yes") {
            val filter = "((product_id="+productUUID+"))"
            RetrofitListAPI.mpProductDetailsDeeplinkAPI(this, this, filter)
        } else {
            RetrofitListAPI.mpProductDetailsAPI(this, this, productUUID)
        }
    }

    /**
     * Installs a new adapter over the current imageModelArrayList on every reload, so the pager
     * matches the last reply. It then binds the dot indicator and sets its radius to 5 dp in
     * pixels; at density 2 that is 10 px.
     */
    private fun refreshImage() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = ProductDetailsImageViewPager(this, imageModelArrayList)
        findViewById<CirclePageIndicator>(R.id.indicator).setViewPager(findViewById(R.id.viewPager))
        val density = resources.displayMetrics.density
        val indicator = findViewById<CirclePageIndicator>(R.id.indicator)
        indicator.setRadius(5*density)
    }

    /**
     * Requests the current cart; the reply sets the cart badge.
     */
    private fun refreshShoppingCart() {
        RetrofitListAPI.mpShoppingCartAPI(this, this)
    }

    /**
     * Single callback for every request on this screen. The api argument names the request, and
     * success chooses between parsing the body and reading the error body. Each reply carries one
     * api name, so only one of the separate if branches runs.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            var resourceSize = 0
            val gson = GsonBuilder().create()
            // The body stream can be read only once, so it is kept as a string and parsed again
            // with Gson into whatever type each branch needs. The MarketPlacePOJO parsed here is
            // used by both details branches.
            val jsonResponse: String = response!!.body()!!.string()
            val pojo: MarketPlacePOJO = gson.fromJson(jsonResponse, MarketPlacePOJO::class.java)
            // Sums item quantities per cart order for the badge. For each order that has product
            // options, resourceSize restarts at 0 and adds each order product's quantity; for
            // example, quantities 2 and 3 give a badge of "5". A later order overwrites the badge.
            // An order without options, or no orders at all, falls back to the ListCart request.
            if (api == "ShoppingCart") {
                findViewById<TextView>(R.id.rightIcon4badge).visibility = View.GONE
                val pojo: MarketPlacePOJO = gson.fromJson(jsonResponse, MarketPlacePOJO::class.java)
                for (i in pojo.resource.indices) {
                    val productOptions = pojo.resource[i].mp_product_options_by_mp_order_products
                    var emptyCart = false
                    if (productOptions.isEmpty()) {
                        emptyCart = true
                    } else {
                        resourceSize = 0
                        val mpOrderProducts = pojo.resource[i].mp_order_products_by_order_uuid
                        for (n in mpOrderProducts.indices) {
                            val getQuantity = pojo.resource[i].mp_order_products_by_order_uuid[n].quantity
                            resourceSize += getQuantity
                        }
                    }
                    if (emptyCart) {
                        RetrofitListAPI.mpCartListAPI(this, this, false)
                    } else {
                        if(resourceSize>0) {
                            findViewById<TextView>(R.id.rightIcon4badge).text = resourceSize.toString()
                            // The badge is capped at two digits: 120 becomes "99+" because its
                            // text has 3 characters, while 99 shows as is.
                            if(findViewById<TextView>(R.id.rightIcon4badge).text.length>2) {
                                findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                            }
                            findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                        }
                    }
                }
                if(pojo.resource.isEmpty()) {
                    RetrofitListAPI.mpCartListAPI(this, this, false)
                }
            }
            // Runs only when BaseMarketplace.errorMessage returns true for the status reply. It
            // then parses the reply again as an array and adds up the quantity of each entry that
            // has an orderUuid.
            if (api == "ListCart") {
                val pojoNew: RetrofitDataPOJOStatus = gson.fromJson(jsonResponse, RetrofitDataPOJOStatus::class.java)
                val errorMessage = BaseMarketplace.errorMessage(this, pojoNew)
                if(errorMessage) {
                    val pojoNew: RetrofitDataPOJOArray = gson.fromJson(jsonResponse, RetrofitDataPOJOArray::class.java)
                    var mainQuantity = 0
                    for (main in pojoNew.data!!.indices) {
                        if (pojoNew.data!![main].orderUuid != null) {
                            // The quantity is read through its text with ".0" removed, so a Gson
                            // double such as 2.0 becomes "2" and then 2.
                            mainQuantity += pojoNew.data!![main].quantity.toString().replace(".0", "").toInt()
                        }
                    }
                    if(mainQuantity>0) {
                        findViewById<TextView>(R.id.rightIcon4badge).text = mainQuantity.toString()
                        if(findViewById<TextView>(R.id.rightIcon4badge).text.length>2) {
                            findViewById<TextView>(R.id.rightIcon4badge).text = "99+"
                        }
                        findViewById<TextView>(R.id.rightIcon4badge).visibility = View.VISIBLE
                    }
                }
            }
            // Order now opens the cart. Add to cart instead reloads the details, shows a toast and
            // refreshes the badge.
            if (api == "AddToCart") {
                if(orderNowBoolean) {
                    val intent = Intent(this, ShoppingCartActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } else {
                    refreshDetails()
                    showToastMessage("Item added to cart")
                    refreshShoppingCart()
                }
            }
            // Gate before adding to the cart: canAddToCart true sends AddToCart, false opens
            // alertClearCart, and null does nothing. As in ListCart, the status check through
            // BaseMarketplace.errorMessage runs first.
            if (api == "CheckCart") {
                val pojoNew: RetrofitDataPOJOStatus = gson.fromJson(jsonResponse, RetrofitDataPOJOStatus::class.java)
                val errorMessage = BaseMarketplace.errorMessage(this, pojoNew)
                if(errorMessage) {
                    val pojoNew: RetrofitDataPOJO = gson.fromJson(jsonResponse, RetrofitDataPOJO::class.java)
                    if (pojoNew.data!!.canAddToCart != null) {
                        if (pojoNew.data!!.canAddToCart!!) {
                            SetupActivity.refreshUUID(this)
                            SetupActivity.logEvent(this, "add_to_cart")
                            // Quantity rule: a minimum order above 1 without group buy sends the
                            // minimum; otherwise 1 is sent. For example, a minimum of 5 with no
                            // group buy sends 5, and a minimum of 5 with group buy sends 1.
                            var totalQuantity = 1
                            if(minOrderValue>1 && !groupBuyAllow) {
                                totalQuantity = minOrderValue
                            }
                            val json = JSONObject()
                            try {
                                val items = JSONObject()
                                items.put("uuid", productUUID)
                                items.put("option_uuid", typeSelectedUUID)
                                items.put("quantity", totalQuantity)
                                json.put("item", items)
                                json.put("residence_uuid", HomeFragment.selectedResidenceUUID)
                                json.put("currency", "RM")
                                // When the selected unit is "no_unit_uuid", org.json's put with a
                                // null value removes the key, so the body carries no unit_uuid at
                                // all.
                                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    json.put("unit_uuid", null)
                                } else {
                                    json.put("unit_uuid", HomeFragment.selectedUnitUUID)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            RetrofitListAPI.mpAddCartAPI(this, this, json)
                        } else {
                            alertClearCart(this, this)
                        }
                    }
                }
            }
            // The deep-link reply is a list. Each entry is shown only if its residence_uuid
            // matches the selected residence; the first mismatch shows a toast, goes back and ends
            // the whole method. Prices here go through Double and back to text before formatting,
            // so unit_price 12 reaches changePriceValue as "12.0".
            if (api == "ProductDetailsDeep") {
                imageModelArrayList.clear()
                firstSelected = false
                SetupActivity.refreshUUID(this)
                for (loop in 0 until pojo.resource.size) {
                    val residenceUUID = pojo.resource[loop].residence_uuid
                    if(HomeFragment.selectedResidenceUUID == residenceUUID) {
                        var listing_expire_at: String?
                        var min_orders: String?
                        var ordered_percentages: Any?
                        var discountedPrice = "0"
                        var productPrice = "0"
                        var user_uuid = ""
                        val deleted_at = pojo.resource[loop].deleted_at
                        val name = pojo.resource[loop].name
                        val description = pojo.resource[loop].description
                        var product_unit = pojo.resource[loop].product_unit
                        listing_expire_at = pojo.resource[loop].listing_expire_at
                        min_orders = pojo.resource[loop].min_orders
                        ordered_percentages = pojo.resource[loop].ordered_percentage
                        productPrice = pojo.resource[loop].unit_price.toString()
                        discountedPrice = if(pojo.resource[loop].discounted_unit_price != null) pojo.resource[loop].discounted_unit_price.toString() else "0"
                        val product_owner_name = pojo.resource[loop].mp_stores_by_store_uuid!!.name
                        user_uuid = pojo.resource[loop].mp_stores_by_store_uuid!!.user_uuid.toString()
                        var product_whatsapp = false
                        var product_epass = false
                        var product_resident_owner = false
                        // These store contact fields live in the companion, so each details
                        // response overwrites them for every instance. The WhatsApp button reads
                        // this screen's own copy of the phone.
                        epassDeliveryName = pojo.resource[loop].mp_stores_by_store_uuid!!.name
                        epassDeliveryPhone = pojo.resource[loop].mp_stores_by_store_uuid!!.phone
                        storePhone = epassDeliveryPhone
                        epassDeliveryEmail = pojo.resource[loop].mp_stores_by_store_uuid!!.email
                        if(pojo.resource[loop].mp_stores_by_store_uuid!!.whatsapp_enabled != null) {
                            product_whatsapp = pojo.resource[loop].mp_stores_by_store_uuid!!.whatsapp_enabled!!
                            marketplace_whatsapp_enabled = product_whatsapp
                        }
                        if(pojo.resource[loop].mp_stores_by_store_uuid!!.auto_epass_enabled != null) {
                            product_epass = pojo.resource[loop].mp_stores_by_store_uuid!!.auto_epass_enabled!!
                            marketplace_delivery_enabled = product_epass
                        }
                        product_resident_owner = pojo.is_resident_product
                        // These defaults keep the later text and number conversions working: unit
                        // "pcs", an empty expiry (so no countdown), min_orders "0" (shown as "No
                        // min. order") and an ordered percentage of 0.
                        if(product_unit.isNullOrEmpty()) {
                            product_unit = "pcs"
                        }
                        if(listing_expire_at==null) {
                            listing_expire_at = ""
                        }
                        if(min_orders==null) {
                            min_orders = "0"
                        }
                        if(ordered_percentages==null) {
                            ordered_percentages = 0
                        }
                        // Any non-empty deleted_at marks the product deleted, and addProductType
                        // then shows every option as out of stock.
                        if(deleted_at==null || deleted_at.toString().isNullOrEmpty()) {
                            productDeleted = false
                        } else {
                            productDeleted = true
                        }
                        productPrice = BaseMarketplace.changePriceValue(productPrice.toDouble().toString())
                        discountedPrice = BaseMarketplace.changePriceValue(discountedPrice.toDouble().toString())
                        // A null owner id arrives here as the text "null" through toString, so it
                        // is mapped to an empty receiver uuid.
                        if (user_uuid == null || user_uuid == "null" || user_uuid.isEmpty()) {
                            user_uuid = ""
                        }
                        //Set Data
                        productOwnerUUID = user_uuid
                        findViewById<TextView>(R.id.headerTitle).text = name
                        findViewById<TextView>(R.id.nameValue).text = name
                        findViewById<TextView>(R.id.ownerValue).text = product_owner_name
                        findViewById<TextView>(R.id.productPrice).text = productPrice
                        findViewById<TextView>(R.id.productDisPrice).text = productPrice
                        findViewById<TextView>(R.id.descriptionVslue).text = description
                        // The name and price must be set before the option loop below, because
                        // addProductType builds its labels from nameSelected and priceSelected.
                        nameSelected = name!!
                        priceSelected = productPrice
                        // The struck-through original price shows only when minimum_order_enabled
                        // is true. In that case the discounted price becomes the selected price
                        // and min_orders becomes the minimum quantity.
                        findViewById<TextView>(R.id.productPrice).visibility = View.GONE
                        if (pojo.resource[loop].minimum_order_enabled!!) {
                            findViewById<TextView>(R.id.productPrice).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.productPrice).paintFlags = findViewById<TextView>(R.id.productPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            priceSelected = discountedPrice
                            minOrderValue = min_orders.toInt()
                        }
                        groupBuyAllow = false
                        // Group buy replaces the plain price panel with the group-buy panel, which
                        // shows the ordered percentage both as text and as progress out of 100.
                        if (pojo.resource[loop].allow_group_buy!!) {
                            groupBuyAllow = true
                            findViewById<TextView>(R.id.groupbuynameValue).text = name
                            findViewById<TextView>(R.id.groupbuyownerValue).text = product_owner_name
                            findViewById<TextView>(R.id.groupbuyproductPrice).text = productPrice
                            findViewById<TextView>(R.id.groupbuyproductDisPrice).text = discountedPrice
                            findViewById<TextView>(R.id.groupbuyproductPrice).paintFlags = findViewById<TextView>(R.id.groupbuyproductPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            // The percentage goes through text and Double and is then truncated:
                            // 45.7 becomes 45, and the default 0 stays 0.
                            val percentage = ordered_percentages.toString().toDouble().toInt()
                            findViewById<TextView>(R.id.groupproductComplete).text = "$percentage% Ordered"
                            findViewById<ProgressBar>(R.id.groupproductProgressBar).max = 100
                            findViewById<ProgressBar>(R.id.groupproductProgressBar).progress = percentage
                            findViewById<TextView>(R.id.groupbuyproductMinOrder).text = "Min. order $min_orders $product_unit"
                            if(min_orders=="0") {
                                findViewById<TextView>(R.id.groupbuyproductMinOrder).text = "No min. order"
                            }
                            findViewById<LinearLayout>(R.id.productViewGroup).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility = View.VISIBLE
                            if(pojo.resource[loop].minimum_order_enabled!!) {
                                priceSelected = discountedPrice
                            }
                            // The countdown starts once per screen when an expiry is given. The
                            // expiry is parsed as UTC, and the difference between the two epoch
                            // times is the delay; for example, an expiry 90 s ahead gives a 90000
                            // ms timer. onTick is empty, so the 1000 ms interval has no visible
                            // effect.
                            if(listing_expire_at.isNotEmpty()) {
                                if (!cowndownstart) {
                                    // Get Current Date
                                    val c: Calendar = Calendar.getInstance()
                                    // Listing expiry time (UTC)
                                    val calSvr: Calendar = Calendar.getInstance()
                                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                                    val listingExpire: Date = sdf.parse(listing_expire_at!!)
                                    calSvr.time = listingExpire
                                    val EndMillis: Long = calSvr.getTimeInMillis() - c.getTimeInMillis()
                                    val timer = object : CountDownTimer(EndMillis, 1000) {
                                        override fun onTick(millisUntilFinished: Long) {
                                        }

                                        override fun onFinish() {
                                            // Listing has expired, reload the details
                                            refreshDetails()
                                        }
                                    }
                                    timer.start()
                                    listingTimer = timer
                                    cowndownstart = true
                                }
                            }

                        }

                        // The thumbnail uuid goes first in the pager. If the thumbnail is missing,
                        // the !! reads throw inside the try, and an entry with an empty uuid is
                        // added instead.
                        var new_files = ""
                        try {
                            new_files = pojo.resource[loop].files_by_thumbnail_file_uuid!!.uuid!!
                        } catch (e: Exception) {
                            //no file
                        }
                        imageModelArrayList.add(ProductDetailsImageObject(new_files))
                        // Each option adds its image after the thumbnail and adds one row. The
                        // first option's addProductType call selects it, because firstSelected was
                        // reset at the start of this branch.
                        typeDetailsArray = pojo.resource[loop].mp_product_options_by_product_uuid!!
                        for (find in 0 until typeDetailsArray.size) {
                            val getObject = typeDetailsArray[find]
                            val uid = getObject.uuid
                            val uname = getObject.name
                            val uimage = getObject.option_image_file_uuid
                            val quantity = getObject.quantity
                            imageModelArrayList.add(ProductDetailsImageObject(uimage))
                            val dummyList = findViewById<LinearLayout>(R.id.typeList)
                            addProductType(dummyList, uid, uname, uimage, quantity, false)
                        }
                        // The pager is rebuilt only after all images for this entry have been
                        // collected.
                        refreshImage()
                        // The deep-link path shows or hides only the chat button; the other action
                        // cards are not changed here.
                        if(product_resident_owner) {
                            findViewById<LinearLayout>(R.id.chatButton).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.chatButton).visibility = View.GONE
                        }
                    } else {
                        showToastMessage("You are not in this residence")
                        onBackPressed()
                        return
                    }
                }
            }
            // Single-product reply. Fields are handled as in the deep-link branch, except that
            // prices are Doubles, the IC/passport and car plate values are cleared, images come
            // from the product image list, and the action button layout is chosen at the end.
            if (api == "ProductDetails") {
                imageModelArrayList.clear()
                firstSelected = false
                var listing_expire_at: String?
                var min_orders: String?
                var ordered_percentages: Any?
                var discountedPrice = 0.0
                var productPrice = 0.0
                var user_uuid: String = ""
                val deleted_at = pojo.deleted_at
                val name = pojo.name
                val description = pojo.description
                var product_unit = pojo.product_unit
                listing_expire_at = pojo.listing_expire_at
                min_orders = pojo.min_orders
                ordered_percentages = pojo.ordered_percentage
                // unit_price goes through text into a Double; a missing discount becomes 0.0.
                productPrice = pojo.unit_price.toString().toDouble()
                discountedPrice = if(pojo.discounted_unit_price != null) pojo.discounted_unit_price.toString().toDouble() else 0.toDouble()
                val product_owner_name = pojo.mp_stores_by_store_uuid.name
                user_uuid = pojo.mp_stores_by_store_uuid.user_uuid.toString()
                var product_whatsapp = false
                var product_epass = false
                var product_resident_owner = false
                val product_options = pojo.mp_product_options_by_product_uuid
                val product_images = pojo.files_by_mp_product_images
                epassDeliveryName = pojo.mp_stores_by_store_uuid.name
                epassDeliveryPhone = pojo.mp_stores_by_store_uuid.phone
                storePhone = epassDeliveryPhone
                epassDeliveryEmail = pojo.mp_stores_by_store_uuid.email
                epassDeliveryICPassport = ""
                epassDeliveryCarplate = ""
                if(pojo.mp_stores_by_store_uuid.whatsapp_enabled != null) {
                    product_whatsapp = pojo.mp_stores_by_store_uuid.whatsapp_enabled!!
                    marketplace_whatsapp_enabled = product_whatsapp
                }
                if(pojo.mp_stores_by_store_uuid.auto_epass_enabled != null) {
                    product_epass = pojo.mp_stores_by_store_uuid.auto_epass_enabled!!
                    marketplace_delivery_enabled = product_epass
                }
                product_resident_owner = pojo.is_resident_product
                if(product_unit.isNullOrEmpty()) {
                    product_unit = "pcs"
                }
                if(listing_expire_at==null) {
                    listing_expire_at = ""
                }
                if(min_orders==null) {
                    min_orders = "0"
                }
                if(ordered_percentages==null) {
                    ordered_percentages = 0
                }
                if(deleted_at==null || deleted_at.toString().isNullOrEmpty()) {
                    productDeleted = false
                } else {
                    productDeleted = true
                }

                // Formatting starts from the Double's text; for example, 12.5 reaches
                // changePriceValue as "12.5".
                var productPricing = BaseMarketplace.changePriceValue(productPrice.toString())
                var discountPricing = BaseMarketplace.changePriceValue(discountedPrice.toString())
                if (user_uuid == null || user_uuid == "null" || user_uuid.isEmpty()) {
                    user_uuid = ""
                }
                //Set Data
                productOwnerUUID = user_uuid
                findViewById<TextView>(R.id.headerTitle).text = name
                findViewById<TextView>(R.id.nameValue).text = name
                findViewById<TextView>(R.id.ownerValue).text = product_owner_name
                findViewById<TextView>(R.id.productPrice).text = productPricing
                findViewById<TextView>(R.id.productDisPrice).text = productPricing
                findViewById<TextView>(R.id.descriptionVslue).text = description
                nameSelected = name
                priceSelected = productPricing
                findViewById<TextView>(R.id.productPrice).visibility = View.GONE
                // minimum_order_enabled switches the displayed and selected price to the discount
                // and sets minOrderValue, which the add-to-cart quantity rule reads.
                if (pojo.minimum_order_enabled) {
                    findViewById<TextView>(R.id.productPrice).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.productPrice).paintFlags = findViewById<TextView>(R.id.productPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    priceSelected = discountPricing
                    minOrderValue = min_orders.toInt()
                }
                groupBuyAllow = false
                if (pojo.allow_group_buy) {
                    groupBuyAllow = true
                    findViewById<TextView>(R.id.groupbuynameValue).text = name
                    findViewById<TextView>(R.id.groupbuyownerValue).text = product_owner_name
                    findViewById<TextView>(R.id.groupbuyproductPrice).text = productPricing
                    findViewById<TextView>(R.id.groupbuyproductDisPrice).text = discountPricing
                    findViewById<TextView>(R.id.groupbuyproductPrice).paintFlags = findViewById<TextView>(R.id.groupbuyproductPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    val percentage = ordered_percentages.toString().toDouble().toInt()
                    findViewById<TextView>(R.id.groupproductComplete).text = "$percentage% Ordered"
                    findViewById<ProgressBar>(R.id.groupproductProgressBar).max = 100
                    findViewById<ProgressBar>(R.id.groupproductProgressBar).progress = percentage
                    findViewById<TextView>(R.id.groupbuyproductMinOrder).text = "Min. order $min_orders $product_unit"
                    if(min_orders=="0") {
                        findViewById<TextView>(R.id.groupbuyproductMinOrder).text = "No min. order"
                    }
                    findViewById<LinearLayout>(R.id.productViewGroup).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.groupbuyproductViewGroup).visibility = View.VISIBLE
                    if(pojo.minimum_order_enabled) {
                        priceSelected = discountPricing
                    }
                    // Same one-time countdown as in the deep-link branch: the UTC expiry minus the
                    // current time gives the delay, and onFinish reloads the details.
                    if(listing_expire_at.isNotEmpty()) {
                        if (!cowndownstart) {
                            // Get Current Date
                            val c: Calendar = Calendar.getInstance()
                            // Listing expiry time (UTC)
                            val calSvr: Calendar = Calendar.getInstance()
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            val listingExpire: Date = sdf.parse(listing_expire_at!!)
                            calSvr.time = listingExpire
                            val EndMillis: Long = calSvr.getTimeInMillis() - c.getTimeInMillis()
                            val timer = object : CountDownTimer(EndMillis, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                }

                                override fun onFinish() {
                                    // Listing has expired, reload the details
                                    refreshDetails()
                                }
                            }
                            timer.start()
                            listingTimer = timer
                            cowndownstart = true
                        }
                    }
                }

                // All product images go first. If reading the list throws, any partial entries are
                // cleared and only the thumbnail is used.
                try {
                    for (new in 0 until product_images.size) {
                        val new_files = product_images[new].uuid
                        imageModelArrayList.add(ProductDetailsImageObject(new_files))
                    }
                } catch (e: Exception) {
                    //no product images, fall back to the thumbnail
                    imageModelArrayList.clear()
                    val new_files = pojo.files_by_thumbnail_file_uuid.uuid
                    imageModelArrayList.add(ProductDetailsImageObject(new_files))
                }
                // Option rows and their pager images follow the product images, and the first
                // option is selected automatically.
                typeDetailsArray = product_options
                for (find in 0 until typeDetailsArray.size) {
                    val getObject = typeDetailsArray[find]
                    val uid = getObject.uuid
                    val uname = getObject.name
                    val uimage = getObject.option_image_file_uuid
                    val quantity = getObject.quantity
                    imageModelArrayList.add(ProductDetailsImageObject(uimage))
                    val dummyList = findViewById<LinearLayout>(R.id.typeList)
                    addProductType(dummyList, uid, uname, uimage, quantity, false)
                }
                refreshImage()
                // An owner ("yes") sees no button bar. Everyone else starts with every card
                // hidden. A resident product then shows chat, add to cart and order now. Otherwise
                // the store flags decide: both flags show WhatsApp and e-pass; delivery only shows
                // e-pass, the second order-now button and add to cart; WhatsApp only shows
                // WhatsApp; neither shows add to cart and order now.
                if(productOwnerBoolean=="yes") {
                    findViewById<LinearLayout>(R.id.buttonView).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.buttonView).visibility = View.VISIBLE
                    findViewById<CardView>(R.id.chatCardView).visibility = View.GONE
                    findViewById<CardView>(R.id.epassCardView).visibility = View.GONE
                    findViewById<CardView>(R.id.whatappCardView).visibility = View.GONE
                    findViewById<CardView>(R.id.addCartCardView).visibility = View.GONE
                    findViewById<CardView>(R.id.orderNowCardView).visibility = View.GONE
                    findViewById<CardView>(R.id.orderNowCardView2).visibility = View.GONE
                    if(product_resident_owner) {
                        findViewById<CardView>(R.id.chatCardView).visibility = View.VISIBLE
                        findViewById<CardView>(R.id.addCartCardView).visibility = View.VISIBLE
                        findViewById<CardView>(R.id.orderNowCardView).visibility = View.VISIBLE
                    } else {
                        if(marketplace_whatsapp_enabled && marketplace_delivery_enabled) {
                            findViewById<CardView>(R.id.whatappCardView).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.epassCardView).visibility = View.VISIBLE
                        } else if (!marketplace_whatsapp_enabled && marketplace_delivery_enabled) {
                            findViewById<CardView>(R.id.epassCardView).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.orderNowCardView2).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.addCartCardView).visibility = View.VISIBLE
                        } else if (marketplace_whatsapp_enabled && !marketplace_delivery_enabled) {
                            findViewById<CardView>(R.id.whatappCardView).visibility = View.VISIBLE
                        } else if (!marketplace_whatsapp_enabled && !marketplace_delivery_enabled) {
                            findViewById<CardView>(R.id.addCartCardView).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.orderNowCardView).visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else {
            // On failure, an add-to-cart with no unit gets its own toast. Otherwise the error
            // body's "error" field is read as text and parsed again as an object; for example,
            // {"error":{"message":"Out of stock"}} shows "Out of stock" and returns. Anything else
            // falls through to the generic toast.
            if (api == "AddToCart" && HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                showToastMessage("You are not allow to add this product to your cart")
            } else {
                if(response!=null) {
                    try {
                        val jsonObj = JSONObject(response.errorBody()!!.string()).getString("error")
                        val jsonArray = JSONObject(jsonObj)
                        if(jsonArray.has("message")) {
                            showToastMessage(jsonArray.getString("message"))
                            return
                        }
                    } catch (e: JSONException) {
                        BaseMarketplace.showLog(this, "JSONException", e.message)
                    }
                }
                showToastMessage("Failed to get response")
            }
        }
    }

    /**
     * Shown when CheckCart says the item cannot be added. Confirming sends the same add-to-cart
     * body as the CheckCart branch, with the same quantity and unit rules; cancel only closes the
     * dialog. The dim colour is set on the inflated view, and the dialog window's own background
     * is made transparent after show.
     */
    private fun alertClearCart(mContext: Context, activity: Activity) {
        val layoutInflater = mContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View = layoutInflater.inflate(R.layout.v2_alert_clear_cart, activity.findViewById(R.id.custom))
        Calligrapher(this).setFont(v)
        v.setBackgroundColor(mContext.resources.getColor(R.color.transparentBlackColor))

        val alertButton: AppCompatButton = v.findViewById(R.id.alertButton)
        val cancelButton: AppCompatButton = v.findViewById(io.dhome.android.R.id.cancelButton)

        val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(mContext)
        builder.setView(v)

        val dialog: android.app.AlertDialog = builder.create()
        dialog.show()
        (Objects.requireNonNull(dialog.window).decorView.background as InsetDrawable).alpha = 0
        dialog.window!!.setGravity(Gravity.CENTER)

        alertButton.setOnClickListener {
            dialog.cancel()
            SetupActivity.refreshUUID(this)
            SetupActivity.logEvent(this, "add_to_cart")
            // Same quantity rule as CheckCart: a minimum above 1 without group buy sends the
            // minimum, otherwise 1.
            var totalQuantity = 1
            if(minOrderValue>1 && !groupBuyAllow) {
                totalQuantity = minOrderValue
            }
            val json = JSONObject()
            try {
                val items = JSONObject()
                items.put("uuid", productUUID)
                items.put("option_uuid", typeSelectedUUID)
                items.put("quantity", totalQuantity)
                json.put("item", items)
                json.put("residence_uuid", HomeFragment.selectedResidenceUUID)
                json.put("currency", "RM")
                // As in CheckCart, a "no_unit_uuid" selection makes put with null drop the
                // unit_uuid key from the body.
                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                    json.put("unit_uuid", null)
                } else {
                    json.put("unit_uuid", HomeFragment.selectedUnitUUID)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            RetrofitListAPI.mpAddCartAPI(this, this, json)
        }
        cancelButton.setOnClickListener {
            dialog.cancel()
        }
    }

    /**
     * Listens for the "main_ui_update" action. The null check keeps a single registration per
     * screen even though onResume calls this every time.
     */
    private fun registerReceiver() {
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("main_ui_update")

            registerReceiver(updateReceiver, intentFilter)
        }
    }

    /**
     * Called only from onDestroy, matching the single registration made in onResume.
     */
    private fun unregisterReceiver() {
        updateReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * Declared as an inner class so it can reach this screen's views. An "updateChat" status
     * re-reads the messaging service flag and shows or hides the chat badge, as onResume does.
     * Other statuses are ignored, and any exception is swallowed.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                try {
                    when (it.getStringExtra("status")) {
                        "updateChat" ->
                            if (OrchestraMessagingService.newMarketPlaceMessage) {
                                findViewById<View>(R.id.rightIcon1badge).visibility = View.VISIBLE
                            } else {
                                findViewById<View>(R.id.rightIcon1badge).visibility = View.GONE
                            }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

}
