/*
 * Shows a QR code with a coloured status line and lets the user open a form, choosing between two
 * flows in onResume. When HomeFragment.klivehdfEnabled is true, it asks RetrofitListAPI for the
 * user's form records and later draws the QR from the first matching record. Otherwise it encodes
 * the selected residence, unit, profile and face IDs into the QR at once and requests the user's
 * temperature. Both replies come back through onResponseAPI, keyed by the api name, where
 * temperatures are compared with the shared residenceNormalTemp and server timestamps parsed by
 * changeTime are compared with the clock. The submit button runs createFrom, which builds a bottom
 * picker from ListFormActivity's static lists and starts CreateFormActivity with the chosen form.
 */
package com.melvonix.dhome.v2.createqr

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createform.CreateFormActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so it can pass itself to RetrofitListAPI as both context and
 * callback, and receive replies in onResponseAPI.
 */
class CreateQRHealthActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Mutable companion values that every instance shares and that other code can overwrite before
     * this screen reads them.
     */
    companion object {
        /**
         * Number of days added to the time of a high temperature reading to get the end of the
         * quarantine window. When null, no days are added.
         */
        var residenceQuarantineDays: Int? = 0
        /**
         * Temperature threshold. A reading equal to or above it counts as high, so 37.5 is red and
         * 37.4 is green. When null, no comparison is made and a reading is shown as approved.
         */
        var residenceNormalTemp: Double? = 37.5
    }

    /**
     * type_name of the form chosen in the picker. createFrom resets it and seeds it with the first
     * eligible form, the picker updates it on scroll, and the select handler matches applications
     * against it.
     */
    private var selectedForm = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this screen and hides its content
        // in the recent-apps preview, which protects the displayed QR code.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_createqr_health)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning this flag replaces any other systemUiVisibility flags. It gives dark
            // status-bar icons over the transparent bar set just above.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        val leftIcon: ImageView = findViewById(R.id.leftIcon)
        // Tints the back arrow black so it stays visible against the light status bar and
        // background.
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }

        val backTextView: TextView = findViewById(R.id.backTextView)
        backTextView.setOnClickListener {
            onBackPressed()
        }

        val title: TextView = findViewById(R.id.titleTextView)
        title.text = getString(R.string.title_health)

        val submitButton: Button = findViewById(R.id.submitButton)
        // Opens the form picker. In the branch of onResume where klivehdfEnabled is false, this
        // button is hidden.
        submitButton.setOnClickListener {
            createFrom()
        }

    }

    /**
     * The status is rebuilt on every resume, so returning from CreateFormActivity triggers a fresh
     * request and a new QR.
     */
    override fun onResume() {
        super.onResume()

        // The !! throws if the flag was never set. This makes HomeFragment's state a precondition
        // for showing this screen.
        if (HomeFragment.klivehdfEnabled!!) {
            val submitButton: Button = findViewById(R.id.submitButton)
            submitButton.visibility = View.VISIBLE

            // The UUIDs are refreshed first in both branches, before the HomeFragment selection
            // values are read.
            SetupActivity.refreshUUID(this)
            val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
            val selectedUnitUUID = HomeFragment.selectedUnitUUID
            val accountProfileUUID = DHomeAccountController.profile.uuid.toString()

            // The IDs are interpolated into the filter text as they are. Residence r1, unit u1 and
            // creator p1 give "((deleted_at is null) AND (residence_uuid=r1) AND (unit_uuid=u1)
            // AND (creator_uuid=p1) AND (staff_hdf_enabled=1))".
            var formValue =
                "((deleted_at is null) AND (residence_uuid=$selectedResidenceUUID) AND (unit_uuid=$selectedUnitUUID) AND (creator_uuid=$accountProfileUUID) AND (staff_hdf_enabled=1))"

            // For the no_unit_uuid sentinel, the whole unit clause is removed by exact text match,
            // leading space included. The example filter becomes "... (residence_uuid=r1) AND
            // (creator_uuid=p1) ...". Changing the template spacing would make this replace do
            // nothing.
            if (selectedUnitUUID == "no_unit_uuid") {
                formValue = formValue.replace(" AND (unit_uuid=$selectedUnitUUID)", "")
            }
            // onResponseAPI renders the result of this list query under the api name "FormList2".
            RetrofitListAPI.formListAPI2(this, this, formValue, true)

        } else {
            SetupActivity.refreshUUID(this)
            val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
            val selectedUnitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()
            // A missing face setting becomes the literal text "null", so the QR payload always has
            // four comma-separated fields.
            val faceInformationUUID = SettingUpActivity.settingFRID ?: "null"

            // The payload is residence,unit,profile,face. For example, "r1,null,p1,null" is
            // produced when there is no unit and no face ID. A null residence also prints as
            // "null" through the string template.
            var myUUID = "$selectedResidenceUUID,"
            if (selectedUnitUUID == null || selectedUnitUUID == "no_unit_uuid") {
                myUUID += "null,"
            } else {
                myUUID += "$selectedUnitUUID,"
            }
            myUUID += "$profileUUID,$faceInformationUUID"
            // The QR is encoded at 500×500 pixels. If encoding fails, generateQR returns null and
            // setImageBitmap(null) clears the image.
            findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(myUUID, 500, 500))

            val submitButton: Button = findViewById(R.id.submitButton)
            // In this flow the submit button is hidden, so createFrom cannot be reached from this
            // screen.
            submitButton.visibility = View.GONE

            // onResponseAPI renders the temperature reply under the api name "GetUserTemp" and
            // tints the QR drawn just above.
            RetrofitListAPI.getUserTempAPI(this, this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade transition is applied right after the activity starts finishing, replacing the
        // default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * ZXing encodes the text into a BitMatrix of the requested size, and BarcodeEncoder turns it
     * into a bitmap before it passes through mergeBitmaps. The launcher icon is decoded again on
     * each call. Only WriterException is caught, and in that case the result is null.
     */
    private fun generateQR(myValue: String, width: Int, height: Int): Bitmap? {
        val multiFormatWriter = MultiFormatWriter()
        try {
            val bitMatrix = multiFormatWriter.encode(myValue, BarcodeFormat.QR_CODE, width, height)
            val barcodeEncoder = BarcodeEncoder()
            val logo = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            return mergeBitmaps(logo, barcodeEncoder.createBitmap(bitMatrix))
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    // Copies the QR code onto a new bitmap; the logo is not drawn.
    fun mergeBitmaps(logo: Bitmap, qrcode: Bitmap): Bitmap {
        // The new bitmap has the QR's width, height and config and is mutable, so a Canvas can
        // draw into it. An identity Matrix places the QR at the origin, one pixel for one pixel.
        val combined = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        val canvas = Canvas(combined)
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        canvas.drawBitmap(qrcode, Matrix(), null)

        return combined
    }

    /**
     * Checks the menu permission, collects the eligible forms, shows a bottom picker of their
     * titles, and on select launches CreateFormActivity for the matching application.
     */
    private fun createFrom() {

        // The permission test is a substring check on the lowercased text of the whole menu array,
        // so any entry whose text contains "forms" lets the user through.
        val checkForm = HomeFragment.menuArray.toString().lowercase(Locale.getDefault())

        if (!checkForm.contains("forms")) {
            showToastMessage(getString(R.string.not_allow_create_form))
            return
        }

        // Cleared here so that the first eligible form found below becomes the default choice.
        selectedForm = ""

        // Clamps the enabled count to the list size. A count of 5 with 3 applications becomes 3.
        if (ListFormActivity.application_enabled_count!! > ListFormActivity.applicationList.size) {
            ListFormActivity.application_enabled_count =
                ListFormActivity.applicationList.size
        }

        // The first pass only counts the eligible forms so the arrays can be sized. It must use
        // exactly the same three conditions as the second pass, or slots stay null or forms are
        // dropped. A null form_enabled or staff_hdf_enabled counts as false, and a null type_name
        // throws.
        var appCountN = 0
        for (k in ListFormActivity.applicationList.indices) {
            val formListTemp = ListFormActivity.applicationList[k]
            if (ListFormActivity.application_enabled!!.contains(formListTemp.type_name!!) && formListTemp.form_enabled == true && formListTemp.staff_hdf_enabled == true) {
                appCountN += 1
            }
        }

        // These are parallel arrays: titles for display, and type names at the same index for the
        // selection.
        val dataArray = arrayOfNulls<String>(appCountN)
        val dataArrayType = arrayOfNulls<String>(appCountN)

        // The second pass fills the slots in list order, so the picker lists the eligible forms in
        // the same order as applicationList.
        for (i in ListFormActivity.applicationList.indices) {
            val formList = ListFormActivity.applicationList[i]

            if (ListFormActivity.application_enabled!!.contains(formList.type_name!!) && formList.form_enabled == true && formList.staff_hdf_enabled == true) {

                // Put the form into the first free slot only
                var appCount = 0
                // The appCount flag stops the scan after one slot is filled. Because slots fill in
                // sequence, the third eligible form finds 0 and 1 taken and lands in 2.
                for (j in 0 until appCountN) {
                    if (dataArray[j] == null && appCount == 0) {
                        dataArray[j] = formList.title!!
                        dataArrayType[j] = formList.type_name

                        // The first eligible form is the default because the picker starts at
                        // index 0. Pressing select without scrolling must match what is displayed.
                        if (selectedForm.isEmpty()) {
                            selectedForm = formList.type_name!!
                        }
                        appCount = 1
                    }
                }
            }
        }


        // The array is empty only when the counting pass found no eligible form. The picker below
        // cannot have a maxValue of -1, so this return must come first.
        if (dataArray.isEmpty()) {
            showToastMessage(getString(R.string.empty_form_category))
            return
        }

        val mInflater = LayoutInflater.from(this)
        val mView = mInflater.inflate(R.layout.v2_dialog_dropdown, null)
        // Builds a titleless dialog pinned to the bottom at full width, acting as a bottom sheet
        // for the picker.
        val mBuilder = Dialog(this, R.style.DialogTheme2)
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setContentView(mView)
        mBuilder.window!!.setGravity(Gravity.BOTTOM)
        mBuilder.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mBuilder.show()

        val calligrapher = Calligrapher(this)
        calligrapher.setViewFont(mView)

        val numberPicker = mBuilder.findViewById<View>(R.id.numberPicker) as NumberPicker
        val selectView = mBuilder.findViewById<View>(io.dhome.android.R.id.selectView)
        val cancelTextView = mBuilder.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
        cancelTextView.setOnClickListener {
            mBuilder.dismiss()
        }

        // The range 0..size-1 matches displayedValues exactly. NumberPicker needs at least as many
        // displayed values as positions in its range.
        numberPicker.minValue = 0
        numberPicker.maxValue = dataArray.size-1
        numberPicker.displayedValues = dataArray

        // newValue is the picker index, so it points at the same slot in dataArrayType as the
        // title shown.
        numberPicker.setOnValueChangedListener { _, _, newValue ->
            selectedForm = dataArrayType[newValue]!!
        }

        // Walks all applications and launches the first one whose type_name equals selectedForm.
        // The break stops duplicates of the same type from starting more activities. If nothing
        // matches, the dialog stays open.
        selectView.setOnClickListener {

            for (i in ListFormActivity.applicationList) {

                if (selectedForm != i.type_name) {
                    continue
                }

                var declarationText = ""
                // The declaration text is passed only when the agreement flag is true. Otherwise
                // CreateFormActivity receives an empty string.
                if (i.declaration_and_agreement_enabled == true) {
                    declarationText = i.declaration_text!!
                }

                val myVersion = i.form_version
                // form_config must be JSON with a "sections" entry. getString throws JSONException
                // when the entry is absent, and the array is then parsed again from that text.
                val myFormConfig = JSONObject(i.form_config)
                val sections = JSONArray(myFormConfig.getString("sections"))

                // A Summary section is appended after the configured ones, so with 3 sections it
                // sits at index 3 and is always last.
                val summarySection = JSONObject()
                summarySection.put("name", "Summary")
                summarySection.put("progress_name", "Summary")
                sections.put(summarySection)

                val finalData = JSONObject()
                finalData.put("sections", sections)
                // An empty result object, sent as "{}", because a new form has no answers yet.
                val result = JSONObject()

                val intent = Intent(this, CreateFormActivity::class.java)
                // CLEAR_TOP reuses an existing CreateFormActivity in the task and removes the
                // activities above it instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("getFormName", i.title)
                intent.putExtra("getApplicationUUID", i.uuid)
                intent.putExtra("getTypeUUID", i.application_type_uuid)
                // The form starts at section 0, the first configured section.
                intent.putExtra("getSection", 0)
                intent.putExtra("getFormConfig", finalData.toString())
                intent.putExtra("getResult", result.toString())
                intent.putExtra("getDeclarationText", declarationText)
                // toString on a null form_version yields the text "null".
                intent.putExtra("getVersion", myVersion.toString())
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                mBuilder.dismiss()
                break
            }
        }
    }

    /**
     * Dispatches on the api name. On failure, any reply shows an error dialog whose button closes
     * this activity.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read into a string once here. An OkHttp response body can only be
            // consumed once, so both branches below share this string.
            val jsonString = response!!.body()!!.string()
            if (api == "GetUserTemp") {

                val res = gson.fromJson(jsonString, RetrofitPOJO::class.java)
                // In this branch the flag records that a status was drawn. If it stays false, the
                // grey default at the end applies.
                var isHealthExpire = false
                // The message is made visible first. Every coloured outcome below writes into it,
                // and only the grey default hides it again.
                findViewById<TextView>(R.id.messageQR).visibility = View.VISIBLE

                // A top-level body_temperature takes precedence, and the resource list is read
                // only when it is absent.
                if (res.body_temperature !=null) {
                    val bodyTemperature = res.body_temperature

                    if (residenceNormalTemp != null) {
                        // With the default threshold of 37.5, a reading of 37.5 or 38.0 turns the
                        // status red, and 37.4 turns it green.
                        if (bodyTemperature!! >= residenceNormalTemp!!) {
                            isHealthExpire = true
                            findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                            findViewById<TextView>(R.id.messageQR).text = getString(R.string.high_temp_health_qr)
                            findViewById<TextView>(R.id.statusQR).text = getString(R.string.temp_rejected)
                            // LIGHTEN keeps the lighter of the filter colour and each pixel, so
                            // the black QR modules take the colour and the white background stays
                            // white.
                            findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_redColor), PorterDuff.Mode.LIGHTEN)
                            findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_redColor))

                            val submitButton: Button = findViewById(R.id.submitButton)
                            submitButton.text = getString(R.string.resubmit_health)

                        } else {
                            isHealthExpire = true
                            findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                            findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                            findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                            findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                resources.getColor(
                                    R.color.code_greenColor
                                ), PorterDuff.Mode.LIGHTEN)
                            findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                        }
                    } else {
                        // A null threshold means no comparison is made, so any reported
                        // temperature shows as approved green.
                        isHealthExpire = true
                        findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                        findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                        findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                        findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greenColor), PorterDuff.Mode.LIGHTEN)
                        findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                    }

                } else if (res.resource !=null) {
                    for (i in res.resource!!.indices) {
                        val bodyTemperature = res.resource[i].body_temperature
                        if (bodyTemperature != null && !isHealthExpire) {
                            if (residenceNormalTemp != null) {
                                if (bodyTemperature >= residenceNormalTemp!!) {
                                    isHealthExpire = true
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.high_temp_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.temp_rejected)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_redColor), PorterDuff.Mode.LIGHTEN)
                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_redColor))

                                    val submitButton: Button = findViewById(R.id.submitButton)
                                    submitButton.text = getString(R.string.resubmit_health)
                                } else {
                                    isHealthExpire = true
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                        resources.getColor(
                                            R.color.code_greenColor
                                        ), PorterDuff.Mode.LIGHTEN)
                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                                }
                            } else {
                                isHealthExpire = true
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greenColor), PorterDuff.Mode.LIGHTEN)
                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                            }

                        }
                    }
                }

                // No temperature was found anywhere, so the grey pending state is shown with the
                // buttons visible and the message hidden.
                if (!isHealthExpire) {
                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.messageQR).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))

                    val submitButton: Button = findViewById(R.id.submitButton)
                    submitButton.text = getString(R.string.resubmit_health)
                }

            }

            // The QR was not drawn in onResume for this flow, so it is drawn here from a record or
            // replaced by the fallback at the end.
            if (api == "FormList2") {
                // These are the defaults before the loop: buttons hidden and status visible. The
                // branches below override them.
                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                findViewById<TextView>(R.id.statusQR).visibility = View.VISIBLE
                val res = gson.fromJson(jsonString, RetrofitPOJO::class.java)
                // isHealthExpire lets only the first usable record be drawn. isGoodTarget decides
                // whether the grey fallback with a random QR replaces everything at the end.
                var isHealthExpire = false
                var isGoodTarget = false

                // The !! makes a reply without a resource list throw here.
                for (i in res.resource!!.indices) {
                    val resource = res.resource[i]
                    // The record's uuid is the QR text unless a non-empty qr_code is present,
                    // which takes its place.
                    var qrValue = resource.uuid
                    val submitReason = resource.reject_reason
                    val hdfQRValue = resource.qr_code
                    val hdfQRExpire = resource.qrcode_expired_at
                    val remarkStatus = resource.status
                    val creatorTemp = resource.creator_temp
                    val temperatureTime = resource.creator_temp_updated_at

                    val hdfEnabled = resource.application_forms_by_application_form_uuid.staff_hdf_enabled
                    if (hdfEnabled == true) {

                        if (!hdfQRValue.isNullOrEmpty()) {
                            qrValue = hdfQRValue
                        }

                        // A record is drawn only when staff_hdf_enabled is true, its QR text is
                        // non-empty and no earlier record was drawn. The flags set at the end of
                        // this block stop the rest of the loop.
                        if (!qrValue.isNullOrEmpty() && !isHealthExpire) {

                            findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(qrValue, 500, 500))
                            // Status matching uses substrings, checked in this order: anything
                            // containing "approve" (such as "approved") is green, "pending" is
                            // grey, and every other status is red with the reject reason. A null
                            // status throws.
                            if (remarkStatus!!.lowercase().contains("approve")) {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greenColor), PorterDuff.Mode.LIGHTEN)
                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                            } else if (remarkStatus.lowercase().contains("pending")) {

                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)

                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))

                                val submitButton: Button = findViewById(R.id.submitButton)
                                submitButton.text = getString(R.string.resubmit_health)

                            } else {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.messageQR).text = ""
                                if (!submitReason.isNullOrEmpty()) {
                                    findViewById<TextView>(R.id.messageQR).text = submitReason
                                }

                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.red_rejected)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_redColor), PorterDuff.Mode.LIGHTEN)
                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_redColor))

                                val submitButton: Button = findViewById(R.id.submitButton)
                                submitButton.text = getString(R.string.resubmit_health)
                            }

                            // A recorded temperature overrides the status-based colours above. A
                            // text that cannot be parsed as a number throws inside the try, the
                            // empty catch absorbs it, and the status colours stay.
                            if (!creatorTemp.isNullOrEmpty()) {

                                if (remarkStatus.lowercase().contains("approve")) {
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.approved_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.green_approve)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                        resources.getColor(
                                            R.color.code_greenColor
                                        ), PorterDuff.Mode.LIGHTEN)
                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greenColor))
                                }

                                // The empty catch also absorbs the exception changeTime throws for
                                // an unparseable timestamp, but only for the calls inside this
                                // try.
                                try {
                                    val myTemperature = creatorTemp.toDouble()
                                    if (residenceNormalTemp != null) {
                                        if (myTemperature >= residenceNormalTemp!!) {
                                            findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                            findViewById<TextView>(R.id.messageQR).text = getString(R.string.high_temp_health_qr)
                                            findViewById<TextView>(R.id.statusQR).text = getString(R.string.temp_rejected)
                                            findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                                resources.getColor(
                                                    R.color.code_redColor
                                                ), PorterDuff.Mode.LIGHTEN)
                                            findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_redColor))

                                            val submitButton: Button = findViewById(R.id.submitButton)
                                            submitButton.text = getString(R.string.resubmit_health)

                                            // After the quarantine period has passed, show the orange status
                                            if (!temperatureTime.isNullOrEmpty()) {
                                                // The quarantine window ends at the temperature time
                                                // plus residenceQuarantineDays. A reading from 10
                                                // days ago with 14 days configured leaves 4 days, so
                                                // the status stays red. With 7 days configured the
                                                // window has passed and the status turns orange.
                                                val getCurrentTime = Calendar.getInstance()
                                                val currentTime = getCurrentTime.timeInMillis
                                                val changeTime = changeTime(temperatureTime)
                                                val expiredTime = Calendar.getInstance()
                                                expiredTime.timeInMillis = changeTime
                                                // With null days the window ends at the reading time
                                                // itself, so any past high reading turns orange at
                                                // once.
                                                if (residenceQuarantineDays != null) {
                                                    expiredTime.add(Calendar.DATE, residenceQuarantineDays!!)
                                                }
                                                var totalTime = expiredTime.timeInMillis - currentTime
                                                if (totalTime <= 0) {
                                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                                    findViewById<TextView>(R.id.messageQR).text = ""
                                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.orange)

                                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                                        resources.getColor(
                                                            R.color.code_orangeColor
                                                        ), PorterDuff.Mode.LIGHTEN)
                                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_orangeColor))
                                                }
                                            }

                                        } else {
                                            // The temperature is normal. The status colours stay
                                            // unless the QR expiry time has passed, in which case
                                            // the record's QR is replaced by a random UUID and
                                            // shown as grey pending.
                                            isHealthExpire = true

                                            if (!hdfQRExpire.isNullOrEmpty()) {
                                                val getCurrentTime = Calendar.getInstance()
                                                val currentTime = getCurrentTime.timeInMillis
                                                val changeTime = changeTime(hdfQRExpire)
                                                var totalTime = changeTime - currentTime
                                                if (totalTime <= 0) {
                                                    // The random UUID gives a QR that is not tied to the
                                                    // record, and isGoodTarget stops the final fallback
                                                    // from redrawing it.
                                                    findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(UUID.randomUUID().toString(), 500, 500))
                                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)
                                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))
                                                    isGoodTarget = true
                                                }
                                            }

                                        }
                                    } else {
                                        // With no threshold, the temperature is not judged, and
                                        // only the QR expiry check below can change the status.
                                        isHealthExpire = true

                                        if (!hdfQRExpire.isNullOrEmpty()) {
                                            val getCurrentTime = Calendar.getInstance()
                                            val currentTime = getCurrentTime.timeInMillis
                                            val changeTime = changeTime(hdfQRExpire)
                                            var totalTime = changeTime - currentTime
                                            if (totalTime <= 0) {
                                                findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(UUID.randomUUID().toString(), 500, 500))
                                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                                findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)
                                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))
                                                isGoodTarget = true
                                            }
                                        }

                                    }
                                } catch (e: Exception) {
                                }

                            } else if (!hdfQRExpire.isNullOrEmpty()) {
                                val getCurrentTime = Calendar.getInstance()
                                val currentTime = getCurrentTime.timeInMillis
                                val changeTime = changeTime(hdfQRExpire)
                                var totalTime = changeTime - currentTime
                                if (totalTime <= 0) {
                                    findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(UUID.randomUUID().toString(), 500, 500))
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))
                                    isGoodTarget = true
                                }
                            }

                            // A "reset" status contains neither "approve" nor "pending", so it was
                            // first drawn red. Here it is turned grey, while the record's QR and
                            // any temperature-based colours are replaced.
                            if (remarkStatus.lowercase().contains("reset")) {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)
                                findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)

                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                                findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))
                                val submitButton: Button = findViewById(R.id.submitButton)
                                submitButton.text = getString(R.string.resubmit_health)
                            }

                            // Both flags are set after any drawn record, so later records are
                            // skipped and the fallback below does not run.
                            isGoodTarget = true
                            isHealthExpire = true
                        }
                    }

                }

                // The grey fallback with a random QR applies when the list is empty or no record
                // passed the staff_hdf_enabled and QR-text checks.
                if (res.resource.isEmpty() || !isGoodTarget) {
                    findViewById<ImageView>(R.id.qrImageView).setImageBitmap(generateQR(UUID.randomUUID().toString(), 500, 500))
                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.messageQR).text = getString(R.string.empty_health_qr)
                    findViewById<TextView>(R.id.statusQR).text = getString(R.string.grey_approve)
                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(resources.getColor(R.color.code_greyColor), PorterDuff.Mode.LIGHTEN)
                    findViewById<TextView>(R.id.statusQR).setTextColor(resources.getColor(R.color.code_greyColor))
                }
            }

        } else {
            // Error handling is delegated first, then a dialog is shown whose button also closes
            // this activity.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            openAlertApplicationForm(R.layout.v2_dialog_rejected, getString(R.string.something_wrong2))

        }
    }

    /**
     * Inflates the given dialog layout, sets the fixed title and the passed detail text, and shows
     * it as a non-cancelable AlertDialog whose button finishes the activity.
     */
    private fun openAlertApplicationForm(layout: Int, text: String) {
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = mInflater.inflate(layout, findViewById<ViewGroup>(R.id.custom))

        val calligrapher = Calligrapher(this)
        calligrapher.setViewFont(mView)

        val alertTitle = mView.findViewById<View>(R.id.alertTitle) as TextView
        val detailsTitle = mView.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView
        val alertButton = mView.findViewById<View>(R.id.alertButton) as AppCompatButton
        alertTitle.text = getString(R.string.something_wrong)
        detailsTitle.text = text

        val alert = AlertDialog.Builder(this)
        alert.setView(mView)
        // Back presses and outside taps do not dismiss the dialog, so the only way out is
        // alertButton, which also finishes the activity.
        alert.setCancelable(false)
        val dialog = alert.create()
        dialog.show()
        // requireNonNull throws if the dialog has no window. The background is assumed to be an
        // InsetDrawable, and setting its alpha to 0 hides the default dialog frame so only the
        // custom layout shows.
        val window = Objects.requireNonNull<Window>(dialog.window)
        (window.decorView.background as InsetDrawable).alpha = 0
        alertButton.setOnClickListener {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" text as UTC and returns epoch milliseconds, which callers
     * compare with the current time. For unparseable text the ParseException is only printed, and
     * the !! then throws NullPointerException.
     */
    private fun changeTime(date: String): Long {
        val myDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Server times are read as UTC, so results do not shift with the device's time zone.
        myDate.timeZone = TimeZone.getTimeZone("UTC")
        var parsedDate: Date? = null
        try {
            parsedDate = myDate.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return parsedDate!!.time
    }
}
