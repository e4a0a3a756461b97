/*
 * Shows one bill for the selected residence and unit, its receipts and attachment, and lets the
 * user pay it or send a screenshot of it in a new message. onCreate wires the views and calls
 * refreshBill, which starts three list requests and a mark-seen request. Each response comes back
 * through onResponseAPI and is told apart by its api string. Payment goes from the pay button
 * through the method picker to initWebcash or adyenPaymentRequest. The online banking fragment
 * then reports back through onOnlineBankingSubmitted, onOnlineBankingFinished and
 * onFragmentFinished. State is shared through static fields on other screens: billUUID must be set
 * before this activity starts, and the HomeFragment selections and ListBillActivity payment flags
 * are read throughout.
 */
package com.melvonix.dhome.v2.createbillspayment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.adyen.core.PaymentRequest
import com.adyen.core.interfaces.PaymentDataCallback
import com.adyen.core.interfaces.PaymentRequestListener
import com.adyen.core.models.Payment
import com.adyen.core.models.PaymentRequestResult
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.BillDataController
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createmessage.CreateMessageActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.retrofitv2.File
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import github.nisrulz.screenshott.ScreenShott

import io.supercharge.shimmerlayout.ShimmerLayout

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.UUID

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Serves as the Retrofit response callback and as the listener for both payment fragments, so
 * every network result and fragment event lands back in this activity.
 */
class CreateBillsDetailsActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack, PaymentMethodSelectionFragment.OnMethodSelectionListener, OnlineBankingFragment.OnResponseListener, OnlineBankingFragment.OnFragmentListener, PaymentMethodSelectionFragment.OnFragmentListener {

    /**
     * Reference id of the last bill row that was bound. It becomes the message title when a
     * screenshot is attached, and it stays null until the bill list response arrives.
     */
    private var billReference: String? = null
    private var hidePaymentButton: Boolean = false
    /**
     * JSON returned by initWebcash. verifyWebcash and updateBillStatus send it back, and
     * updateBillStatus does nothing while it is null.
     */
    var webcashBody : JSONObject? = null

    /**
     * Request code that onRequestPermissionsResult matches to start the screenshot flow.
     */
    private val STORAGE_REQUEST = 10

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_createbillsdetails)

        // Makes the status bar transparent. On API 23 and above it also asks for dark status bar
        // icons so they show against the light layout.
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.visibility = View.GONE

        // Shows the skeleton and starts the requests. The bill views are filled in later by
        // onResponseAPI, not here.
        refreshBill()

        // The pay button is activated when at least one payment method is enabled. It is then
        // deactivated if the user may manage neither bills nor utilities. Its visibility follows
        // that activated flag, and the same three steps run again when the bill list arrives.
        if (ListBillActivity.creditCardEnable || ListBillActivity.onlineBankingEnable) {
            findViewById<Button>(R.id.paymentButton).isActivated = true
        } else {
            findViewById<Button>(R.id.paymentButton).isActivated = false
        }

        try {
            if (!HomeFragment.permissionManageBill && !HomeFragment.permissionManageUtility)
                findViewById<Button>(R.id.paymentButton).isActivated = false
        } catch (e: Exception){
        }

        if (!findViewById<Button>(R.id.paymentButton).isActivated)
            findViewById<Button>(R.id.paymentButton).visibility = View.GONE
        else
            findViewById<Button>(R.id.paymentButton).visibility = View.VISIBLE

        findViewById<Button>(R.id.paymentButton).setOnClickListener {
            showPaymentMethodSelectionDialog()
        }

        // Tapping the report icon only asks for the storage permissions. The screenshot itself is
        // taken in onRequestPermissionsResult once both are granted.
        findViewById<ImageView>(R.id.reportImageView).setOnClickListener {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                STORAGE_REQUEST
            )
        }

        // The receipt section starts hidden and only appears if the receipt response holds a
        // receipt with a URL.
        findViewById<TextView>(R.id.receiptLabel).visibility = View.GONE
        findViewById<LinearLayout>(R.id.receiptLinearLayout).visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Restarts the skeleton and issues the bill, mark-seen and receipt requests in one go. All of
     * them report to onResponseAPI in whatever order they complete. It runs on create and again
     * when the online banking fragment finishes, so the status shown matches the server after a
     * payment.
     */
    private fun refreshBill(){

        showSkeleton(true)

        SetupActivity.refreshUUID(this)

        //Resident detail
        val getResidenceUUID = HomeFragment.selectedResidenceUUID
        val getUnitUUID = HomeFragment.selectedUnitUUID
        // Builds the filter string for the bill list from the static bill UUID and the selected
        // residence and unit. With unit U and residence R it reads ((deleted_at is null) AND
        // (uuid=B) AND (unit_uuid=U) AND (residence_uuid=R)).
        val parameter = "((deleted_at is null) AND (uuid=$billUUID) AND (unit_uuid=$getUnitUUID) AND (residence_uuid=$getResidenceUUID))"
        var parameter2 = parameter

        // Residences without a unit are not filtered by unit
        if (getUnitUUID == "no_unit_uuid")
            // When the unit is the sentinel no_unit_uuid, the unit clause is cut out. With bill B
            // and residence R the filter becomes ((deleted_at is null) AND (uuid=B) AND
            // (residence_uuid=R)).
            parameter2 = parameter.replace(" AND (unit_uuid=$getUnitUUID)", "")

        // showErrorMessage is switched on before these calls, so the shared API helper reports
        // failures for this screen.
        RetrofitListAPI.showErrorMessage = true
        RetrofitListAPI.billListAPI(this, this, parameter2, false)
        RetrofitListAPI.billMarkSeenAPI(this, this, billUUID)

        //Call receipt
        val parameter3 = "((bill_uuid=$billUUID) AND (residence_uuid=$getResidenceUUID))"
        // Receipts are filtered by bill and residence only, with no unit clause.
        RetrofitListAPI.billListReceiptAPI(this, this, parameter3, false)
    }

    //Specific date time UTC to Local
    private fun changeTime(date: String, fromTimeZone: String) : String {

        // Parses a date-only string in UTC and reformats it with the caller's pattern. If parsing
        // fails, the exception is printed and value stays null.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")

        var value: Date? = null
        try {
            value = format.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // This formatter uses UTC as well, so a date-only value prints as the same calendar day
        // in every device zone.
        val dateFormatter = SimpleDateFormat(fromTimeZone, Locale.US) //this format changeable
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")

        // The elvis return hands back the input string unchanged when it could not be parsed, so
        // the view shows the raw value rather than failing.
        return dateFormatter.format(value ?: return date)
    }

    //Specific date time UTC to Local
    private fun changeTime2(date: String, fromTimeZone: String) : String {

        // Parses a full timestamp of the form yyyy-MM-dd HH:mm:ss and reads it as UTC.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")

        var value: Date? = null
        try {
            value = format.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // No zone is set on this formatter, so it prints in the device's default zone and the
        // stored UTC time appears as local time.
        val dateFormatter = SimpleDateFormat(fromTimeZone, Locale.US) //this format changeable

        // As in changeTime, an unparseable input is returned as it came in.
        return dateFormatter.format(value ?: return date)
    }

    /**
     * Runs after the storage permission prompt raised by the report icon. It checks both
     * permissions again with checkSelfPermission instead of reading grantResults, so both must be
     * granted at this moment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            STORAGE_REQUEST ->
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // Attach a screenshot of the bill to a new message
                    val bitmap = ScreenShott.getInstance().takeScreenShotOfView(findViewById<RelativeLayout>(R.id.viewRelativeLayout))
                    // When the file is saved, its path is added to the camera arrays alongside
                    // the bitmap, so both lists stay the same length.
                    val fileUri = savePhoto(bitmap)
                    // savePhoto returns an empty string on any failure. In that case neither list
                    // is changed, so the message opens without this screenshot.
                    if (fileUri.isNotEmpty()) {
                        CameraTextureActivity.cameraFileArray.add(fileUri)
                        CameraTextureActivity.cameraBitmapArray.add(bitmap)
                    }

                    // The message screen reads its title, type and attachment from static fields,
                    // so they are set before the intent starts it.
                    CreateMessageActivity.messageTitle = billReference
                    CreateMessageActivity.messageType = "Bills"
                    CreateMessageActivity.messageAttachment = ""

                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing message screen in the task and
                    // closes anything above it.
                    val intent = Intent(this, CreateMessageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else {
                    showToastMessage("Permission is Denied")
                }
        }
    }

    /**
     * Single entry point for all four requests, told apart by the api string. On success the body
     * is read once as a string and parsed with Gson into RetrofitPOJO. On failure of any request,
     * including receipts and mark-seen, the error is passed to the shared handler and the screen
     * is closed.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

        if (success) {
            val gson = GsonBuilder().create()
            // The body can only be read once, so it is kept in myJson for the parsing below.
            val myJson = response!!.body()!!.string()

            var getData : RetrofitPOJO

            // Receipts of this bill
            if (api == "BillReceipt"){

                // Starts hidden again so a refresh with no receipt URL leaves the section hidden.
                findViewById<TextView>(R.id.receiptLabel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.receiptLinearLayout).visibility = View.GONE

                getData = gson.fromJson(myJson, RetrofitPOJO::class.java)
                // Every receipt with a URL writes to the same views. The last such receipt in the
                // list is the one shown, and its click listener replaces any earlier one.
                for (i in getData.resource!!.indices) {
                    val rrnResource: Resource = getData.resource!![i]

                    // Receipts whose or_url is null or empty are skipped and never make the
                    // section visible.
                    if (!rrnResource.or_url.isNullOrEmpty()){
                        val or_filename = rrnResource.or_filename

                        findViewById<TextView>(R.id.receiptLabel).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.receiptLinearLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.receiptTextView).text = "Receipt_$or_filename"

                        // Chooses the icon by whether the lowercased URL contains .pdf. Anything
                        // else gets the image icon.
                        val type = rrnResource.or_url!!.toLowerCase()
                        if (type.contains(".pdf")) findViewById<ImageView>(R.id.imageReceipt).setImageResource(R.drawable.v2_ic_pdf)
                        else findViewById<ImageView>(R.id.imageReceipt).setImageResource(R.drawable.v2_ic_png)

                        // The same .pdf test picks the viewer. The PDF viewer takes its URL and
                        // title through static fields, while the image viewer takes them as intent
                        // extras.
                        findViewById<LinearLayout>(R.id.receiptViewLinearLayout).setOnClickListener {
                            val type2 = rrnResource.or_url!!.toLowerCase()
                            if (type2.contains(".pdf")){
                                val intent = Intent(this, ViewPDFActivity::class.java)
                                ViewPDFActivity.pdfURL = rrnResource.or_url
                                ViewPDFActivity.pdfTitle = findViewById<TextView>(R.id.receiptTextView).text.toString()
                                startActivity(intent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            } else {
                                val intent = Intent(this, ViewImageActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("getImageUrl", rrnResource.or_url)
                                intent.putExtra("getImageTitle", findViewById<TextView>(R.id.receiptTextView).text.toString())
                                startActivity(intent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    }
                }
            }

            // Nothing to update once the bill is marked as seen
            if (api == "BillMarkSeen"){
            }

            //Refresh Bill List
            if (api == "BillList"){

                // Payment flags may have changed since onCreate, so the button state is worked out
                // again before the per-bill rules below can hide it further.
                if (ListBillActivity.creditCardEnable || ListBillActivity.onlineBankingEnable) {
                    findViewById<Button>(R.id.paymentButton).isActivated = true
                } else {
                    findViewById<Button>(R.id.paymentButton).isActivated = false
                }

                try {
                    if (!HomeFragment.permissionManageBill && !HomeFragment.permissionManageUtility)
                        findViewById<Button>(R.id.paymentButton).isActivated = false
                } catch (e: Exception){
                }
                if (!findViewById<Button>(R.id.paymentButton).isActivated)
                    findViewById<Button>(R.id.paymentButton).visibility = View.GONE
                else
                    findViewById<Button>(R.id.paymentButton).visibility = View.VISIBLE

                getData = gson.fromJson(myJson, RetrofitPOJO::class.java)
                // The filter targets one bill UUID, so normally there is one row. If several come
                // back, each overwrites the same views and billReference, and the last row wins.
                for (i in getData.resource!!.indices) {

                    val brResource: Resource = getData.resource!![i]
                    val uuid = brResource.uuid.toString()
                    val getDate = brResource.billing_date
                    val getPrice = brResource.amount_cents
                    val getDesc = brResource.description
                    val getPaymentStatus = brResource.status ?: ""
                    val getRemarks = brResource.remarks
                    val getType = brResource.type.toString()
                    val getReferenceID = brResource.reference_id
                    val getAttachmentUUID = brResource.attachment_file_uuid
                    val getPaidTime = brResource.paid_at
                    val getUpdatedATTime = brResource.updated_at
                    val getFileResource: File? = brResource.file
                    // Stored as an empty string when the bill has no reference id, so the message
                    // title is never left null after a row is bound.
                    billReference = getReferenceID ?: ""

                    // Maps the type case-insensitively: management, statement and debit note get
                    // their own labels, and any other type, including a missing one, stays Utility
                    // Bill.
                    var getCategory = "Utility Bill"
                    if (getType.toLowerCase() == "management")
                        getCategory = "Management Bill"
                    else if (getType.toLowerCase() == "statement")
                        getCategory = "Statement of account"
                    else if (getType.toLowerCase() == "debit note")
                        getCategory = "Late payment interest"

                    //Resident detail
                    SetupActivity.refreshUUID(this)
                    // The selection is refreshed again before being read, so the unit and
                    // residence names shown belong to the current selection.
                    val getResidenceUUID = HomeFragment.selectedResidenceUUID
                    val getUnitUUID = HomeFragment.selectedUnitUUID
                    val getResidenceName = HomeFragment.selectedResidenceName
                    val getUnitName = HomeFragment.selectedUnitName
                    val getResidentDetail = "$getUnitName, $getResidenceName"

                    findViewById<TextView>(R.id.billTypeTextView).text = getString(R.string.view_bill)
                    if (getCategory.toLowerCase().contains("statement"))
                        findViewById<TextView>(R.id.billTypeTextView).text = getString(R.string.statement_of_account)
                    findViewById<TextView>(R.id.unitNameTextView).text = getUnitName
                    findViewById<TextView>(R.id.residenceNameTextView).text = getResidenceName
                    // billing_date and description are asserted non-null, so a row missing either
                    // one throws here.
                    findViewById<TextView>(R.id.dateValue).text = changeTime(getDate!!, "dd MMM yyyy")
                    findViewById<TextView>(R.id.referenceValue).text = getReferenceID
                    // Turns the two-character sequence backslash-n from the server into real line
                    // breaks.
                    findViewById<TextView>(R.id.descValue).text = getDesc!!.replace("\\n", System.getProperty("line.separator")!!)

                    // Divides the cent amount by 100 and pads it to two decimals. If the result
                    // prints with one decimal digit, 12.5 for example, a zero is appended to give
                    // 12.50.
                    var getPriceDecimal = (getPrice!! / 100).toString()
                    try{
                        val tokens = StringTokenizer(getPriceDecimal,".")
                        tokens.nextToken()
                        val decimalPoint = tokens.nextToken()
                        if(decimalPoint.length == 1){
                            getPriceDecimal += "0"//It means that it has only one one value after the decimal so I add zero at the end
                        }
                    } catch (e: Exception){
                        // A result with no decimal point makes the second nextToken throw. The
                        // catch then appends .00, so 12 becomes 12.00.
                        getPriceDecimal += ".00"
                    }

                    findViewById<TextView>(R.id.priceValue).text = "RM$getPriceDecimal"

                    findViewById<LinearLayout>(R.id.paidButton).visibility = View.GONE
                    // Payment is hidden for a blank status, a paid bill or a statement. Only a
                    // paid bill also shows the paid banner, which uses paid_at or, when that is
                    // null, updated_at.
                    if (getPaymentStatus.isEmpty() || getPaymentStatus.toLowerCase() == "paid" || getCategory.toLowerCase().contains("statement")) {
                        findViewById<Button>(R.id.paymentButton).isActivated = false
                        findViewById<Button>(R.id.paymentButton).visibility = View.GONE
                        if (getPaymentStatus.toLowerCase() == "paid")
                            paid(getPaidTime ?: getUpdatedATTime)
                    }

                    findViewById<LinearLayout>(R.id.pdfLinearLayout).visibility = View.GONE
                    findViewById<TextView>(R.id.pdfLabel).visibility = View.GONE
                    // A file object with a UUID takes priority. A bare attachment_file_uuid is
                    // used only when there is no such file. With neither, the bill section stays
                    // hidden.
                    if (getFileResource != null && !getFileResource.uuid.isNullOrEmpty()){
                        val fileUUID = getFileResource.uuid
                        val fileType = getFileResource.type
                        val fileURL = getFileResource.url
                        val fileName = getFileResource.name

                        if (!fileUUID.isNullOrEmpty()){

                            findViewById<TextView>(R.id.pdfLabel).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.pdfLinearLayout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.pdfTextView).text = "Bill_$fileName"
                            if (getCategory.toLowerCase().contains("statement")) {
                                findViewById<TextView>(R.id.pdfLabel).visibility = View.INVISIBLE
                                findViewById<TextView>(R.id.pdfTextView).text = "Statement_$fileName"
                            }

                            // Compares the formatted string, so only an amount that formats
                            // exactly as 0.00 hides the price row and the pay button. This check
                            // runs only when an attachment is shown.
                            if (getPriceDecimal == "0.00") {
                                findViewById<TableRow>(R.id.priceTableRow).visibility = View.INVISIBLE
                                findViewById<Button>(R.id.paymentButton).isActivated = false
                                findViewById<Button>(R.id.paymentButton).visibility = View.GONE
                            }

                            // A null file type, or one containing pdf, is treated as a PDF. Only a
                            // known non-PDF type opens the image viewer.
                            if (fileType != null && !fileType.contains("pdf")) findViewById<ImageView>(R.id.invoiceImageView).setImageResource(R.drawable.v2_ic_png)
                            else findViewById<ImageView>(R.id.invoiceImageView).setImageResource(R.drawable.v2_ic_pdf)

                            findViewById<LinearLayout>(R.id.pdfViewLinearLayout).setOnClickListener {
                                if (fileType != null && !fileType.contains("pdf")) {
                                    val intent = Intent(this, ViewImageActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    intent.putExtra("getImageUrl", fileURL)
                                    intent.putExtra("getImageTitle", findViewById<TextView>(R.id.pdfTextView).text.toString())
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                } else {
                                    val intent = Intent(this, ViewPDFActivity::class.java)
                                    ViewPDFActivity.pdfURL = fileURL
                                    ViewPDFActivity.pdfTitle = findViewById<TextView>(R.id.pdfTextView).text.toString()
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                }
                            }
                        }
                    } else if (!getAttachmentUUID.isNullOrEmpty()){

                        // With only an attachment UUID, the display name is built from the
                        // reference id with a .pdf suffix, and the file is fetched from
                        // BASE_URL/files/ followed by that UUID.
                        findViewById<TextView>(R.id.pdfLabel).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.pdfLinearLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.pdfTextView).text = "Bill_$getReferenceID.pdf"
                        if (getCategory.toLowerCase().contains("statement")) {
                            findViewById<TextView>(R.id.pdfLabel).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.pdfTextView).text = "Statement_$getReferenceID.pdf"
                        }

                        if (getPriceDecimal == "0.00") {
                            findViewById<TableRow>(R.id.priceTableRow).visibility = View.INVISIBLE
                            findViewById<Button>(R.id.paymentButton).isActivated = false
                            findViewById<Button>(R.id.paymentButton).visibility = View.GONE
                        }

                        findViewById<LinearLayout>(R.id.pdfViewLinearLayout).setOnClickListener {
                            val getFileUUID: String  =  getAttachmentUUID
                            // The viewer here depends on the sql_accounting_enabled flag, not on
                            // the file: true opens the image viewer, and anything else opens the
                            // PDF viewer.
                            if (HomeFragment.sql_accounting_enabled == true) {
                                val intent = Intent(this, ViewImageActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL +"/files/"+ getFileUUID)
                                intent.putExtra("getImageTitle", findViewById<TextView>(R.id.pdfTextView).text.toString())
                                startActivity(intent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            } else {
                                val intent = Intent(this, ViewPDFActivity::class.java)
                                ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL +"/files/"+ getFileUUID
                                ViewPDFActivity.pdfTitle = findViewById<TextView>(R.id.pdfTextView).text.toString()
                                startActivity(intent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    }
                }

                //Finish Animation
                animateReplaceSkeleton(findViewById<RelativeLayout>(R.id.viewRelativeLayout))
            }
        } else {
            // Closes the screen after any failed call, so the user is not left on a half-filled
            // skeleton.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            onBackPressed()
        }
    }

    //SKELETON VIEW
    private fun showSkeleton(skeletonStatus : Boolean){
        // Old skeleton views are removed before a new one is inflated, so repeated refreshes do
        // not stack copies. bringToFront keeps the skeleton above the content until
        // animateReplaceSkeleton fades it out.
        if (skeletonStatus) {
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()

            //Initialize skeleton
            val skeletonLayout = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.v2_skeleton_createbillsdetails,
                null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeletonLayout)

            //Start shimmer layout
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()

            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        } else {
            // Called from the fade-out end action. It stops the shimmer and removes it from
            // layout.
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Fades the content in from alpha 0 while the skeleton fades to 0 over the same
     * DashboardActivity.fadeTime. The shimmer is stopped only once the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate()
                .alpha(1f)
                .setDuration(DashboardActivity.fadeTime)
                .start()

        findViewById<LinearLayout>(R.id.skeletonLayout).animate()
                .alpha(0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    showSkeleton(false)
                }
                .start()
    }


    /**
     * Chooses what the pay button does from the two method flags. With neither flag set it shows a
     * toast, and with only credit card it shows the maintenance notice. With only online banking
     * it goes straight to Webcash, and with both it shows the picker sheet.
     */
    private fun showPaymentMethodSelectionDialog() {
        val noOptionAvailable = !ListBillActivity.creditCardEnable && !ListBillActivity.onlineBankingEnable
        if (noOptionAvailable) {
            showToastMessage(resources.getString(R.string.no_payment_method_available))
        }
        else if (ListBillActivity.creditCardEnable && !ListBillActivity.onlineBankingEnable) {
            showToastMessage(getString(R.string.credi_card_maintenance))
        }
        else if (ListBillActivity.onlineBankingEnable && !ListBillActivity.creditCardEnable) {
            // The pay button is hidden before the Webcash flow starts so it cannot be tapped again
            // while that flow is open.
            hidePaymentButton = true
            findViewById<Button>(R.id.paymentButton).visibility = View.GONE
            // open Webcash Online screen directly
            onMethodSelected(PaymentMethodSelectionFragment.Method.WebcashOnline)
        }
        else {
            optionList(this, this)
        }
    }

    // Payment method selection sheet
    @SuppressLint("InflateParams")
    private fun optionList(mContext: Context, mActivity: Activity) {

        // Inflates the sheet with no parent and shows it as a full-width dialog anchored to the
        // bottom. Fonts are applied after show, on the inflated view.
        val mBottomSheetDialog: View = LayoutInflater.from(mContext).inflate(R.layout.v2_dialog_payment, null)

        val mBottomSheetDialogs = Dialog(mContext, R.style.DialogTheme2)
        mBottomSheetDialogs.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheetDialogs.setContentView(mBottomSheetDialog)
        mBottomSheetDialogs.window!!.setGravity(Gravity.BOTTOM)
        mBottomSheetDialogs.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mBottomSheetDialogs.show()
        Calligrapher(mContext).setViewFont(mBottomSheetDialog)

        val creditTextView = mBottomSheetDialogs.findViewById<View>(R.id.creditTextView) as TextView
        val onlineTextView= mBottomSheetDialogs.findViewById<View>(R.id.onlineTextView) as TextView
        val cancelTextView= mBottomSheetDialogs.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
        // Every option first cancels the sheet, so at most one action runs for each time it is
        // shown.
        cancelTextView.setOnClickListener { mBottomSheetDialogs.cancel() }

        // In this sheet, credit card only shows the maintenance message and never starts the card
        // payment.
        creditTextView.setOnClickListener {
            mBottomSheetDialogs.cancel()
            showToastMessage(getString(R.string.credi_card_maintenance))
        }

        // Online banking hides the pay button and takes the same Webcash path as the direct case.
        onlineTextView.setOnClickListener {
            mBottomSheetDialogs.cancel()
            hidePaymentButton = true
            findViewById<Button>(R.id.paymentButton).visibility = View.GONE
            // open Webcash Online screen
            onMethodSelected(PaymentMethodSelectionFragment.Method.WebcashOnline)
        }
    }

    /**
     * Logs the pay_bills event for every selection, then starts the card flow or the Webcash flow.
     * Any other method does nothing.
     */
    override fun onMethodSelected(method: PaymentMethodSelectionFragment.Method) {
        SetupActivity.logEvent(applicationContext, "pay_bills")
        when (method) {
            PaymentMethodSelectionFragment.Method.CreditCard -> adyenPaymentRequest()
            PaymentMethodSelectionFragment.Method.WebcashOnline -> initWebcash()
            else -> {}
        }
    }

    /**
     * Runs the Adyen payment request. The SDK first asks for payment data, which comes from a
     * server session, and later reports a result that the server verifies before the outcome is
     * shown.
     */
    private fun adyenPaymentRequest() {
        PaymentRequest(this, object : PaymentRequestListener {
            override fun onPaymentDataRequested(paymentRequest: PaymentRequest,
                                                sdkToken: String,
                                                paymentDataCallback: PaymentDataCallback
            ) {
                // The session is requested for the current profile and this single bill. billUUID
                // must hold a valid UUID string, or UUID.fromString throws.
                val profile = DHomeAccountController.profile
                val billUUIDs = ArrayList<UUID>().apply {
                    add(UUID.fromString(billUUID))
                }
                BillDataController.requestPaymentSession(applicationContext,
                    profile.profileUuid,
                    billUUIDs,
                    sdkToken,
                    object : DHomeRestClient.AdyenListener {
                        override fun onAdyenListener(response: ByteArray?, error: Error?) {
                            // On a session error the SDK request is cancelled and the message
                            // shown. The try block absorbs any exception, including a null
                            // message, and the callback is then never completed.
                            if (error != null) {
                                try {
                                    paymentRequest.cancel()
                                    showToastMessage(error.message!!)
                                }
                                catch (_: Exception) {

                                }
                                return
                            } else {
                                // Passes the server's session bytes to the SDK so it can continue
                                // the payment.
                                paymentDataCallback.completionWithPaymentData(response!!)
                            }
                        }
                    })
            }

            override fun onPaymentResult(paymentRequest: PaymentRequest,
                                         paymentRequestResult: PaymentRequestResult
            ) {
                val payment = paymentRequestResult.payment
                // The payment payload is sent to the server first. If verification fails, the user
                // sees the refused message whatever status the SDK reported.
                BillDataController.verifyPayment(applicationContext,
                    payment?.payload,
                    object : DHomeRestClient.SimpleRequestListener {
                        override fun onComplete(error: Error?) {
                            if (error != null) {
                                showToastMessage(resources.getString(R.string.payment_refused_or_error))
                                return
                            }

                            // Counts as received only when the SDK says the request was processed
                            // and the status is AUTHORISED or RECEIVED. That case closes the
                            // screen, CANCELLED only shows a toast, and any other status is
                            // reported as refused.
                            val isPaymentReceived = paymentRequestResult.isProcessed &&
                                    ((paymentRequestResult.payment?.paymentStatus == Payment.PaymentStatus.AUTHORISED) ||
                                            (paymentRequestResult.payment?.paymentStatus == Payment.PaymentStatus.RECEIVED))
                            if (isPaymentReceived) {
                                showToastMessage(resources.getString(R.string.payment_received))
                                onBackPressed()
                            }
                            else if (paymentRequestResult.payment?.paymentStatus == Payment.PaymentStatus.CANCELLED) {
                                showToastMessage(resources.getString(R.string.payment_cancelled))
                            }
                            else {
                                showToastMessage(resources.getString(R.string.payment_refused_or_error))
                            }
                        }
                    })
            }
        }).start()
    }

    /**
     * Asks the server to start a Webcash payment for this bill. The reply pairs a URL with a JSON
     * body.
     */
    private fun initWebcash() {
        val billUUIDs = ArrayList<UUID>().apply {
            add(UUID.fromString(billUUID))
        }
        // An error only shows its message. A null reply with no error does nothing.
        BillDataController.initWebcash(applicationContext, billUUIDs, object : DHomeRestClient.LoadResponseObjectListener<Pair<String, JSONObject>> {
            override fun onComplete(responseObject: Pair<String, JSONObject>?, error: Error?) {
                if (error != null) {
                    try {
                        showToastMessage(error.message!!)
                    }
                    catch (_: Exception) {

                    }
                    return
                } else if (responseObject != null) {
                    // The body is kept in webcashBody right after the fragment transaction is
                    // queued. The fragment's later submit and finish callbacks use it through
                    // updateBillStatus and verifyWebcash.
                    showWebcashOnlineScreen(responseObject.first, responseObject.second.toString())
                    webcashBody = responseObject.second
                }
            }
        })
    }

    /**
     * Adds the online banking fragment over the container and puts it on the back stack. Pressing
     * back pops the fragment first, before the activity.
     */
    private fun showWebcashOnlineScreen(url: String, body: String) {
        val fragment = OnlineBankingFragment.newInstance(url, body, this, this)
        supportFragmentManager.beginTransaction()
            .add(findViewById<FrameLayout>(R.id.container).id, fragment)
            .addToBackStack(OnlineBankingFragment::class.java.simpleName)
            .commit()
    }

    /**
     * Shows a blocking progress dialog while the stored Webcash body is verified. The dialog is
     * dismissed first in every outcome.
     */
    private fun verifyWebcash() {
        val progressDialog = createProgressDialog(R.string.title_processing, R.string.message_processing_transaction)
        progressDialog.show()
        BillDataController.verifyWebcash(applicationContext, webcashBody, object : DHomeRestClient.LoadResponseObjectListener<String> {
            override fun onComplete(responseObject: String?, error: Error?) {
                progressDialog.dismiss()
                if (error != null) {
                    try {
                        showToastMessage(error.message!!)
                    }
                    catch (_: Exception) {

                    }
                    return
                }
                else if (responseObject != null) {
                    // Success and Pending each show their own message and close the screen. Any
                    // other reply only dismisses the dialog and leaves the user on the bill.
                    when (responseObject) {
                        "Success" -> {
                            showToastMessage(resources.getString(R.string.payment_received))
                            onBackPressed()
                        }
                        "Pending" -> {
                            showToastMessage(resources.getString(R.string.payment_pending))
                            onBackPressed()
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the given status for the stored Webcash body. Nothing is sent if initWebcash has not
     * stored one, and the result is not acted on.
     */
    private fun updateBillStatus(status: Bill.Status) {
        webcashBody?.let {
            BillDataController.updateBillPaymentStatus(this, it, status, object : DHomeRestClient.SimpleRequestListener {
                override fun onComplete(error: Error?) {

                }
            })
        }
    }


    // OnlineBankingFragment.OnResponseListener
    override fun onOnlineBankingSubmitted() {
        // Marks the bill as in processing once the bank form is submitted.
        updateBillStatus(Bill.Status.INPROCESSING)
    }

    override fun onOnlineBankingFinished(success: Boolean) {
        // Runs on the UI thread, so the dialog and toasts work whichever thread the fragment
        // reports from.
        this.runOnUiThread(Runnable {
            if (success) {
                verifyWebcash()
            }
            else {
                // A failed or abandoned bank payment sets the bill back to pending and tells the
                // user it was cancelled.
                updateBillStatus(Bill.Status.PENDING)
                showToastMessage(resources.getString(R.string.payment_cancelled))
            }
        })
    }

    /**
     * Reloads the bill when the fragment closes, so the shown status reflects any payment made.
     */
    override fun onFragmentFinished(isManual: Boolean) {
        refreshBill()
    }

    // Save the bitmap as a JPEG in external storage and return its path
    private fun savePhoto(bitmap: Bitmap): String {
        // Kept outside the try so the catch can close the stream and the path can be returned
        // after it.
        var output: FileOutputStream? = null
        var photo: java.io.File? = null
        try {
            // Writes under the external storage root, in an app-name folder with an Upload
            // subfolder. mkdir results are ignored, and a missing folder surfaces as an exception
            // when the file is opened.
            val sdCard = Environment.getExternalStorageDirectory().toString()

            val dir = java.io.File(sdCard, resources.getString(R.string.app_name))
            dir.mkdir()

            var folderName = "Upload"

            val directory = java.io.File(dir, folderName)
            directory.mkdir()

            // A random UUID file name keeps each screenshot from overwriting an earlier one.
            photo = java.io.File(directory, UUID.randomUUID().toString() + ".jpg")

            output = FileOutputStream(photo)

            val stream = ByteArrayOutputStream()
            // Compresses the bitmap to JPEG at quality 100 in memory, then writes the bytes to the
            // file in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            output!!.write(stream.toByteArray())

            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                output?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            // Any failure while creating or writing returns an empty string, which the caller
            // treats as no file.
            return ""
        }
        // The stream was already closed in the try block, so this second close runs on a closed
        // stream before the path is returned.
        try {
            output?.close()
            assert(photo != null)
            return photo!!.toString()
        } catch (e1: IOException) {
            e1.printStackTrace()
            return ""
        }
    }

    //Paid Success
    private fun paid(paid_at: String?) {

        // Shows the paid banner. A null time shows N/A, and otherwise the UTC timestamp is shown
        // in local time as day, month, year and a 12-hour clock.
        findViewById<LinearLayout>(R.id.paidButton).visibility = View.VISIBLE
        if (paid_at == null) findViewById<TextView>(R.id.paidTextView).text = "N/A"
        else findViewById<TextView>(R.id.paidTextView).text = changeTime2(paid_at, "dd MMM yyyy, hh:mm aa")
    }

    companion object {
        /**
         * Must be set by the launching screen before this activity starts. It feeds the bill and
         * receipt filters, the mark-seen call and both payment flows.
         */
        var billUUID: String? = null
    }

}
