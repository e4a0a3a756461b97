/*
 * Screen for creating a new marketplace product or editing an existing one; the
 * "selectedProductType" extra chooses the mode ("add" or "edit"). On start it requests the
 * category list. When that arrives it fills the spinner and, in edit mode only, then requests the
 * product details, so the saved category can be matched against ids that are already loaded.
 * Photos and per-type images are chosen through CroppingImage.selectOption and uploaded in
 * onResume. Each returned file id goes into attachmentIDArray or into the hidden text view of one
 * type row, depending on updateTypeBoolean. Submitting validates the form, builds a JSON request
 * from the fields, photo ids and type rows, and sends an add or update call; every network result
 * returns through onResponseAPI, which dispatches on the api name.
 */
package com.melvonix.dhome.marketplace.addproduct

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.CroppingImage
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * The activity is passed as the callback to every RetrofitListAPI call and to CalendarDialog, so
 * network results arrive in onResponseAPI and the picked date arrives in onResult; all form state
 * lives in the fields below and in the views of the inflated layout.
 */
@Suppress("DEPRECATION", "OverrideDeprecatedMigration", "SENSELESS_COMPARISON")
class AddProductActivity : DHomeBaseActivity (), RetrofitCallAPI.CallBack, MarketPlaceCallAPI.CallBack, CalendarDialog.ResultInterface {
    /**
     * File ids of uploaded product photos, in the order their tiles appear; index 0 becomes the
     * thumbnail when adding, and an empty list blocks submission.
     */
    private var attachmentIDArray = ArrayList<String>()
    /**
     * Page index sent with the category request; it stays 0 in this class, so each category
     * response clears both category lists before refilling them.
     */
    private var pageNo = 0
    /**
     * True means condition "new" and false means "used"; the two condition buttons and the
     * edit-mode loader set it together with the button colours.
     */
    private var conditionBoolean: Boolean = true
    private lateinit var selectedProductID: String
    private lateinit var selectedProductType: String
    /**
     * Category display names and their ids, kept as parallel lists: index i in one belongs to
     * index i in the other, including the trailing placeholder pair.
     */
    private val categoryList = ArrayList<String>()
    private val categoryID = ArrayList<String>()
    /**
     * Becomes true once the first type row has been built; that first row always has its delete
     * icon hidden.
     */
    private var firstBoolean = false
    /**
     * Image view of the type row waiting for an upload result; it is read only when
     * updateTypeBoolean is true.
     */
    private var updateImageType : ImageView ?= null
    /**
     * Routes the next upload result: true sends the file id to the type row in updateImageType,
     * false appends it to the product photos.
     */
    private var updateTypeBoolean: Boolean = false
    /**
     * Five parallel lists with one entry per type row, in the same order as the rows inside the
     * typeView layout; delete relies on that order to remove the matching child view by index. The
     * UUID entry is empty for rows not loaded from the server.
     */
    private var allTypeUUIDString: MutableList<String> = mutableListOf()
    private var allTypeImageString: MutableList<TextView> = mutableListOf()
    private var allTypeImage: MutableList<ImageView> = mutableListOf()
    private var allTypeName: MutableList<EditText> = mutableListOf()
    private var allTypeQuantity: MutableList<EditText> = mutableListOf()
    /**
     * Listing expiry as "yyyy-MM-dd" plus a fixed time of day, or empty when no date was picked;
     * empty makes submit send a null listing_expire_at.
     */
    private var selectedDate = ""

    companion object {
        /**
         * Set when the user leaves through the second button of the success dialog; as a companion
         * field it outlives this activity instance.
         */
        var productUpdated = false
    }

    /**
     * Wires the static parts of the form, then starts the category request that drives the rest of
     * the loading; in edit mode the product itself is loaded only after the categories arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addproduct)
        StatusBarUtil.setTransparent(this)

        // Dark status bar icons exist only from API 23, so older devices keep the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // Both extras are required: the non-null assertion throws if the caller left either one
        // out. The type value is compared against "add" and "edit" throughout.
        selectedProductID = this.intent.getStringExtra("selectedProductID")!!
        selectedProductType = this.intent.getStringExtra("selectedProductType")!!
        val image = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(this,image, R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).text = "Add Product"
        if (selectedProductType == "edit") {
            findViewById<TextView>(R.id.titleTextView).text = "Edit Product"
        }
        // Condition starts as new; in edit mode the product details response may switch it to
        // used.
        findViewById<AppCompatButton>(R.id.newButton).setBackgroundResource(R.drawable.border_orange_selected)
        findViewById<AppCompatButton>(R.id.usedButton).setBackgroundResource(R.drawable.border_primary)
        findViewById<AppCompatButton>(R.id.newButton).setTextColor(resources.getColor(R.color.whiteColor))
        findViewById<AppCompatButton>(R.id.usedButton).setTextColor(resources.getColor(R.color.colorPrimary))
        conditionBoolean =true

        val productImageParent = findViewById<LinearLayout>(R.id.addPhotoList)
        // The photo strip starts with only the add tile; each upload rebuilds it with the photo
        // tiles first and this tile last.
        addButtonLayout(productImageParent,0)

        // In edit mode no blank type row is created here, because the rows come from the product
        // details response.
        if (selectedProductType == "add") {
            val typeImageParent = findViewById<LinearLayout>(R.id.typeView)
            addTypeLayout(typeImageParent,"","","",0,false)
        }
        // Each tap appends another blank row, which shows its delete icon because it is not the
        // only row.
        findViewById<AppCompatButton>(R.id.addtypeButton).setOnClickListener {
            SetupActivity.logEvent(this,"add_more_type")
            val typeImageParent = findViewById<LinearLayout>(R.id.typeView)
            addTypeLayout(typeImageParent,"","","",0,false)
        }
        // The two buttons act as a radio pair: each one sets the styles of both buttons and sets
        // conditionBoolean.
        findViewById<AppCompatButton>(R.id.newButton).setOnClickListener {
            SetupActivity.logEvent(this,"select_condition")
            findViewById<AppCompatButton>(R.id.newButton).setBackgroundResource(R.drawable.border_orange_selected)
            findViewById<AppCompatButton>(R.id.usedButton).setBackgroundResource(R.drawable.border_primary)
            findViewById<AppCompatButton>(R.id.newButton).setTextColor(resources.getColor(R.color.whiteColor))
            findViewById<AppCompatButton>(R.id.usedButton).setTextColor(resources.getColor(R.color.colorPrimary))
            conditionBoolean = true
        }
        findViewById<AppCompatButton>(R.id.usedButton).setOnClickListener {
            SetupActivity.logEvent(this,"select_condition")
            findViewById<AppCompatButton>(R.id.newButton).setBackgroundResource(R.drawable.border_primary)
            findViewById<AppCompatButton>(R.id.usedButton).setBackgroundResource(R.drawable.border_orange_selected)
            findViewById<AppCompatButton>(R.id.newButton).setTextColor(resources.getColor(R.color.colorPrimary))
            findViewById<AppCompatButton>(R.id.usedButton).setTextColor(resources.getColor(R.color.whiteColor))
            conditionBoolean = false
        }
        // The discount price, minimum order and group-buy controls are visible only while minimum
        // order is on; submit also ignores the group-buy switch when this one is off.
        findViewById<Switch>(R.id.minorderSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<EditText>(R.id.minorderEdit).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.groupbuyViewGroup).visibility = View.VISIBLE
                findViewById<TextView>(R.id.dispriceLabel).visibility = View.VISIBLE
                findViewById<EditText>(R.id.dispriceEdit).visibility = View.VISIBLE
            } else {
                findViewById<EditText>(R.id.minorderEdit).visibility = View.GONE
                findViewById<LinearLayout>(R.id.groupbuyViewGroup).visibility = View.GONE
                findViewById<TextView>(R.id.dispriceLabel).visibility = View.GONE
                findViewById<EditText>(R.id.dispriceEdit).visibility = View.GONE
            }
        }
        findViewById<ImageView>(R.id.detailsViewGroup).setOnClickListener {
            openAlert()
        }

        // The date field and its container open the same single-date calendar; the choice comes
        // back through onResult.
        findViewById<RelativeLayout>(R.id.dateViewGroup).setOnClickListener {
            CalendarDialog.openCalendar(
                this,
                this,
                this,
                CalendarDialog.DATE,
                false,
                JSONArray(),
                JSONArray(),
                0,
                0,
                0,
                0
            )
        }
        findViewById<EditText>(R.id.dateEdit).setOnClickListener {
            CalendarDialog.openCalendar(
                this,
                this,
                this,
                CalendarDialog.DATE,
                false,
                JSONArray(),
                JSONArray(),
                0,
                0,
                0,
                0
            )
        }


        // Validation sets four flags (text, category, type images, price rules), and the request
        // is sent only when all of them hold; otherwise the error branch picks one message. The
        // unit check runs first, so a user without a selected unit never reaches validation.
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                showToastMessage("You are not allow to add product")
            } else {
                SetupActivity.logEvent(this,"submit_product")
                // A spinner with no items means the category list has not loaded yet.
                if (findViewById<Spinner>(R.id.categorySpinner) == null || findViewById<Spinner>(R.id.categorySpinner).count == 0) {
                    showToastMessage("Please select category")
                    return@setOnClickListener
                }
                // The spinner holds display names; the matching id is looked up in categoryList
                // after validation.
                val gValue = findViewById<Spinner>(R.id.categorySpinner).selectedItem.toString()
                val productNameValue = findViewById<EditText>(R.id.nameEdit).text.toString()
                var priceValue = findViewById<EditText>(R.id.priceEdit).text.toString()
                val unitValue = findViewById<EditText>(R.id.unitEdit).text.toString()
                val descValue = findViewById<EditText>(R.id.descEdit).text.toString()
                var minorderValue = findViewById<EditText>(R.id.minorderEdit).text.toString()
                val dispriceValue = findViewById<EditText>(R.id.dispriceEdit).text.toString()
                var dateValue : String ?= null
                if (selectedDate.isNotEmpty()) {
                    dateValue = selectedDate
                }
                // Blank numeric fields become "0" so the conversions below do not fail. priceBlank
                // records that the price was empty, so an empty price is still rejected.
                var dispriceValueNew = "0"
                val priceBlank = priceValue.isEmpty()
                if (priceValue.isEmpty()) {
                    priceValue = "0"
                }

                if (minorderValue.isEmpty()) {
                    minorderValue = "0"
                }

                if (dispriceValue.isNotEmpty()) {
                    dispriceValueNew = dispriceValue
                }

                val minorderSwitch = findViewById<Switch>(R.id.minorderSwitch).isChecked
                // Group buy counts only when minimum order is also on, which matches the
                // visibility rule in the switch listener.
                val groupbuySwitch = minorderSwitch && findViewById<Switch>(R.id.groupbuySwitch).isChecked

                // The three price rules below apply only with minimum order on. Example: price 50
                // with discount 60 fails the second check because 60 is not below 50; a discount
                // of 0 fails the first; a minimum order of 0 fails the third.
                var priceValueBoolean = true
                val priceDouble = priceValue.toDouble()
                if (minorderSwitch) {
                    if (dispriceValueNew.toDouble() > 0) {

                    } else {
                        priceValueBoolean = false
                    }
                }
                if (minorderSwitch) {
                    if (dispriceValueNew.toDouble() < priceDouble) {

                    } else {
                        priceValueBoolean = false
                    }
                }
                if (minorderSwitch) {
                    if (minorderValue.toLong() > 0) {

                    } else {
                        priceValueBoolean = false
                    }
                }

                // A group-buy listing needs an expiry date from the calendar.
                if (groupbuySwitch) {
                    if (dateValue == null) {
                        priceValueBoolean = false
                    }
                }

                var gValueBoolean = true
                // The trailing placeholder entry counts as no category chosen.
                if (gValue.isEmpty() || gValue.equals("Select category", true)) {
                    gValueBoolean = false
                }

                // Having no uploaded photo clears both flags, so the photo message comes first in
                // the error branch; because gValueBoolean is then false, the name check below is
                // skipped in that case.
                var imageBoolean = true
                if (attachmentIDArray.size == 0) {
                    gValueBoolean = false
                    imageBoolean = false
                }
                var textBoolean = true
                if (gValueBoolean) {
                    if (productNameValue.isEmpty()) {
                        textBoolean = false
                    }
                }
                if (textBoolean) {
                    if (priceBlank) {
                        textBoolean = false
                    }
                }
                if (textBoolean) {
                    if (descValue.isEmpty()) {
                        textBoolean = false
                    }
                }

                // Example: 100000 is rejected and 99999.99 passes; this limit has its own message
                // in the error branch.
                if (textBoolean) {
                    if (priceValue.isNotEmpty()) {
                        if (priceValue.toDouble() > 99999.99) {
                            textBoolean = false
                        }
                    }
                }

                // Each type row needs an image id, a name and a quantity. A row without an image
                // clears typeBoolean, and a row lacking any of the three clears textBoolean.
                // Complete rows become option objects, and the first row is marked as the default
                // option.
                val allTypeImageJsonArray = JSONArray()
                var typeBoolean = true
                for (i in allTypeImage.indices) {
                    val uuidText = allTypeUUIDString[i]
                    val imageText = allTypeImageString[i].text.toString()
                    val nameText = allTypeName[i].text.toString()
                    val quantityText = allTypeQuantity[i].text.toString()
                    val typeObject = JSONObject()

                    if (imageText.isEmpty()) {
                        typeBoolean = false
                    }

                    val productTypeBoolean = imageText.isNotEmpty() && nameText.isNotEmpty() && quantityText.isNotEmpty()

                        if (productTypeBoolean) {
                            // Only rows loaded from the server carry a uuid; new rows leave it
                            // out.
                            if (uuidText.isNotEmpty()) {
                                typeObject.put("uuid",uuidText)
                            }
                            typeObject.put("name", nameText)
                            typeObject.put("quantity", quantityText.toLong())
                            typeObject.put("option_image_file_uuid", imageText)
                            typeObject.put("is_default", i == 0)
                            allTypeImageJsonArray.put(typeObject)
                        } else {
                            textBoolean = false
                        }

                }

                // All four flags must hold; the shape of the request then depends on whether the
                // screen is in add or edit mode.
                if (textBoolean && gValueBoolean && typeBoolean && priceValueBoolean) {
                    SetupActivity.refreshUUID(this)
                    val discountInDouble = dispriceValueNew.toDouble()
                    val minOrderInLong = minorderValue.toLong()

                    // Residence and unit come from HomeFragment's current selection, not from this
                    // form.
                    val categoryUUID = HomeFragment.selectedResidenceUUID
                    val categoryUnitUUID = HomeFragment.selectedUnitUUID

                    // Each uploaded photo id becomes an object under image_file_uuid, in strip
                    // order.
                    val attachmentJArray = JSONArray()
                    for (i in attachmentIDArray.indices) {
                        val attachmentJObj = JSONObject()
                        attachmentJObj.put("image_file_uuid",attachmentIDArray[i])
                        attachmentJArray.put(attachmentJObj)
                    }

                    // Maps the chosen display name back to its id. The loop does not stop at a
                    // match, so with duplicate names the last matching id is used; a name with no
                    // match is sent unchanged.
                    var categoryUUIDNew = gValue
                    for (i in categoryList.indices) {
                        if ((categoryList[i] == categoryUUIDNew)) {
                            categoryUUIDNew = categoryID[i]
                        }
                    }

                    var condition = "new"
                    if (!conditionBoolean) {
                        condition = "used"
                    }

                    // Add and edit send differently shaped requests. Add wraps the fields in
                    // "product" with "images" and also sets the currency, the thumbnail (first
                    // photo), the residence and the unit. Edit wraps them in "item" with
                    // "itemImages", adds the product uuid and leaves those extra fields out.
                    if (selectedProductType != "edit") {
                        val product = JSONObject()
                        product.put("name",productNameValue)
                        product.put("unit_price",priceDouble)
                        product.put("category_uuid",categoryUUIDNew)
                        product.put("description",descValue)
                        product.put("currency","RM")
                        product.put("thumbnail_file_uuid",attachmentIDArray[0])
                        product.put("residence_uuid",categoryUUID)
                        product.put("condition",condition)
                        product.put("product_unit",unitValue)
                        product.put("minimum_order_enabled",minorderSwitch)
                        product.put("min_orders",minOrderInLong)
                        product.put("discounted_unit_price",discountInDouble)
                        product.put("listing_expire_at",dateValue)
                        product.put("allow_group_buy",groupbuySwitch)
                        val jsonRequest = JSONObject()
                        jsonRequest.put("product",product)
                        jsonRequest.put("options", allTypeImageJsonArray)
                        jsonRequest.put("images",attachmentJArray)
                        if (categoryUnitUUID == "no_unit_uuid") {
                            jsonRequest.put("unit_uuid", null as String?)
                        } else {
                            jsonRequest.put("unit_uuid", categoryUnitUUID)
                        }
                        RetrofitListAPI.mpAddProductAPI(this,this,jsonRequest)
                    } else {
                        val product = JSONObject()
                        product.put("uuid",selectedProductID)
                        product.put("name",productNameValue)
                        product.put("unit_price",priceDouble)
                        product.put("category_uuid",categoryUUIDNew)
                        product.put("description",descValue)
                        product.put("condition",condition)
                        product.put("product_unit",unitValue)
                        product.put("minimum_order_enabled",minorderSwitch)
                        product.put("min_orders",minOrderInLong)
                        product.put("discounted_unit_price",discountInDouble)
                        product.put("listing_expire_at",dateValue)
                        product.put("allow_group_buy",groupbuySwitch)
                        val jsonRequest = JSONObject()
                        jsonRequest.put("item",product)
                        jsonRequest.put("options", allTypeImageJsonArray)
                        jsonRequest.put("itemImages",attachmentJArray)
                        RetrofitListAPI.mpUpdateProductAPI(this,this,selectedProductID,jsonRequest)
                    }
                } else {
                    // Messages are chosen in priority order: missing photo, missing type image,
                    // price rules, price limit, then a generic blank-field message. The price-rule
                    // checks repeat the earlier conditions so that each failing rule shows its own
                    // toast, and more than one can appear.
                    if (!imageBoolean) {
                        showToastMessage("At least ONE product image need to upload")
                    } else if (!typeBoolean) {
                        showToastMessage("Please upload product type image")
                    } else {
                        if (!priceValueBoolean) {
                            if (minorderSwitch) {
                                if (dispriceValueNew.toDouble() > 0) {

                                } else {
                                    showToastMessage("Discounted price must more than 0 and least than product price")
                                }
                            }

                            if (minorderSwitch) {
                                if (dispriceValueNew.toDouble() < priceDouble) {

                                } else {
                                    showToastMessage("Discounted price must more than 0 and least than product price")
                                }
                            }
                            if (minorderSwitch) {
                                if (minorderValue.toLong() > 0) {

                                } else {
                                    showToastMessage("Minimum order must more than 0")
                                }
                            }

                            if (groupbuySwitch) {
                                if (dateValue == null) {
                                    showToastMessage("Please insert your listing validity for your group buy item")
                                }
                            }
                        } else if (priceValue.isNotEmpty() && priceValue.toDouble() > 99999.99) {
                            showToastMessage("Please enter a price of RM99,999.99 or less")
                        } else {
                            showToastMessage("Please fill the blank")
                        }
                    }
                }
            }
        }
        findViewById<EditText>(R.id.priceEdit).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter())
        pageNo = 0
        // Starts the loading chain: the category response fills the spinner and, in edit mode,
        // requests the product details.
        RetrofitListAPI.mpCashlessCategoryListAPI(this,this@AddProductActivity,true,pageNo)
    }

    /**
     * A non-empty pending path means an image was chosen while this screen was in the background,
     * and it is uploaded here. onResponseAPI clears the path and deletes the file on both success
     * and failure, so the same image is not uploaded again on the next resume.
     */
    override fun onResume() {
        super.onResume()
        SetupActivity.logEvent(this,"add_new_product_view")
        if (CroppingImage.getAttachmentPath.isNotEmpty()) {
            RetrofitListAPI.mpUploadFileAPI(this,this,CroppingImage.getAttachmentPath)
        }
    }

    /**
     * Adds a fade transition to the default back behaviour; the header back controls and the
     * success dialog also go through this method.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Removes the local cropped file after an upload; a file that no longer exists is ignored.
     */
    private fun deleteImage(path: String) {
        val file = File(path)
        if (file.exists()) file.delete()
    }

    /**
     * Builds one thumbnail tile for an uploaded photo and loads it by id from the files endpoint
     * under the REST base URL.
     */
    private fun addPhotoLayout(allListParent: LinearLayout, fileId: String) {
        val addListFormItem = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.add_addedphoto, allListParent, false)

        Calligrapher(this).setFont(addListFormItem)

        val productImage = addListFormItem!!.findViewById<CardView>(io.dhome.android.R.id.productImage)
        val productImageValue = addListFormItem.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)

        Glide.with(this)
            .load(DHomeRestClient.BASE_URL+"/files/" + fileId)
            .into(productImageValue)

        productImage.setOnClickListener {

        }

        allListParent!!.addView(addListFormItem)
    }


    /**
     * Builds the tile that starts choosing a product photo. It clears updateTypeBoolean first, so
     * the upload result is added to the photo list instead of to a type row.
     */
    private fun addButtonLayout(allListParent: LinearLayout, id: Int) {
        val addListFormItem = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.add_addbutton, allListParent, false)

        Calligrapher(this).setFont(addListFormItem)

        val productImage = addListFormItem!!.findViewById<CardView>(io.dhome.android.R.id.productImage)

        productImage.setOnClickListener {
            updateTypeBoolean = false
            CroppingImage.selectOption(this)
            SetupActivity.logEvent(this,"add_sell_photo")
        }

        allListParent!!.addView(addListFormItem)
    }


    /**
     * Adds one type row and registers its views in the five parallel lists. With boolean true the
     * row is filled from a saved option (image id, name, quantity); otherwise it is blank and
     * shows its delete icon unless it is the only row. The first row created in this activity
     * never shows delete.
     */
    @SuppressLint("SetTextI18n")
    private fun addTypeLayout(allListParent: LinearLayout, typeUUID: String, typeName: String, typeImage: String, quantity: Int, boolean: Boolean) {
        val addListFormItem = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.add_type, allListParent, false)

        Calligrapher(this).setFont(addListFormItem)

        val productImageValue = addListFormItem!!.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)

        val imageString = addListFormItem.findViewById<TextView>(R.id.imageString)
        val typeEdit = addListFormItem.findViewById<EditText>(io.dhome.android.R.id.typeValue)
        val quantityEdit = addListFormItem.findViewById<EditText>(R.id.quantityValue)
        val deleteType = addListFormItem.findViewById<ImageView>(R.id.deleteType)

        // Registering before addView keeps each list index equal to the row's child position in
        // allListParent, which delete depends on.
        allTypeUUIDString.add(typeUUID)
        allTypeImageString.add(imageString)
        allTypeImage.add(productImageValue)
        allTypeName.add(typeEdit)
        allTypeQuantity.add(quantityEdit)
        if (boolean) {
            Glide.with(this)
                .load(DHomeRestClient.BASE_URL+"/files/" + typeImage)
                .into(productImageValue)
            imageString.text = typeImage
            typeEdit.setText(typeName)
            quantityEdit.setText(quantity.toString())
        } else {
            if (allTypeImageString.size == 1) {
                deleteType.visibility = View.INVISIBLE
            } else {
                deleteType.visibility = View.VISIBLE
            }
        }
        if (!firstBoolean) {
            deleteType.visibility = View.INVISIBLE
            firstBoolean = true
        }

        allListParent.addView(addListFormItem)

        // Tapping the row's image marks it as the target of the next upload, so the new file id
        // replaces this row's image id.
        productImageValue.setOnClickListener {
            updateTypeBoolean = true
            updateImageType = productImageValue
            CroppingImage.selectOption(this)
        }

        // Finds this row by its image view, then removes its entries from all five lists and the
        // child view at the same index, keeping the lists and the layout aligned.
        deleteType.setOnClickListener {
            for (i in allTypeImage.indices) {
                if (productImageValue == allTypeImage[i]) {
                    allTypeUUIDString.removeAt(i)
                    allTypeImageString.removeAt(i)
                    allTypeImage.removeAt(i)
                    allTypeName.removeAt(i)
                    allTypeQuantity.removeAt(i)
                    allListParent.removeViewAt(i)
                    break
                }
            }
        }
    }

    /**
     * Shows the explanation dialog for the details icon. The second line gets an inline icon: the
     * last character of the text, a space, is replaced by an image span.
     */
    private fun openAlert() {
        val inflater = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val inflater2 = inflater.inflate(R.layout.dialog_details, findViewById(R.id.custom))
        Calligrapher(this).setFont(inflater2)

        val cancelImage = inflater2.findViewById<ImageView>(R.id.alertCancel)
        val button = inflater2.findViewById<AppCompatButton>(R.id.alertButton)
        val details2 = inflater2.findViewById<TextView>(R.id.details2)

        val text: CharSequence = "2. Add product, specify minimum order &  "
        val builder = SpannableStringBuilder(text)
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_groupbuy_allow)
        // Scales the icon to 3000 by 600 divided by the screen density; at density 2.0 that gives
        // 1500 by 300 pixels.
        val bitmapResized = Bitmap.createScaledBitmap(bitmap, (3000 / Resources.getSystem().displayMetrics.density).toInt(), (600 / Resources.getSystem().displayMetrics.density).toInt(), false)
        builder.setSpan(ImageSpan(bitmapResized), builder.length - 1, builder.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        details2.setText(builder, TextView.BufferType.SPANNABLE)

        val builders = AlertDialog.Builder(this)
        builders.setView(inflater2)
        builders.setCancelable(true)

        val alertDialog = builders.create()
        // After showing, the dialog's default inset background is made fully transparent, so only
        // the inflated layout's own background is visible.
        alertDialog.show()
        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

        cancelImage.setOnClickListener {
            alertDialog.dismiss()
        }

        button.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Single callback for every request; api names the request and success splits the handling. On
     * success the body is read once into a string and parsed as MarketPlacePOJO up front; the
     * GetCategoryList branch parses the same string again as the status and list types.
     */
    @SuppressLint("SetTextI18n")
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if (success) {
            val gson = GsonBuilder().create()
            val string = response!!.body()!!.string()
            val getData = gson.fromJson(string, MarketPlacePOJO::class.java)

            // Fills the form from a saved product. This runs only after the category list has
            // loaded, so categoryID is already filled when the saved category is selected.
            if (api == "ProductDetails") {
                val productData = getData
                val name  = productData.name
                val unitPrice  = productData.unit_price
                val description  = productData.description
                val condition  = productData.condition
                val category_uuid  = productData.category_uuid
                // Missing values get form defaults: unit "pcs", empty text for the discount and
                // the expiry, and an empty minimum order.
                var product_unit  = productData.product_unit
                if (product_unit.isNullOrEmpty()) {
                    product_unit = "pcs"
                }
                val minimum_order_enabled  = productData.minimum_order_enabled
                var discounted_unit_price : Any?  = productData.discounted_unit_price
                if (discounted_unit_price == null) {
                    discounted_unit_price = ""
                }
                var listing_expire_at  = productData.listing_expire_at
                if (listing_expire_at == null) {
                    listing_expire_at = ""
                }
                val allow_group_buy  = productData.allow_group_buy
                val min_orders  = productData.min_orders
                var minOrderNew = ""
                if (min_orders != null) {
                    minOrderNew = min_orders.toString()
                }

                val unitPriceNew = BaseMarketplace.changePriceValueWithoutRM(unitPrice.toString())
                val discountedUnitPriceNew = BaseMarketplace.changePriceValueWithoutRM(discounted_unit_price.toString())
                findViewById<EditText>(R.id.nameEdit).setText(name)
                findViewById<EditText>(R.id.priceEdit).setText(unitPriceNew)

                findViewById<EditText>(R.id.descEdit).setText(description)
                findViewById<EditText>(R.id.unitEdit).setText(product_unit)
                findViewById<EditText>(R.id.minorderEdit).setText(minOrderNew)
                findViewById<EditText>(R.id.dispriceEdit).setText(discountedUnitPriceNew)
                // The expiry is shown as day, short month and year. It is stored in the same
                // "yyyy-MM-dd" plus fixed-time form that onResult produces, so an unchanged date
                // is sent back in the same shape.
                if (listing_expire_at.isNotEmpty()) {
                    findViewById<EditText>(R.id.dateEdit).setText(BaseMarketplace.changeTimeNormal(listing_expire_at,"dd MMM yyyy"))
                    selectedDate = BaseMarketplace.changeTimeNormal(listing_expire_at,"yyyy-MM-dd") + " " + "15:59:59"
                }
                // Checking the switches fires the listener registered in onCreate, which reveals
                // the discount and group-buy controls.
                if (minimum_order_enabled) {
                    findViewById<Switch>(R.id.minorderSwitch).isChecked = true
                }
                if (allow_group_buy) {
                    findViewById<Switch>(R.id.groupbuySwitch).isChecked = true
                }
                // Moves the spinner to the saved category by its id; with no match it stays on the
                // placeholder.
                for (i in categoryID.indices) {
                    if (category_uuid == categoryID[i]) {
                        findViewById<Spinner>(R.id.categorySpinner).setSelection(i)
                    }
                }

                if (condition == "new") {
                    findViewById<AppCompatButton>(R.id.newButton).setBackgroundResource(R.drawable.border_orange_selected)
                    findViewById<AppCompatButton>(R.id.usedButton).setBackgroundResource(R.drawable.border_primary)
                    findViewById<AppCompatButton>(R.id.newButton).setTextColor(resources.getColor(R.color.whiteColor))
                    findViewById<AppCompatButton>(R.id.usedButton).setTextColor(resources.getColor(R.color.colorPrimary))
                    conditionBoolean = true
                } else {
                    findViewById<AppCompatButton>(R.id.newButton).setBackgroundResource(R.drawable.border_primary)
                    findViewById<AppCompatButton>(R.id.usedButton).setBackgroundResource(R.drawable.border_orange_selected)
                    findViewById<AppCompatButton>(R.id.newButton).setTextColor(resources.getColor(R.color.colorPrimary))
                    findViewById<AppCompatButton>(R.id.usedButton).setTextColor(resources.getColor(R.color.whiteColor))
                    conditionBoolean = false
                }

                // Uses the product image list; if reading it throws, the list is reset to the
                // single thumbnail file instead.
                try {
                    for (i in getData.files_by_mp_product_images.indices) {
                        attachmentIDArray.add(getData.files_by_mp_product_images[i].uuid)
                    }
                } catch (e: Exception) {
                    attachmentIDArray.clear()
                    attachmentIDArray.add(getData.files_by_thumbnail_file_uuid.uuid!!)
                }
                // The strip is rebuilt from scratch: one tile per id, then the add tile last.
                findViewById<LinearLayout>(R.id.addPhotoList).removeAllViews()

                for (i in attachmentIDArray.indices) {
                    val productImageParent = findViewById<LinearLayout>(R.id.addPhotoList)
                    addPhotoLayout(productImageParent,attachmentIDArray[i])
                }
                val productImageParent = findViewById<LinearLayout>(R.id.addPhotoList)
                addButtonLayout(productImageParent,0)

                // An option whose image id matches no file in the option-file list gets no row.
                for (i in getData.mp_product_options_by_product_uuid.indices) {
                    val mpProductOptions = getData.mp_product_options_by_product_uuid[i]
                    val productTypeImage = getData.files_by_mp_product_options
                    for (j in productTypeImage.indices) {
                        val imageString = productTypeImage[j].uuid
                        // add a type row for each file that holds this option's image
                        if (mpProductOptions.option_image_file_uuid == imageString) {
                            val typeImageParent = findViewById<LinearLayout>(R.id.typeView)
                            addTypeLayout(
                                typeImageParent,
                                mpProductOptions.uuid,
                                mpProductOptions.name,
                                imageString,
                                mpProductOptions.quantity,
                                true
                            )
                        }
                    }
                }
            }

            // Upload result: the local file is deleted and the pending path cleared first. The new
            // id then goes either to the type row in updateImageType, where it is shown and stored
            // in the row's hidden text view, or to the end of the photo list, after which the
            // strip is rebuilt.
            if (api == "UploadFile") {
                if (CroppingImage.getAttachmentPath.isNotEmpty()) {
                    deleteImage(CroppingImage.getAttachmentPath)
                    CroppingImage.getAttachmentPath = ""
                }
                val fileID = getData.uuid
                if (updateTypeBoolean) {
                    updateTypeBoolean = false
                    Glide.with(this)
                        .load(DHomeRestClient.BASE_URL+"/files/" + fileID)
                        .into(updateImageType!!)
                    for (i in allTypeImage.indices) {
                        if (updateImageType == allTypeImage[i]) {
                            allTypeImageString[i].text = fileID
                        }
                    }
                } else {
                    attachmentIDArray.add(fileID)
                    findViewById<LinearLayout>(R.id.addPhotoList).removeAllViews()
                    for (i in attachmentIDArray.indices) {
                        val productImageParent = findViewById<LinearLayout>(R.id.addPhotoList)
                        addPhotoLayout(productImageParent,attachmentIDArray[i])
                    }
                    val productImageParent = findViewById<LinearLayout>(R.id.addPhotoList)
                    addButtonLayout(productImageParent,0)
                }
            }

            // Category list: pageNo is always 0 here, so both lists are cleared and refilled.
            // BaseMarketplace.errorMessage decides from the status object whether to go on.
            if (api == "GetCategoryList") {
                if (pageNo == 0) {
                    categoryList.clear()
                    categoryID.clear()
                }
                if (BaseMarketplace.errorMessage(this, gson.fromJson(string, RetrofitDataPOJOStatus::class.java))) {
                    val getData = gson.fromJson(string, RetrofitDataPOJO::class.java)
                    val productData = getData.data
                    val productList: List<DataPOJO> = productData!!.list!!
                    for (i in productList.indices) {
                        val data = productList[i]
                        // only categories of type 43 are listed
                        if (data.categoryTypeId == 43) {
                            categoryID.add(data.uuid.toString())
                            categoryList.add(data.name.toString())
                        }
                    }
                    // The placeholder is appended last in both lists so the indices stay aligned;
                    // the adapter hides it from the dropdown, and the spinner is set to its index.
                    categoryID.add("default")
                    categoryList.add("Select category")

                    val spinnerAdapter = MySpinnerAdapter(this, R.layout.v2_item_spinner, categoryList)
                    findViewById<Spinner>(R.id.categorySpinner).adapter = spinnerAdapter
                    findViewById<Spinner>(R.id.categorySpinner).setSelection(categoryList.size-1)

                    // Edit mode requests the product only at this point, once the ids exist for
                    // matching its category.
                    if (selectedProductType == "edit") {
                        RetrofitListAPI.mpProductDetailsAPI(this,this,selectedProductID)
                    }
                }
            }
            // Both save results open the success dialog; update passes the known id, and add
            // passes the id from the response.
            if (api == "UpdateProduct") {
                openAlertProduct(R.layout.v2_dialog_product,"Your product is submitted successfully","It's a success",selectedProductID)
            }
            if (api == "AddProduct") {
                openAlertProduct(R.layout.v2_dialog_product,"Your product is submitted successfully","It's a success",getData.product_uuid)
            }
        } else {
            // On a failed upload the local file is still deleted and the path cleared, so onResume
            // does not try it again.
            if (api == "UploadFile") {
                if (CroppingImage.getAttachmentPath.isNotEmpty()) {
                    deleteImage(CroppingImage.getAttachmentPath)
                    CroppingImage.getAttachmentPath = ""
                }
            }
            // The error body is expected as JSON with an "error" value that may itself be JSON
            // with a "message". Either the message or the raw error text is shown, and the method
            // returns. A body that is not such JSON is logged and falls through to the generic
            // toast.
            if (response != null) {
                try {
                    val jsonObject = JSONObject(response.errorBody()!!.string())
                    val errorString = jsonObject.getString("error")
                    try {
                        val messageJsonObject = JSONObject(errorString)
                        val message = messageJsonObject.getString("message")
                        showToastMessage(message)
                    } catch (e: Exception) {
                        showToastMessage(errorString)
                    }
                    return
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this,"JSONException",e.message)
                }
            }
            showToastMessage("Failed to get response")
        }
    }

    /**
     * Only the start date from the calendar is used. It is shown as day, short month and year, and
     * stored as "yyyy-MM-dd" with the fixed time 15:59:59 appended for the listing expiry.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onResult(startCalendar: Calendar?, endCalendar: Calendar?) {
        val formatter = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val formatter2 = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val nowString = formatter.format(startCalendar!!.time)
        findViewById<EditText>(R.id.dateEdit).setText(nowString)
        selectedDate = formatter2.format(startCalendar.time) + " " + "15:59:59"
    }

    /**
     * Success dialog that cannot be cancelled. The first button opens the product's details screen
     * as its owner and finishes this one; the second sets productUpdated and goes back. The
     * parameter shadows the field of the same name, so the id passed in is the one used.
     */
    private fun openAlertProduct(layoutID: Int,textValue: String, titleValue: String,selectedProductID: String) {
        val inflater = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val inflater2 = inflater.inflate(layoutID, findViewById(R.id.custom))
        Calligrapher(this).setViewFont(inflater2)
        val details = inflater2.findViewById<TextView>(R.id.alertTitle)
        val detailsTitle = inflater2.findViewById<TextView>(io.dhome.android.R.id.detailsTitle)
        val button = inflater2.findViewById<AppCompatButton>(R.id.alertButton)
        val button2 = inflater2.findViewById<AppCompatButton>(R.id.alertButton2)
        details.text = titleValue
        detailsTitle.text = textValue
        val builders = androidx.appcompat.app.AlertDialog.Builder(this)
        builders.setView(inflater2)
        builders.setCancelable(false)

        val alertDialog = builders.create()
        alertDialog.show()
        (alertDialog.window!!.decorView.background as InsetDrawable).alpha = 0

        button.setOnClickListener {
            alertDialog.dismiss()
            val intent = Intent(this, ProductDetailsActivity::class.java)
            // If a details screen is already in the task, CLEAR_TOP closes every activity above it
            // before the intent is delivered.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("id",selectedProductID)
            intent.putExtra("owner", "yes")
            intent.putExtra("deeplink", "no")
            startActivity(intent)
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        button2.setOnClickListener {
            productUpdated = true
            onBackPressed()
        }
    }

    /**
     * Wraps categoryList directly, so later changes to that list show through; every getCount call
     * also logs an analytics event.
     */
    inner class MySpinnerAdapter(context: Context, resource: Int, objects: MutableList<String>): ArrayAdapter<String>(context, resource, objects) {
        // the last item is the "Select category" placeholder and stays hidden from the list
        override fun getCount(): Int {
            SetupActivity.logEvent(context,"select_sell_category")
            return super.getCount() - 1
        }
    }
}
