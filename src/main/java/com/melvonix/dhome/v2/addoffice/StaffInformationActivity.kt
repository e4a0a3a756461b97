/*
 * Collects a staff-access request: the user picks a property on ListBuildingActivity, then a
 * department from that property's block list in a bottom picker dialog, fills four text fields,
 * ticks the terms box and submits through RetrofitListAPI.requestAsStaffAPI. The chosen property
 * comes back through ListBuildingActivity's static fields, which onCreate clears and onResume
 * reads and then clears again, so each pick is used only once. Choosing a new property empties the
 * typed fields and the department. The server reply arrives in onResponseAPI, which opens the
 * status screen on success or shows an error taken from the error body, falling back to the shared
 * error handler.
 */
package com.melvonix.dhome.v2.addoffice

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.blocks_by_residence_uuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class StaffInformationActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Set only in onResume from the property picked on ListBuildingActivity, and it must be
     * non-empty before a request is sent.
     */
    private var selectedPropertyUUID: String? = null
    /**
     * Set only when select is pressed in the department dialog, and reset to null whenever a new
     * property is chosen.
     */
    private var selectedDepartmentUUID: String? = null
    private var selectedPropertyName: String? = null
    private var selectedDepartmentName: String? = null

    /**
     * Holds the field text read at the moment of submitting; onResume resets it to an empty string
     * when the property changes.
     */
    private var addedStaffID: String? = null
    private var addedEmail: String? = null
    private var addedPhoneNumber: String? = null
    private var addedJobTitle: String? = null

    /**
     * Holds the chosen property's blocks, one JSON string per element; while it is null, tapping
     * the department row does nothing.
     */
    var selectedPropertyBlockList: JSONArray? = null
    /**
     * Holds the uuid the picker currently shows, and it is copied into selectedDepartmentUUID only
     * when select is pressed.
     */
    var selectedListDepartment: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_staffinformation)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        // Clears any selection left over from an earlier visit, so onResume does not take a stale
        // building as a fresh pick.
        ListBuildingActivity.selectedBuildingUUID = null
        ListBuildingActivity.selectedBuildingName = null
        ListBuildingActivity.selectedBuildingType = null
        ListBuildingActivity.selectedBuildingBlockArray = null

        val goBack: ImageView = findViewById(R.id.leftIcon)
        changeIconColor(this, goBack, R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        val title: TextView = findViewById(R.id.titleTextView)
        title.text = getString(R.string.staff_information)

        val acknowledgeCheckBoxText: TextView = findViewById(R.id.acknowledgeCheckBoxText)
        // Bolds only the middle part of the terms text; tapping this same text opens the terms
        // page further below.
        acknowledgeCheckBoxText.text = Html.fromHtml("<font>"+getString(R.string.staff_info_job_term1)+" </font><font><b>"+ getString(R.string.staff_info_job_term2)+" </b></font><font>"+ getString(R.string.staff_info_job_term3)+" </font>")

        // ListBuildingActivity writes its choice into its own static fields, and onResume reads
        // them when this screen comes back to the front.
        findViewById<FrameLayout>(R.id.propertySelect).setOnClickListener {
            val intent = Intent(this, ListBuildingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
        }

        findViewById<TextView>(R.id.acknowledgeCheckBoxText).setOnClickListener {

            val intent = Intent(this, WebViewActivity::class.java)
            intent.apply {
                // The URL and title reach WebViewActivity through its static fields, not as intent
                // extras, so they must be set before startActivity.
                WebViewActivity.webViewURL = getString(R.string.tandc_url_generic)
                WebViewActivity.webViewTitle = getString(R.string.tandc)
            }
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out)

        }

        findViewById<FrameLayout>(R.id.departmentSelect).setOnClickListener{

            // With no property picked yet, the tap is ignored without any message.
            val allBlockList = selectedPropertyBlockList ?: return@setOnClickListener

            var allBlockListUUID = arrayOfNulls<String>(allBlockList.length())
            var allBlockListName = arrayOfNulls<String>(allBlockList.length())


            val gson = GsonBuilder().create()
            for (i in 0 until allBlockList.length()) {
                // Each element is a JSON string parsed into a block, and every block is offered as
                // a department, its uuid and name kept at the same index.
                val blockObj = gson.fromJson(allBlockList.getString(i), blocks_by_residence_uuid::class.java)

                allBlockListUUID[i] = blockObj.uuid
                allBlockListName[i] = blockObj.name

                // Seeded with the first block, which the picker shows on opening, so pressing
                // select without turning the picker still matches the first block.
                if (i == 0){
                    selectedListDepartment = blockObj.uuid
                }
            }

            // A property with zero blocks gives zero-length arrays, so the user gets the
            // empty-department toast and no dialog.
            if (allBlockListUUID.isNotEmpty()) {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(this, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(dialogView)
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

                dialog.show()

                val calligrapher = Calligrapher(this)
                calligrapher.setViewFont(dialogView)

                var numberPicker = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker
                var selectedView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                var cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

                cancelTextView.setOnClickListener {
                    dialog.dismiss()
                }

                numberPicker.minValue = 0
                // The picker values are indexes into both arrays; with three blocks the range is 0
                // to 2, and index 2 maps to the third name and uuid.
                numberPicker.maxValue = allBlockListName.size - 1

                numberPicker.displayedValues = allBlockListName
                numberPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                    selectedListDepartment = allBlockListUUID[newVal]!!
                })

                // The picked block is found again by uuid rather than by index, and the first
                // match wins; if no block matches, the dialog stays open and nothing is set.
                selectedView.setOnClickListener {

                    val allBlockList = selectedPropertyBlockList!!

                    for (i in 0 until allBlockList.length()) {
                        val blockObj = gson.fromJson(allBlockList.getString(i), blocks_by_residence_uuid::class.java)

                        if (selectedListDepartment == blockObj.uuid){
                            selectedDepartmentUUID = blockObj.uuid
                            selectedDepartmentName = blockObj.name

                            val departmentValue: TextView = findViewById(R.id.departmentValue)
                            departmentValue.text = selectedDepartmentName

                            dialog.dismiss()
                            return@setOnClickListener
                        }
                    }
                }
            }
            else {
                showToastMessage(getString(R.string.empty_department))
            }

        }

        findViewById<Button>(R.id.requestButton).setOnClickListener {

            // The fields are read again on each press, so edits made after a failed attempt are
            // used.
            addedStaffID = findViewById<EditText>(R.id.staffIDValue).text.toString()
            addedEmail = findViewById<EditText>(R.id.emailValue).text.toString()
            addedPhoneNumber = findViewById<EditText>(R.id.numberValue).text.toString()
            addedJobTitle = findViewById<EditText>(R.id.jobtitleValue).text.toString()

            var isFilled = true

            if (addedStaffID.isNullOrEmpty()){
                isFilled = false
            }

            if (addedEmail.isNullOrEmpty()){
                isFilled = false
            }

            if (addedPhoneNumber.isNullOrEmpty()){
                isFilled = false
            }

            if (addedJobTitle.isNullOrEmpty()){
                isFilled = false
            }

            if (selectedPropertyUUID.isNullOrEmpty()){
                isFilled = false
            }

            if (selectedDepartmentUUID.isNullOrEmpty()){
                isFilled = false
            }

            // The email pattern is checked only once every required value is present.
            if (isFilled) {
                if (!validateEmail(addedEmail!!)) {
                    isFilled = false
                }
            }

            // The request is sent only when the box is ticked and every check has passed; the
            // profile uuid comes from DHomeAccountController.
            if (findViewById<CheckBox>(R.id.acknowledgeCheckBox).isChecked && isFilled){

                RetrofitListAPI.requestAsStaffAPI(this, this, selectedPropertyUUID!!, DHomeAccountController.profile.uuid.toString(),
                    addedStaffID!!, addedEmail!!, addedPhoneNumber!!, selectedDepartmentUUID!!, selectedDepartmentName!!, addedJobTitle!!)
            }
            else{

                // Each failed check shows its own toast, so several can queue; an empty email
                // gives both the blank-field toast and the invalid-email toast, because an empty
                // string does not match the pattern.
                if (!findViewById<CheckBox>(R.id.acknowledgeCheckBox).isChecked){
                    showToastMessage(getString(R.string.error_term))
                }

                if (addedStaffID.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (addedEmail.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (addedPhoneNumber.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (addedJobTitle.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (selectedPropertyUUID.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (selectedDepartmentUUID.isNullOrEmpty()){
                    showToastMessage(getString(R.string.error_fill_blank))
                }

                if (!validateEmail(addedEmail!!)) {
                    showToastMessage(getString(R.string.error_email))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Only a non-empty UUID counts as a new pick, and nulling the static fields below stops a
        // later resume from resetting the form again.
        if (!ListBuildingActivity.selectedBuildingUUID.isNullOrEmpty()) {
            selectedPropertyUUID = ListBuildingActivity.selectedBuildingUUID
            selectedPropertyName = ListBuildingActivity.selectedBuildingName
            selectedPropertyBlockList = ListBuildingActivity.selectedBuildingBlockArray

            ListBuildingActivity.selectedBuildingUUID = null
            ListBuildingActivity.selectedBuildingName = null
            ListBuildingActivity.selectedBuildingType = null
            ListBuildingActivity.selectedBuildingBlockArray = null

            // The rest of the form becomes visible once a property has been chosen.
            findViewById<LinearLayout>(R.id.normaView).visibility = View.VISIBLE

            // A new property makes the earlier department and typed values invalid, so both the
            // fields and the stored copies are emptied.
            addedStaffID = ""
            addedEmail = ""
            addedPhoneNumber = ""
            addedJobTitle = ""

            selectedDepartmentUUID = null
            selectedDepartmentName = null

            findViewById<EditText>(R.id.staffIDValue).setText(addedStaffID)
            findViewById<EditText>(R.id.emailValue).setText(addedEmail)
            findViewById<EditText>(R.id.numberValue).setText(addedPhoneNumber)
            findViewById<EditText>(R.id.jobtitleValue).setText(addedJobTitle)

            val departmentValue: TextView = findViewById(R.id.departmentValue)
            departmentValue.text = ""

            val propertyValue: TextView = findViewById(R.id.propertyValue)
            propertyValue.text = selectedPropertyName
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the same fade as the forward transitions on this screen.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

        if (success){
            val gson = GsonBuilder().create()

            response!!.body()!!.string()

            // Only the RequestAsStaff reply is acted on; CLEAR_TOP together with finish keeps this
            // form off the back stack.
            if (api == "RequestAsStaff") {
                showToastMessage("Request submitted")
                val intent = Intent(this, StaffInformationStatusActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
                finish()
            }
        }
        else{
            val responsestring = response?.errorBody()?.string()
            if (responsestring != null) {
                // The raw error body is stored in the shared RetrofitListAPI.errorJson before it
                // is parsed here.
                RetrofitListAPI.errorJson = responsestring
                // An error body that is not a JSON object goes to the generic handler below.
                val json = try { JSONObject(RetrofitListAPI.errorJson) } catch (e: JSONException) { null }

                // A "message" key takes precedence over "error", and returning early stops the
                // generic handler from showing a second message.
                if (json != null && json.has("message")){
                    val errorMessage = json.getString("message")
                    showToastMessage(errorMessage)
                    return
                }
                else if (json != null && json.has("error")){
                    val errorMessage = json.getString("error")
                    showToastMessage(errorMessage)
                    return
                }
            }

            // Reached when the error body is null, is not a JSON object, or has neither key.
            RetrofitListAPI.onErrorResponseAPI(
                this,
                this,
                response
            )
        }
    }

    /**
     * EMAIL_ADDRESS must match the whole string, since matches() is used and not find().
     */
    private fun validateEmail(email: String):Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email)
                .matches()
    }

}
