/*
 * Shows the signed-in parent's health QR code and one QR card per child, and colors each one by
 * the health status the server returns. onResume builds the parent's comma-separated QR payload
 * from the residence, unit, user and face ids, draws it through generateQR and then requests the
 * user's temperature and the student list. onResponseAPI handles each reply by its api tag. Its
 * branches rewrite the same qrImageView, statusQR and parent* fields, so whichever branch runs
 * last decides what the screen shows. The submit button opens a bottom-sheet picker of eligible
 * health forms built by createFrom, and choosing one starts CreateFormActivity with that form's
 * config; a failed call shows a non-cancelable alert that closes the screen.
 */
package com.melvonix.dhome.v2.createqr

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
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
import com.melvonix.dhome.v2.retrofitv2.ApplicationFormsByResidenceUuid
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.StringTokenizer
import java.util.TimeZone

import kotlinx.android.synthetic.main.v2_activity_createqr_health_parent.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so that the list API calls started in onResume, which pass
 * this activity as their callback, report back through onResponseAPI.
 */
class CreateQRHealthParentActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * type_name of the form the picker currently points at. createFrom resets it to "" and then
     * sets it to the first eligible form, so pressing select without scrolling still picks a form.
     */
    private var selectedForm: String? = ""

    /**
     * State of the parent's card, rewritten by every status branch in onResponseAPI and read
     * through the activity handed to ParentQRClickListener. parentQRColor holds a color resource
     * id rather than a color value, and stays 0 until a status has been applied.
     */
    var parentQR: String? = null
    var parentStatus: String? = null
    var parentMessage: String? = null
    var parentQRColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays while
        // scannable QR codes are on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_createqr_health_parent)
        StatusBarUtil.setTransparent(this)

        // Dark status-bar icons can only be requested from API 23; older versions keep the default
        // icon color over the transparent bar set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // Tints the back icon with the black color resource so it matches the dark status-bar
        // icons.
        changeIconColor(this@CreateQRHealthParentActivity, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        titleTextView.text = getString(R.string.title_health)

        // The submit button does not send anything itself; it opens the form picker built in
        // createFrom.
        submitButton.setOnClickListener {
            createFrom()
        }

        // The listener receives the whole activity rather than copies of the values, so a click
        // reads whatever parentQR, parentStatus, parentMessage and parentQRColor hold at that
        // moment.
        parentView.setOnClickListener(ParentQRClickListener(this))
    }

    /**
     * Runs on every return to the screen, including after coming back from CreateFormActivity, so
     * the header, the QR bitmap and both status requests are redone each time; the colors and
     * texts are filled in later by onResponseAPI.
     */
    override fun onResume() {
        super.onResume()

        var name: String? = DHomeAccountController.profile.name
        var email: String? = DHomeAccountController.profile.email
        var phone: String? = DHomeAccountController.profile.phone
        var image: String? = DHomeAccountController.profile.photo?.url

        // When face recognition is enabled, the image from the face-recognition setup replaces the
        // account photo; the GetStudent branch applies the same rule.
        if (HomeFragment.user_fr_enabled) {
            image = SettingUpActivity.settingProfileimage
        }

        if (parentImageView != null) {
            if (image != null) {
                Glide.with(this).load(image).into(parentImageView)
            } else {
                // Resource id 0 clears any picture left over from an earlier load when the profile
                // has no image.
                parentImageView.setImageResource(0)
            }
        }

        parentName.text = name
        // Initials come from getInitialName; for example "Mary Tan" shows "MT" and "Li" shows
        // "LI".
        parentTextView.text = getInitialName(name!!)

        // refreshUUID runs before the residence and unit ids are read below, and every rebuild of
        // the payload in onResponseAPI reads them in the same way.
        SetupActivity.refreshUUID(this@CreateQRHealthParentActivity)

        var residenceUUID: String? = HomeFragment.selectedResidenceUUID
        var unitUUID: String? = HomeFragment.selectedUnitUUID
        var userUUID: String? = DHomeAccountController.profile.uuid.toString()
        var faceID: String? = SettingUpActivity.settingFRID
        var generateQR = ""

        // Missing ids are written as the literal text "null" so the payload always has four
        // comma-separated fields; residence R1, no unit, user U1 and no face id give
        // "R1,null,U1,null".
        if (faceID == null) {
            faceID = "null"
        }

        generateQR = "$residenceUUID,"
        // The marker value "no_unit_uuid" is treated exactly like a missing unit.
        if ((unitUUID == null) || (unitUUID == "no_unit_uuid")) {
            generateQR += "null,"
        } else {
            generateQR += "$unitUUID,"
        }
        generateQR += "$userUUID,$faceID"

        // Encodes at 500 by 500 pixels; when encoding fails, generateQR returns null and the image
        // view is left empty.
        val bitmap = generateQR(generateQR, 500, 500)

        qrImageView.setImageBitmap(bitmap)

        parentQR = generateQR

        submitButton.visibility = View.GONE

        // Both calls run asynchronously and each reply arrives in onResponseAPI under its own tag,
        // "GetUserTemp" or "GetStudent"; the student call passes an empty string and false as its
        // extra arguments.
        RetrofitListAPI.getUserTempAPI(this@CreateQRHealthParentActivity, this)
        RetrofitListAPI.getStudentAPI(this@CreateQRHealthParentActivity, this, "", false)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the fade pair after the default back handling, so leaving the screen fades in
        // the same way as opening the form screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Encodes str as a QR BitMatrix of the requested size, renders it to a bitmap with
     * BarcodeEncoder and passes the result through mergeBitmaps. A WriterException, for example
     * when the content does not fit in a QR code, is printed and turned into a null return, which
     * every caller hands straight to setImageBitmap.
     */
    fun generateQR(str: String, widthINT: Int, heightINT: Int): Bitmap? {
        val multiFormatWriter: MultiFormatWriter = MultiFormatWriter()

        try {
            val bitMatrix: BitMatrix = multiFormatWriter.encode(str, BarcodeFormat.QR_CODE, widthINT, heightINT)
            val barcodeEncoder = BarcodeEncoder()

            val logoBitmap = BitmapFactory.decodeResource(this@CreateQRHealthParentActivity.resources, R.mipmap.ic_launcher)
            val qecodeBitmap = barcodeEncoder.createBitmap(bitMatrix)
            val finalBitmap = mergeBitmaps(logoBitmap, qecodeBitmap)

            return finalBitmap
        } catch (e: WriterException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns a new bitmap with the QR code's width, height and config, with the QR drawn at the
     * origin unscaled (identity Matrix, no Paint), so the result has the same dimensions as the
     * input QR bitmap.
     */
    fun mergeBitmaps(logo: Bitmap, qrcode: Bitmap): Bitmap {
        val combined: Bitmap = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        val canvas = Canvas(combined)
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        canvas.drawBitmap(qrcode, Matrix(), null)

        return combined
    }

    /**
     * Lets the user pick one of the residence's enabled health-declaration forms and opens it in
     * CreateFormActivity. The menu permission string must contain "forms" in any letter case; a
     * menu holding "Forms" passes, and any other menu gets a toast and no dialog. Two passes over
     * ListFormActivity.applicationList first count the eligible forms and then fill fixed-size
     * arrays, so indexes in the picker line up with itemsType.
     */
    fun createFrom() {
        val modulePermission: String = HomeFragment.menuArray.toString()

        if (modulePermission.lowercase(Locale.getDefault()).contains("forms").not()) {
            val warningMessage = getString(R.string.not_allow_create_form)
            showToastMessage(warningMessage)
            return
        }

        selectedForm = ""

        // Clamps the enabled count to the list size; a count of 7 with 5 forms in the list becomes
        // 5.
        if (ListFormActivity.application_enabled_count!! > ListFormActivity.applicationList.size) {
            ListFormActivity.application_enabled_count = ListFormActivity.applicationList.size
        }

        // A form is eligible when its type_name is in application_enabled and both form_enabled
        // and staff_hdf_enabled are true. The infix `and` evaluates all three operands, unlike
        // `&&`.
        var rowSize = 0
        for (index in ListFormActivity.applicationList.indices) {
            val dataList = ListFormActivity.applicationList[index]
            if (ListFormActivity.application_enabled!!.contains(dataList.type_name!!) and (dataList.form_enabled == true) and (dataList.staff_hdf_enabled == true)) {
                rowSize ++
            }
        }

        val items = arrayOfNulls<String>(rowSize)
        val itemsType = arrayOfNulls<String>(rowSize)

        for (index in ListFormActivity.applicationList.indices) {
            val dataList = ListFormActivity.applicationList[index]
            if (ListFormActivity.application_enabled!!.contains(dataList.type_name!!) and (dataList.form_enabled == true) and (dataList.staff_hdf_enabled == true)) {

                // Each eligible form takes the first empty slot, so the picker keeps list order:
                // forms A (eligible), B (not eligible) and C (eligible) give items [A, C] and
                // itemsType [typeA, typeC]. The exists flag stops the same form from filling later
                // slots.
                var exists = false
                for (i in 0 until rowSize) {
                    if ((items[i] == null) && (exists == false)) {
                        items[i] = dataList.title!!
                        itemsType[i] = dataList.type_name
                        if (selectedForm.isNullOrEmpty()) {
                            selectedForm = dataList.type_name
                        }
                        exists = true
                    }
                }
            }
        }

        // items always has exactly rowSize entries, so it is empty only when no form passed the
        // filter; the dialog is then never built.
        if (items.isEmpty()) {
            val warningMessage = getString(R.string.empty_form_category)
            showToastMessage(warningMessage)
            return
        }

        val mContext = this@CreateQRHealthParentActivity
        var mInflater = LayoutInflater.from(mContext)
        var promptView = mInflater.inflate(R.layout.v2_dialog_dropdown, null)

        // A full-width dialog anchored to the bottom edge, with no title bar, acting as a bottom
        // sheet.
        val dialog = Dialog(mContext, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(promptView)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialog.show()

        // Fonts are applied after show(), once the dialog's content view is in place.
        Calligrapher(mContext).setViewFont(promptView)

        val mNumberPicker = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker
        val mSelectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
        val mCancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

        mCancelTextView.setOnClickListener(FormPickerDismissListener(dialog))

        // Picker values 0 to size-1 index both arrays; with 3 forms the range is 0..2 and each
        // value shows items[value].
        mNumberPicker.minValue = 0
        mNumberPicker.maxValue = items.size -1
        mNumberPicker.displayedValues = items
        mNumberPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
            override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
                // Scrolling only records the chosen type_name; nothing opens until the select view
                // is tapped.
                selectedForm = itemsType[newVal]!!
            }
        })

        mSelectView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the first form in the list whose type_name equals selectedForm; the loop
                // breaks after starting the activity, so at most one form is opened per tap.
                for (index in ListFormActivity.applicationList.indices) {
                    val dataList: ApplicationFormsByResidenceUuid = ListFormActivity.applicationList[index]
                    if (selectedForm == dataList.type_name) {
                        val form_uuid = dataList.uuid
                        val type_uuid = dataList.application_type_uuid
                        val title = dataList.title
                        val version = dataList.form_version
                        val declaration_enabled = dataList.declaration_and_agreement_enabled
                        var text = ""

                        // The declaration text is sent only when declaration_and_agreement_enabled
                        // is true; otherwise an empty string is sent.
                        if (declaration_enabled == true) {
                            text = dataList.declaration_text!!
                        }

                        // getString returns the sections array as JSON text, which JSONArray
                        // parses again. A Summary section is then appended as the last step, so
                        // sections [Personal, Symptoms] become [Personal, Symptoms, Summary].
                        var get_config = JSONObject(dataList.form_config).getString("sections")
                        val sections = JSONArray(get_config)
                        val summary = JSONObject()
                        summary.put("name", "Summary")
                        summary.put("progress_name", "Summary")
                        sections.put(summary)
                        val form_config = JSONObject()
                        form_config.put("sections", sections)

                        // The form starts at section 0 with an empty result object, sent as "{}".
                        val form_result = JSONObject()
                        val intent = Intent(this@CreateQRHealthParentActivity, CreateFormActivity::class.java)
                        // CLEAR_TOP reuses an existing CreateFormActivity in the task and clears
                        // the activities above it instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("getFormName", title)
                        intent.putExtra("getApplicationUUID", form_uuid)
                        intent.putExtra("getTypeUUID", type_uuid)
                        intent.putExtra("getSection", 0)
                        intent.putExtra("getFormConfig", form_config.toString())
                        intent.putExtra("getResult", form_result.toString())
                        intent.putExtra("getDeclarationText", text)
                        intent.putExtra("getVersion", version.toString())
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        dialog.dismiss()

                        break
                    }
                }
            }
        })
    }

    /**
     * Routes each reply by its api tag through three independent if blocks. The body is read once
     * as a string here and then parsed by Gson in whichever branch matches. A failed call goes to
     * the shared error handler and then to an alert that closes the screen.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val json = response!!.body()!!.string()

            if (api == "GetUserTemp") {
                // Returns early when the button row view can't be found, so none of the views
                // below is touched.
                if (buttonLinearLayout == null) {
                    return
                }

                var foundActiveTemp = false
                var userTemp = gson.fromJson(json, RetrofitPOJO::class.java)

                // A top-level body_temperature takes precedence over the resource list. A reading
                // at or above residenceNormalTemp is rejected and anything below it is approved;
                // with a threshold of 37.5, 37.5 turns red and 37.4 turns green. With no threshold
                // set, every reading counts as approved.
                if (userTemp.body_temperature != null) {
                    var temperature = userTemp.body_temperature!!

                    if ((CreateQRHealthActivity.residenceNormalTemp != null) && (temperature >= CreateQRHealthActivity.residenceNormalTemp!!)) {
                        buttonLinearLayout.visibility = View.GONE
                        statusQR.text = getString(R.string.temp_rejected)
                        parentStatus = getString(R.string.temp_rejected)
                        parentMessage = getString(R.string.high_temp_health_qr)
                        parentQRColor = R.color.code_redColor
                        qrImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                        statusQR.setTextColor(resources.getColor(R.color.code_redColor))
                        submitButton.text = getString(R.string.resubmit_health)
                    } else {
                        buttonLinearLayout.visibility = View.GONE
                        statusQR.text = getString(R.string.green_approve2)
                        parentStatus = getString(R.string.green_approve2)
                        parentMessage = getString(R.string.approved_health_qr)
                        parentQRColor = R.color.code_greenColor
                        qrImageView.setColorFilter(resources.getColor(R.color.code_greenColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                        statusQR.setTextColor(resources.getColor(R.color.code_greenColor))
                    }

                    foundActiveTemp = true
                } else if (userTemp.resource != null) {
                    // Only the first entry with a non-null temperature is applied; once
                    // foundActiveTemp is true, later entries are ignored.
                    for (index in userTemp.resource!!.indices) {
                        var temperature = userTemp.resource!![index].body_temperature

                        if ((temperature != null) && (foundActiveTemp == false)) {
                            if ((CreateQRHealthActivity.residenceNormalTemp != null) && (temperature >= CreateQRHealthActivity.residenceNormalTemp!!)) {
                                buttonLinearLayout.visibility = View.GONE
                                statusQR.text = getString(R.string.temp_rejected)
                                parentStatus = getString(R.string.temp_rejected)
                                parentMessage = getString(R.string.high_temp_health_qr)
                                parentQRColor = R.color.code_redColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_redColor))
                                submitButton.text = getString(R.string.resubmit_health)
                            } else {
                                buttonLinearLayout.visibility = View.GONE
                                statusQR.text = getString(R.string.green_approve2)
                                parentStatus = getString(R.string.green_approve2)
                                parentMessage = getString(R.string.approved_health_qr)
                                parentQRColor = R.color.code_greenColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_greenColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_greenColor))
                            }

                            foundActiveTemp = true
                        }
                    }
                }

                // With no temperature at the top level or in any entry, the card goes to the grey
                // pending state with the button row shown and an empty message.
                if (foundActiveTemp == false) {
                    buttonLinearLayout.visibility = View.VISIBLE
                    statusQR.text = getString(R.string.grey_approve)
                    parentStatus = getString(R.string.grey_approve)
                    parentMessage = ""
                    parentQRColor = R.color.code_greyColor
                    qrImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                    statusQR.setTextColor(resources.getColor(R.color.code_greyColor))
                    submitButton.text = getString(R.string.resubmit_health)
                }
            }

            // Starts from a hidden button row and a visible status text; the branches below then
            // decide the final state for the first qualifying staff form.
            if (api == "FormList2") {
                if (buttonLinearLayout == null) {
                    return
                }

                buttonLinearLayout.visibility = View.GONE
                statusQR.visibility = View.VISIBLE

                var activeForm = false
                var detectStaffFormError = false
                var healthForm = gson.fromJson(json, RetrofitPOJO::class.java)
                for (index in healthForm.resource!!.indices) {
                    val dataList = healthForm.resource!![index]
                    var form_uuid: String? = dataList.uuid
                    var reason: String? = dataList.reject_reason
                    var qr_code: String? = dataList.qr_code
                    var qr_expired: String? = dataList.qrcode_expired_at
                    var status: String? = dataList.status
                    var creator_temp: String? = dataList.creator_temp
                    var creator_temp_updated_at: String? = dataList.creator_temp_updated_at

                    // Only forms whose linked application form has staff_hdf_enabled set are
                    // considered.
                    if (dataList.application_forms_by_application_form_uuid.staff_hdf_enabled == true) {
                        // A non-empty qr_code, or failing that a non-empty uuid, marks the form as
                        // active. qr_code is overwritten below with the locally built payload, so
                        // the server's value only decides whether the form counts.
                        if (qr_code.isNullOrEmpty().not()) {
                            form_uuid = qr_code
                        }

                        // detectStaffFormError is set at the end of this block, so only the first
                        // qualifying form updates the screen.
                        if (form_uuid.isNullOrEmpty().not() && (detectStaffFormError == false)) {
                            SetupActivity.refreshUUID(this@CreateQRHealthParentActivity)

                            var residenceUUID: String? = HomeFragment.selectedResidenceUUID
                            var unitUUID: String? = HomeFragment.selectedUnitUUID
                            var userUUID: String? = DHomeAccountController.profile.uuid.toString()
                            var faceID: String? = SettingUpActivity.settingFRID

                            if (faceID == null) {
                                faceID = "null"
                            }

                            if ((unitUUID == null) || (unitUUID == "no_unit_uuid")) {
                                unitUUID = "null"
                            }

                            qr_code = "$residenceUUID,$unitUUID,$userUUID,$faceID"
                            val bitmap = generateQR(qr_code, 500, 500)

                            qrImageView.setImageBitmap(bitmap)

                            parentQR = qr_code
                            status = status!!.lowercase(Locale.getDefault())

                            // Status is matched by substring on the lowercase text. A status
                            // containing "approve" turns green with the button row hidden;
                            // "pending" turns grey with the button shown; anything else turns red
                            // and uses reject_reason as the message when there is one.
                            if (status!!.contains("approve")) {
                                buttonLinearLayout.visibility = View.GONE
                                statusQR.text = getString(R.string.green_approve2)
                                parentStatus = getString(R.string.green_approve2)
                                parentMessage = getString(R.string.approved_health_qr)
                                parentQRColor = R.color.code_greenColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_greenColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_greenColor))
                            } else if (status!!.lowercase(Locale.getDefault()).contains("pending")) {
                                buttonLinearLayout.visibility = View.VISIBLE
                                statusQR.text = getString(R.string.grey_approve)
                                parentStatus = getString(R.string.grey_approve)
                                parentMessage = getString(R.string.empty_health_qr)
                                parentQRColor = R.color.code_greyColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_greyColor))
                                submitButton.text = getString(R.string.resubmit_health)
                            } else {
                                parentMessage = ""
                                if (reason.isNullOrEmpty().not()) {
                                    parentMessage = reason
                                }
                                buttonLinearLayout.visibility = View.VISIBLE
                                statusQR.text = getString(R.string.red_rejected2)
                                parentStatus = getString(R.string.red_rejected2)
                                parentQRColor = R.color.code_redColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_redColor))
                                submitButton.text = getString(R.string.resubmit_health)
                            }

                            // When a creator temperature exists, an approved status is first
                            // applied as green again. The temperature check below can then
                            // override it to red, and a red result can later turn orange.
                            if (creator_temp.isNullOrEmpty().not()) {
                                if (status!!.lowercase(Locale.getDefault()).contains("approve")) {
                                    buttonLinearLayout.visibility = View.GONE
                                    statusQR.text = getString(R.string.green_approve2)
                                    parentStatus = getString(R.string.green_approve2)
                                    parentMessage = getString(R.string.approved_health_qr)
                                    parentQRColor = R.color.code_greenColor
                                    qrImageView.setColorFilter(resources.getColor(R.color.code_greenColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                    statusQR.setTextColor(resources.getColor(R.color.code_greenColor))
                                }

                                try {
                                    var temperature = creator_temp!!.toDouble()

                                    if ((CreateQRHealthActivity.residenceNormalTemp != null) && (temperature >= CreateQRHealthActivity.residenceNormalTemp!!)) {
                                        buttonLinearLayout.visibility = View.GONE
                                        statusQR.text = getString(R.string.temp_rejected)
                                        parentStatus = getString(R.string.temp_rejected)
                                        parentMessage = getString(R.string.high_temp_health_qr)
                                        parentQRColor = R.color.code_redColor
                                        qrImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                        statusQR.setTextColor(resources.getColor(R.color.code_redColor))
                                        submitButton.text = getString(R.string.resubmit_health)

                                        // The quarantine end is the temperature update time plus
                                        // residenceQuarantineDays. Once that moment has passed,
                                        // the card turns orange with the button row hidden; a
                                        // reading updated with 14 quarantine days stays red for 14
                                        // days. With no quarantine days set, the update time
                                        // itself is compared, so any past update gives orange.
                                        if (creator_temp_updated_at.isNullOrEmpty().not()) {
                                            val currentDate = Calendar.getInstance()
                                            val currentMillis = currentDate.timeInMillis
                                            val updateMillis = changeTime(creator_temp_updated_at!!)

                                            val updateDate = Calendar.getInstance()
                                            updateDate.timeInMillis = updateMillis

                                            if (CreateQRHealthActivity.residenceQuarantineDays != null) {
                                                updateDate.add(Calendar.DATE, CreateQRHealthActivity.residenceQuarantineDays!!)
                                            }

                                            if (updateDate.timeInMillis - currentMillis <= 0) {
                                                buttonLinearLayout.visibility = View.GONE
                                                statusQR.text = getString(R.string.orange2)
                                                parentStatus = getString(R.string.orange2)
                                                parentMessage = ""
                                                parentQRColor = R.color.code_orangeColor
                                                qrImageView.setColorFilter(resources.getColor(R.color.code_orangeColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                                statusQR.setTextColor(resources.getColor(R.color.code_orangeColor))
                                            }
                                        }
                                    } else if (qr_expired.isNullOrEmpty().not()) {
                                        val currentDate = Calendar.getInstance()
                                        val currentMillis = currentDate.timeInMillis
                                        val expiredMillis = changeTime(qr_expired!!)

                                        if (expiredMillis - currentMillis <= 0) {
                                            SetupActivity.refreshUUID(this@CreateQRHealthParentActivity)

                                            var residenceUUID: String? = HomeFragment.selectedResidenceUUID
                                            var unitUUID: String? = HomeFragment.selectedUnitUUID
                                            var userUUID: String? = DHomeAccountController.profile.uuid.toString()
                                            var faceID: String? = SettingUpActivity.settingFRID

                                            if (faceID == null) {
                                                faceID = "null"
                                            }

                                            if ((unitUUID == null) || (unitUUID == "no_unit_uuid")) {
                                                unitUUID = "null"
                                            }

                                            qr_code = "$residenceUUID,$unitUUID,$userUUID,$faceID"
                                            val bitmap = generateQR(qr_code, 500, 500)

                                            qrImageView.setImageBitmap(bitmap)
                                            parentQR = qr_code
                                            buttonLinearLayout.visibility = View.VISIBLE
                                            statusQR.text = getString(R.string.grey_expired)
                                            parentStatus = getString(R.string.grey_expired)
                                            parentMessage = getString(R.string.empty_health_qr)
                                            parentQRColor = R.color.code_greyColor
                                            qrImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                            statusQR.setTextColor(resources.getColor(R.color.code_greyColor))
                                        }
                                    }
                                } catch (e: Exception) {

                                }
                            } else if (qr_expired.isNullOrEmpty().not()) {
                                val currentDate = Calendar.getInstance()
                                val currentMillis = currentDate.timeInMillis
                                val expiredMillis = changeTime(qr_expired!!)

                                if (expiredMillis - currentMillis <= 0) {
                                    var residenceUUID: String? = HomeFragment.selectedResidenceUUID
                                    var unitUUID: String? = HomeFragment.selectedUnitUUID
                                    var userUUID: String? = DHomeAccountController.profile.uuid.toString()
                                    var faceID: String? = SettingUpActivity.settingFRID

                                    if (faceID == null) {
                                        faceID = "null"
                                    }

                                    if ((unitUUID == null) || (unitUUID == "no_unit_uuid")) {
                                        unitUUID = "null"
                                    }

                                    qr_code = "$residenceUUID,$unitUUID,$userUUID,$faceID"
                                    val bitmap = generateQR(qr_code, 500, 500)

                                    qrImageView.setImageBitmap(bitmap)
                                    parentQR = qr_code
                                    buttonLinearLayout.visibility = View.VISIBLE
                                    statusQR.text = getString(R.string.grey_expired)
                                    parentStatus = getString(R.string.grey_expired)
                                    parentMessage = getString(R.string.empty_health_qr)
                                    parentQRColor = R.color.code_greyColor
                                    qrImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                    statusQR.setTextColor(resources.getColor(R.color.code_greyColor))
                                }
                            }

                            // A status containing "reset" is checked last, so it overrides every
                            // state set above with grey expired and the resubmit button.
                            if (status!!.lowercase(Locale.getDefault()).contains("reset")) {
                                buttonLinearLayout.visibility = View.VISIBLE
                                statusQR.text = getString(R.string.grey_expired)
                                parentStatus = getString(R.string.grey_expired)
                                parentMessage = getString(R.string.empty_health_qr)
                                parentQRColor = R.color.code_greyColor
                                qrImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                statusQR.setTextColor(resources.getColor(R.color.code_greyColor))
                                submitButton.text = getString(R.string.resubmit_health)
                            }

                            // activeForm suppresses the no-form fallback below;
                            // detectStaffFormError stops later forms in the list from being
                            // applied.
                            activeForm = true
                            detectStaffFormError = true
                        }
                    }
                }

                // When the list is empty or no staff form qualified, the card shows the locally
                // built payload in the red "no health form" state with the button row visible.
                if (healthForm.resource!!.isEmpty() || (activeForm == false)) {
                    var residenceUUID: String? = HomeFragment.selectedResidenceUUID
                    var unitUUID: String? = HomeFragment.selectedUnitUUID
                    var userUUID: String? = DHomeAccountController.profile.uuid.toString()
                    var faceID: String? = SettingUpActivity.settingFRID

                    if (faceID == null) {
                        faceID = "null"
                    }

                    if ((unitUUID == null) || (unitUUID == "no_unit_uuid")) {
                        unitUUID = "null"
                    }

                    val qr_code = "$residenceUUID,$unitUUID,$userUUID,$faceID"
                    val bitmap = generateQR(qr_code, 500, 500)

                    qrImageView.setImageBitmap(bitmap)
                    parentQR = qr_code
                    buttonLinearLayout.visibility = View.VISIBLE
                    statusQR.text = getString(R.string.red_no_hdf)
                    parentStatus = getString(R.string.red_no_hdf)
                    parentQRColor = R.color.code_redColor
                    qrImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                    statusQR.setTextColor(resources.getColor(R.color.code_redColor))
                }
            }

            // Rebuilds one card per child on each reply; removeAllViews first so that repeated
            // resumes don't stack duplicate cards.
            if (api == "GetStudent") {
                if (buttonLinearLayout == null) {
                    return
                }

                var studentForm = gson.fromJson(json, RetrofitPOJODataArray::class.java)
                val healthCodeList = findViewById<LinearLayout>(R.id.healthCodeList)
                healthCodeList.removeAllViews()
                // The parent's image, chosen by the same face-recognition rule as in onResume, is
                // used below to skip loading a child photo that is identical to it.
                var parent_image: String? = DHomeAccountController.profile.photo?.url

                if (HomeFragment.user_fr_enabled) {
                    parent_image = SettingUpActivity.settingProfileimage
                }

                for (index in studentForm.data!!.indices) {
                    // The button row is checked again on each pass, so the loop stops as soon as
                    // that view can't be found.
                    if (buttonLinearLayout == null) {
                        return
                    }

                    val dataList = studentForm.data!![index]
                    var student_uuid: String? = dataList.student_uuid
                    var school_uuid: String? = dataList.school_uuid
                    var parent_uuid: String? = dataList.parent_uuid
                    var student_photo: String? = dataList.student_photo_url
                    var student_name: String? = dataList.student_name
                    var student_faceID: String? = dataList.student_fr_id
                    var student_deleted_at: String? = dataList.deleted_at
                    var body_temperature: Double? = dataList.body_temperature

                    // An empty or missing student name shows as "No name" and gets initials from
                    // that text.
                    if (student_name.isNullOrEmpty())  {
                        student_name = "No name"
                    }

                    // Students with a deleted_at value get no card.
                    if ((student_deleted_at == null) && (healthCodeList != null)) {
                        // Any failure while inflating the row, applying fonts or finding a
                        // required view skips only that student through continue, so the remaining
                        // children still get cards.
                        val layoutInflater = try {
                            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                        } catch (e: Exception) {
                            continue
                        }

                        val layoutView = try {
                            layoutInflater!!.inflate(R.layout.v2_view_child_health_code, healthCodeList, false)
                        } catch (e: Exception) {
                            continue
                        }

                        try {
                            Calligrapher(this@CreateQRHealthParentActivity).setFont(layoutView)
                        } catch (e: Exception) {
                            continue
                        }

                        val viewRelativeLayout = layoutView.findViewById<RelativeLayout>(io.dhome.android.R.id.viewRelativeLayout)

                        if (viewRelativeLayout == null) {
                            continue
                        }

                        val profileTextView = layoutView.findViewById<TextView>(R.id.profileTextView)

                        if (profileTextView == null) {
                            continue
                        }

                        val profileImageView = layoutView.findViewById<ImageView>(io.dhome.android.R.id.profileImageView)

                        if (profileImageView == null) {
                            continue
                        }

                        // Any exception while filling in the row drops that card silently, because
                        // addView at the end of this block is never reached.
                        try {
                            val nameTextView = layoutView.findViewById<View>(io.dhome.android.R.id.nameTextView) as TextView
                            val childStatusTextView = layoutView.findViewById<View>(R.id.childStatusTextView) as TextView
                            val childQRImageView = layoutView.findViewById<View>(R.id.childQRImageView) as ImageView

                            if ((student_photo != null) && (student_photo != parent_image)) {
                                Glide.with(this@CreateQRHealthParentActivity).load(student_photo).into(profileImageView)
                            }

                            profileTextView.text = getInitialName(student_name)
                            nameTextView.text = student_name

                            // Missing ids become "null" so the child payload always has five
                            // fields; school S1, student St1, no face id and parent P1 give
                            // "S1,null,St1,null,P1".
                            if (student_uuid == null) {
                                student_uuid = "null"
                            }

                            if (student_faceID == null) {
                                student_faceID = "null"
                            }

                            if (parent_uuid == null) {
                                parent_uuid = "null"
                            }

                            // The unit slot of a child payload is always the text "null".
                            val unit_uuid = "null"
                            var generateQR = "$school_uuid,$unit_uuid,$student_uuid,$student_faceID,$parent_uuid"
                            val bitmap = generateQR(generateQR, 500, 500)

                            childQRImageView.setImageBitmap(bitmap)

                            var statusQR = ""
                            var messageQR = ""
                            var colorQR = 0
                            var foundActiveTemp = false

                            // Children use the same threshold rule as the parent but have no form,
                            // expiry or quarantine checks; a reading at or above
                            // residenceNormalTemp is red and any lower reading is green.
                            if (body_temperature != null) {
                                foundActiveTemp = true

                                if ((CreateQRHealthActivity.residenceNormalTemp != null) && (body_temperature >= CreateQRHealthActivity.residenceNormalTemp!!)) {
                                    childStatusTextView.text = getString(R.string.temp_rejected)
                                    statusQR = getString(R.string.temp_rejected)
                                    messageQR = getString(R.string.temp_rejected)
                                    messageQR = ""
                                    colorQR = R.color.code_redColor
                                    childQRImageView.setColorFilter(resources.getColor(R.color.code_redColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                    childStatusTextView.setTextColor(resources.getColor(R.color.code_redColor))
                                } else {
                                    childStatusTextView.text = getString(R.string.green_approve2)
                                    statusQR = getString(R.string.green_approve2)
                                    messageQR = getString(R.string.approved_health_qr)
                                    colorQR = R.color.code_greenColor
                                    childQRImageView.setColorFilter(resources.getColor(R.color.code_greenColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                    childStatusTextView.setTextColor(resources.getColor(R.color.code_greenColor))
                                }
                            }

                            // A child with no temperature gets the grey pending state.
                            if (foundActiveTemp == false) {
                                childStatusTextView.text = getString(R.string.grey_approve)
                                statusQR = getString(R.string.grey_approve)
                                messageQR = getString(R.string.empty_health_qr)
                                messageQR = ""
                                colorQR = R.color.code_greyColor
                                childQRImageView.setColorFilter(resources.getColor(R.color.code_greyColor), android.graphics.PorterDuff.Mode.LIGHTEN)
                                childStatusTextView.setTextColor(resources.getColor(R.color.code_greyColor))
                            }

                            // Each card's listener receives that child's payload, status text,
                            // message and color resource id, along with the activity, the full
                            // student reply and the parent's image.
                            viewRelativeLayout.setOnClickListener(ChildQRClickListener(generateQR, statusQR, messageQR, colorQR, this@CreateQRHealthParentActivity, studentForm, parent_image))

                            healthCodeList.addView(layoutView)
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        } else {
            // Same early return as the success branches when the button row view is missing.
            if (buttonLinearLayout == null) {
                return
            }

            // The shared error handler runs first, and then this screen's alert, whose button
            // finishes the activity.
            RetrofitListAPI.onErrorResponseAPI(this@CreateQRHealthParentActivity, this@CreateQRHealthParentActivity, response)
            openAlertApplicationForm(R.layout.v2_dialog_rejected, getString(R.string.something_wrong2))
        }
    }

    /**
     * Shows a non-cancelable error alert built from a layout resource id (the dialog parameter is
     * a layout id, not a Dialog) with a fixed title and the given message as its details. The only
     * way out is the button, which dismisses the alert and finishes this activity.
     */
    private fun openAlertApplicationForm(dialog: Int, message: String) {
        val mContext = this@CreateQRHealthParentActivity
        val mInflater = mContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView = mInflater.inflate(dialog, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(mContext).setViewFont(customView)

        val alertTitle = customView.findViewById<View>(R.id.alertTitle) as TextView
        val detailsTitle = customView.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView
        val alertButton = customView.findViewById<View>(R.id.alertButton) as AppCompatButton

        alertTitle.text = getString(R.string.something_wrong)
        detailsTitle.text = message

        val alertDialog = AlertDialog.Builder(mContext)
        alertDialog.setView(customView)
        alertDialog.setCancelable(false)

        val mDialog = alertDialog.create()
        mDialog.show()

        val window = Objects.requireNonNull<Window>(mDialog.window)
        val background = window.decorView.background
        (background as InsetDrawable).alpha = 0

        alertButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(viewDialog: View?) {
                mDialog.dismiss()
                finish()
            }
        })
    }

    /**
     * Parses a server timestamp of the form "yyyy-MM-dd HH:mm:ss", read as UTC, into epoch
     * milliseconds. Locale.US keeps digit parsing independent of the device language, and the
     * callers compare the result against Calendar.getInstance().timeInMillis, which is also
     * UTC-based, so the device time zone does not change the outcome.
     */
    private fun changeTime(date: String): Long {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val value: Date? = try {
            formatter.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }

        return value!!.time
    }

    /**
     * Builds up to two uppercase initials. A null or empty name gives "". A one-letter name such
     * as "j" gives "J", because substring(0, 2) throws and the first letter is returned. "li"
     * gives "LI". A name with spaces uses the first letters of the first and last words, so "ann
     * marie lee" gives "AL".
     */
    private fun getInitialName(name: String?) : String {
        if ((name.isNullOrEmpty()) || (name == "")) {
            return ""
        }

        var finalInitial = name.substring(0, 1).uppercase(Locale.getDefault())

        try {
            finalInitial = name.substring(0, 2).uppercase(Locale.getDefault())
        } catch (e: Exception) {
            return finalInitial
        }

        try {
            if (name.contains(" ")) {
                val tokenizer = StringTokenizer(name, " ")
                var firstWord = tokenizer.nextToken()
                var secondWord = ""
                // The range end is read once, before the loop starts, so the loop runs once for
                // each remaining word and secondWord ends as the last word. StringTokenizer skips
                // repeated spaces, so "ann  lee" still gives "AL".
                for (i in 0 until tokenizer.countTokens()) {
                    secondWord = tokenizer.nextToken()
                    finalInitial = "${firstWord.substring(0, 1).uppercase(Locale.getDefault())}${secondWord.substring(0, 1).uppercase(Locale.getDefault())}"
                }
            }
        } catch (e: Exception) {

        }

        return finalInitial
    }
}
