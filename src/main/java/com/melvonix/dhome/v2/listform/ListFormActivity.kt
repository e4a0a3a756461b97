/*
 * Lists the signed-in user's application forms for the chosen residence and unit, lets the user
 * pick a form type to start, and opens the tracking page for one form. In onCreate, an intent
 * carrying "approved" only records that result in HomeFragment and closes; otherwise onCreate sets
 * up the list, pull-to-refresh and new-form buttons. onResume sends text filters through
 * RetrofitListAPI, and replies come back to onResponseAPI under the api names "FormList" and
 * "FormList2". "FormList" replies either fill the adapter or, while
 * ListNotificationActivity.notificationDetailsUUID is set, jump straight to viewFormDetails.
 * "FormList2" replies set the HDF flags that createFrom reads before it launches
 * CreateFormActivity, and much of the shared state lives in static fields of HomeFragment,
 * ListNotificationActivity and CreateQRHealthActivity.
 */
package com.melvonix.dhome.v2.listform

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createform.CreateFormActivity
import com.melvonix.dhome.v2.createform.CreateFormTrackActivity
import com.melvonix.dhome.v2.createqr.CreateQRHealthActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.retrofitv2.ApplicationFormsByResidenceUuid
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.v2_activity_listform.*
import kotlinx.android.synthetic.main.v2_dialog_dropdown.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class ListFormActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Static state shared with other screens; createFrom reads all three fields to decide which
     * form types appear in the picker.
     */
    companion object {
        /**
         * Matched by substring, not exact name: a type is offered when its type_name occurs
         * anywhere inside this string.
         */
        var application_enabled: String? = ""
        /**
         * createFrom caps this at applicationList.size before building the picker.
         */
        var application_enabled_count: Int? = 0
        /**
         * Must be assigned by another screen before createFrom runs, or reading this lateinit
         * property throws UninitializedPropertyAccessException.
         */
        lateinit var applicationList: List<ApplicationFormsByResidenceUuid>
    }

    // List Form variables
    private lateinit var listFormAdapter: ListFormAdapter
    /**
     * The adapter shares this exact instance; each "FormList" reply clears and refills it, then
     * passes it to updateModel.
     */
    private var listFormObject: ArrayList<ListFormObject> = ArrayList()
    /**
     * Holds the type_name shown in the picker: reset at the start of createFrom, set to the first
     * offered type, then updated on each picker change.
     */
    private var selectedForm: String = ""

    // HDF Form variables
    private var can_submit_new_hdf_form = false
    /**
     * This flag and can_submit_new_hdf_form above are reset on each "FormList2" reply. createFrom
     * reads them only when the user confirms a form with staff_hdf_enabled; this one marks a
     * temperature at or above the residence limit.
     */
    private var high_temp_message_hdf_form = false
    /**
     * True when the quarantine days added to that high reading's timestamp already lie in the
     * past; it picks the second high-temperature message.
     */
    private var high_temp_message_hdf_form_after = false


    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listform)

        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // The try picks the mode: with an "approved" extra, the result is stored and the screen
        // closes. Without that extra, approved!! throws, and the catch branch builds the normal
        // list screen.
        try {
            val approved = intent.getStringExtra("approved")
            HomeFragment.formApplicationMessage = intent.getStringExtra("message")
            // The check is case-insensitive and by substring, so "True" or "TRUE" counts as
            // approved; formApplication is set in both branches so HomeFragment knows a result
            // arrived.
            if (approved!!.toLowerCase().contains("true")) {
                HomeFragment.formApplication = true
                HomeFragment.formApplicationStatus = true
            } else {
                HomeFragment.formApplication = true
                HomeFragment.formApplicationStatus = false
            }
            // Closing here also clears notificationDetailsUUID through the override below.
            onBackPressed()
        } catch (ex: Exception) {
            // Normal entry path: header, list, refresh and buttons are wired here, and the first
            // data load happens in onResume.
            changeIconColor(this, leftIcon, R.color.blackColor)
            leftIcon.setOnClickListener { onBackPressed() }
            backTextView.setOnClickListener { onBackPressed() }
            titleTextView.text = getString(R.string.title_forms)


            // RecyclerView
            listFormAdapter = ListFormAdapter(this, this, listFormObject, recyclerView)
            // Because the adapter holds listFormObject itself, later clear/add calls on that list
            // followed by updateModel are what change the rows on screen.
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = listFormAdapter

            // The spinner is hidden by a fixed 6000 ms timer whether or not the reply has arrived;
            // refreshForm does not stop it.
            swipeRefresh.setOnRefreshListener {
                Handler().postDelayed({
                    swipeRefresh.isRefreshing = false
                }, 6000)

                refreshForm()
            }

            // Clicks only open the picker while the button is activated; both buttons are
            // activated just below.
            newFormButton.setOnClickListener { if(newFormButton.isActivated) { createFrom() } }
            newFormButton2.setOnClickListener { if(newFormButton2.isActivated) { createFrom() } }
            newFormButton.isActivated = true
            newFormButton2.isActivated = true
            if(!newFormButton.isActivated) { newFormButton.visibility = View.GONE; newFormButton2.visibility = View.GONE }

            // Records an analytics event for opening the forms screen.
            SetupActivity.logEvent(this.applicationContext, "home_forms")
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to this screen; it leaves when HomeFragment.menuArray's text
        // (case-insensitive) does not mention "forms".
        val menuArray = HomeFragment.menuArray.toString()
        if(!menuArray.toLowerCase().contains("forms")) { onBackPressed(); return }

        // Opened from a notification: it asks only for that form's uuid, and the reply opens its
        // details instead of filling the list.
        if(ListNotificationActivity.notificationDetailsUUID != null) {
            SetupActivity.refreshUUID(this)

            // The filter is plain text. For residence R, unit U, creator P and notification N it
            // reads "((deleted_at is null) AND (uuid=N) AND (residence_uuid=R) AND (unit_uuid=U)
            // AND (creator_uuid=P))".
            var params = "((deleted_at is null) AND (uuid=" + ListNotificationActivity.notificationDetailsUUID + ") AND " +
                    "(residence_uuid=" + HomeFragment.selectedResidenceUUID + ") AND " +
                    "(unit_uuid=" + HomeFragment.selectedUnitUUID + ") AND " +
                    "(creator_uuid=" + DHomeAccountController.profile.uuid.toString() + "))"
            // "no_unit_uuid" marks that no unit is chosen. The replace removes the whole " AND
            // (unit_uuid=no_unit_uuid)" clause, leading space included, so the search spans the
            // residence; the pattern must match the built text exactly.
            if(HomeFragment.selectedUnitUUID == "no_unit_uuid") { params = params.replace(" AND " +
                    "(unit_uuid=" + HomeFragment.selectedUnitUUID + ")", "")
            }

            // The reply arrives asynchronously through the CallBack in onResponseAPI.
            RetrofitListAPI.formListAPI(this, this, params, false)
        } else {
            refreshForm()
        }

        // Get last HDF application form
        if(HomeFragment.klivehdfEnabled!!) {
            // This second query runs alongside the list query, so both replies can arrive in
            // either order. The extra staff_hdf_enabled=1 clause limits it to staff HDF forms, and
            // klivehdfEnabled is force-unwrapped, so it must be set before resume.
            SetupActivity.refreshUUID(this)

            var params = "((deleted_at is null) AND " +
                    "(residence_uuid=" + HomeFragment.selectedResidenceUUID + ") AND " +
                    "(unit_uuid=" + HomeFragment.selectedUnitUUID + ") AND " +
                    "(creator_uuid=" + DHomeAccountController.profile.uuid.toString() + ") AND " +
                    "(staff_hdf_enabled=1))"
            // Same no-unit clause removal as above, applied to the HDF filter.
            if(HomeFragment.selectedUnitUUID == "no_unit_uuid") { params = params.replace(" AND " +
                    "(unit_uuid=" + HomeFragment.selectedUnitUUID + ")", "") }

            RetrofitListAPI.formListAPI2(this, this, params, true)
        }
    }

    /**
     * Clearing the static notification UUID after leaving stops a later visit from requerying that
     * single form.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        ListNotificationActivity.notificationDetailsUUID = null
    }

    /**
     * Reloads the full list: shows the skeleton, then sends the same filter as the notification
     * path without the uuid clause; the "FormList" reply fades the skeleton out.
     */
    private fun refreshForm() {
        // Show and bring to front the skeleton
        showSkeleton(true)

        SetupActivity.refreshUUID(this)

        var params = "((deleted_at is null) AND " +
                "(residence_uuid=" + HomeFragment.selectedResidenceUUID + ") AND " +
                "(unit_uuid=" + HomeFragment.selectedUnitUUID + ") AND " +
                "(creator_uuid=" + DHomeAccountController.profile.uuid.toString() + "))"
        // With no unit chosen, the unit clause is removed so all of the user's forms in the
        // residence are listed.
        if(HomeFragment.selectedUnitUUID == "no_unit_uuid") { params = params.replace(" AND " +
                "(unit_uuid=" + HomeFragment.selectedUnitUUID + ")", "")
        }

        RetrofitListAPI.formListAPI(this, this, params, false)
    }

    /**
     * Builds the new-form picker in two passes over applicationList. The first pass counts
     * eligible items and the second fills arrays of that size. Both passes must apply the same
     * filters, or the arrays end up with unfilled slots.
     */
    private fun createFrom() {
        selectedForm = ""

        // Example: a count of 9 with 4 forms in applicationList is lowered to 4.
        if(application_enabled_count!! > applicationList.size) {
            application_enabled_count = applicationList.size
        }

        // Counting pass: a form is eligible when its type_name is in application_enabled and
        // form_enabled is true. Under HDF, forms that are visitor-only (visitor_hdf_enabled
        // without staff_hdf_enabled) are excluded; e.g. 4 forms with only indices 1 and 3 eligible
        // give a size of 2.
        var dataArraySize = 0
        for(i in 0 until applicationList.size) {
            val item = applicationList[i]

            // type_name!! throws if a form has no type name.
            if(!application_enabled!!.contains(item.type_name!!)) { continue }
            if(item.form_enabled != true) { continue }

            // HDF Logic
            if(HomeFragment.klivehdfEnabled!!) {
                if(item.visitor_hdf_enabled == true && item.staff_hdf_enabled != true) { continue }
            }
            dataArraySize += 1
        }

        // Three parallel arrays indexed by picker position: the title shown, its type_name, and
        // the form's index in applicationList.
        val dataArray: Array<String?> = arrayOfNulls(dataArraySize)
        val dataArrayType: Array<String?> = arrayOfNulls(dataArraySize)
        val dataArrayIndex: Array<Int?> = arrayOfNulls(dataArraySize)
        for(i in 0 until applicationList.size) {
            var selectedType: Boolean = false
            val item = applicationList[i]

            if(!application_enabled!!.contains(item.type_name!!)) { continue }
            if(item.form_enabled != true) { continue }

            // HDF Logic
            if(HomeFragment.klivehdfEnabled!!) {
                if(item.visitor_hdf_enabled == true && item.staff_hdf_enabled != true) { continue }
            }

            // Puts the item in the first empty slot only; selectedType blocks the later slots.
            // With eligible indices 1 and 3, dataArrayIndex ends as [1, 3].
            for(j in 0 until dataArray.size) {
                if(dataArray[j] == null && !selectedType) {
                    dataArray[j] = item.title!!; dataArrayType[j] = item.type_name; dataArrayIndex[j] = i; selectedType = true
                    // Starts selectedForm at the first offered type, so it has a value even if the
                    // picker is never scrolled.
                    if(selectedForm.isEmpty()) { selectedForm = item.type_name!! }
                }
            }
        }

        // When no form type is eligible, a toast is shown and no dialog opens.
        if(dataArray.isEmpty()) { showToastMessage(getString(R.string.empty_form_category)); return }

        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
        val dialog = Dialog(this, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(dialogView)
        // Shown as a full-width sheet pinned to the bottom of the screen.
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
        Calligrapher(this).setViewFont(dialogView)

        // The picker value runs from 0 to size − 1 and is a position in the three arrays; e.g. two
        // titles give values 0 and 1.
        dialog.numberPicker.minValue = 0
        dialog.numberPicker.maxValue = dataArray.size - 1
        dialog.numberPicker.displayedValues = dataArray
        // Keeps selectedForm in step with the picker; the confirm handler below reads
        // numberPicker.value directly.
        dialog.numberPicker.setOnValueChangedListener { _, _, newVal ->
            selectedForm = dataArrayType[newVal]!!
        }
        dialog.cancelTextView.setOnClickListener { dialog.dismiss() }
        // Launches the applicationList item shown at the picked position.
        dialog.selectView.setOnClickListener {
            // Finds the form whose index equals dataArrayIndex at the picked position; e.g.
            // picking 1 with indices [1, 3] launches applicationList[3].
            for(i in 0 until applicationList.size) {
                val item = applicationList[i]
                if(i != dataArrayIndex[dialog.numberPicker.value]) { continue }

                // HDF Logic
                if(HomeFragment.klivehdfEnabled!!) {
                    // Staff HDF forms are blocked unless the last "FormList2" reply allowed a new
                    // one. Before that reply, can_submit_new_hdf_form is still false, so the
                    // form_already_approve toast shows. With a high temperature, the second
                    // message means quarantine has passed; break leaves the dialog open.
                    if(item.staff_hdf_enabled == true && !can_submit_new_hdf_form) {
                        when {
                            high_temp_message_hdf_form -> {
                                when {
                                    high_temp_message_hdf_form_after -> { showToastMessage(getString(R.string.high_temp_health_qr2)) }
                                    else -> { showToastMessage(getString(R.string.high_temp_health_qr)) }
                                }
                            }
                            else -> { showToastMessage(getString(R.string.form_already_approve)) }
                        }
                        break
                    }
                }

                // Declaration
                val declarationLabel = if (item.declaration_and_agreement_enabled != true) { "" }
                                       else { item.declaration_text!! }

                // Form Version
                val formVersion = item.form_version

                // SetForm Config get Section data
                val formConfig = JSONObject(item.form_config).getString("sections")
                // A synthetic "Summary" section is appended after the configured sections.
                // JSONObject throws JSONException on invalid form_config or a missing "sections"
                // key, and nothing here catches it.
                val formConfigArray = JSONArray(formConfig)
                val obj: JSONObject = JSONObject()
                obj.put("name", "Summary")
                obj.put("progress_name", "Summary")
                formConfigArray.put(obj)

                // Wrap sections into form config
                val sortedForm: JSONObject = JSONObject()
                // Only the sections array is passed on; other keys of form_config are not
                // forwarded.
                sortedForm.put("sections", formConfigArray)

                // For first time access to field
                val resultObj: JSONObject = JSONObject()

                // Log event
                SetupActivity.logEvent(applicationContext, "forms_listing_add")

                // Start new Activity
                val intent = Intent(this, CreateFormActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing CreateFormActivity in the task rather
                // than stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("getFormName", item.title)
                intent.putExtra("getApplicationUUID", item.uuid)
                intent.putExtra("getTypeUUID", item.application_type_uuid)
                // The form opens at section 0 with an empty result object, as a first-time entry.
                intent.putExtra("getSection", 0)
                intent.putExtra("getFormConfig", sortedForm.toString())
                intent.putExtra("getResult", resultObj.toString())
                intent.putExtra("getDeclarationText", declarationLabel)
                intent.putExtra("getVersion", formVersion.toString())
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                // The dialog closes only after a launch, and break ends the search.
                dialog.dismiss()
                break
            }
        }
    }

    /**
     * Single callback for every request this screen sends; the api name chooses the branch, and
     * failures go to RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success) {
            val gson: Gson = GsonBuilder().create()
            // string() consumes the body, so it is read once here and shared by both branches.
            val jsonResponse: String = response!!.body()!!.string()

            // Get ApplicationForm List results
            if(api == "FormList") {
                val data = gson.fromJson(jsonResponse, RetrofitPOJO::class.java)

                // From Notification > view ApplicationForm
                if(ListNotificationActivity.notificationDetailsUUID != null) {
                    // Cleared first so the next resume or refresh loads the normal list; each
                    // returned row then starts a tracking page through viewFormDetails.
                    ListNotificationActivity.notificationDetailsUUID = null

                    for(i in 0 until data.resource!!.size) {
                        val application_id = data.resource!![i].application_id
                        val id = data.resource!![i].uuid
                        val formData = data.resource!![i].form_data

                        val applicationFormsByApplicationFormUuid = data.resource!![i].application_forms_by_application_form_uuid

                        val status = data.resource!![i].status
                        val date = data.resource!![i].created_at
                        val reason = data.resource!![i].reject_reason
                        val expiry = data.resource!![i].qrcode_expired_at
                        val is_deposit_collected = data.resource!![i].is_deposit_collected
                        val is_deposit_refunded = data.resource!![i].is_deposit_refunded
                        val deposit_collected_at = data.resource!![i].deposit_collected_at
                        val deposit_refunded_at = data.resource!![i].deposit_refunded_at
                        val application_approved_at = data.resource!![i].application_approved_at
                        val application_rejected_at = data.resource!![i].application_rejected_at
                        // Approval and rejection are found by substring of the status,
                        // case-insensitive; status!! requires every row to have one.
                        val is_approved = status!!.toLowerCase().contains("approve")
                        val is_rejected = status.toLowerCase().contains("reject")

                        // HDF Form variable
                        val staffTemperature = data.resource!![i].creator_temp
                        val staffTemperatureAt = data.resource!![i].creator_temp_updated_at
                        // A temperature is shown only for staff HDF forms with a non-empty
                        // reading; otherwise the widget gets an empty value.
                        val widgetTemperature = if (applicationFormsByApplicationFormUuid.staff_hdf_enabled == true && !staffTemperature.isNullOrEmpty()) { staffTemperature } else { "" }

                        val name = data.resource!![i].application_form?.title
                        val declaration = if (applicationFormsByApplicationFormUuid.declaration_and_agreement_enabled == true)
                            applicationFormsByApplicationFormUuid.declaration_text!! else ""

                        // Get deposit amount config
                        val depositAmount = if(applicationFormsByApplicationFormUuid.deposit_enabled!!)
                            // Cents become a two-decimal amount with Locale.US, e.g. 12345 gives
                            // "123.45"; deposit_enabled!! must be present.
                            String.format(Locale.US, "%.2f", applicationFormsByApplicationFormUuid.deposit_amount_cents!! / 100.0) else "0.00"

                        // Show View Form Details
                        viewFormDetails(
                            ListFormObject(application_id, id, name, date, status,
                                reason, formData,
                                is_deposit_collected, is_deposit_refunded, is_approved, is_rejected,
                                deposit_collected_at, deposit_refunded_at, application_approved_at, application_rejected_at,
                                depositAmount, declaration, expiry, widgetTemperature, staffTemperatureAt))
                    }

                    // If the notification's form was not found, the screen falls back to the full
                    // list.
                    if(data.resource!!.isEmpty()) {
                        refreshForm()
                    }
                }

                // Normal way to get ApplicationForm list
                else {
                    // Clear FormList array
                    listFormObject.clear()

                    // Save ApplicationForm to FormListObject
                    for(i in 0 until data.resource!!.size) {
                        // Same row mapping as the notification path above; both must stay in step
                        // with the ListFormObject constructor order.
                        val application_id = data.resource!![i].application_id
                        val id = data.resource!![i].uuid
                        val formData = data.resource!![i].form_data

                        val applicationFormsByApplicationFormUuid = data.resource!![i].application_forms_by_application_form_uuid

                        val status = data.resource!![i].status
                        val date = data.resource!![i].created_at
                        val reason = data.resource!![i].reject_reason
                        val expiry = data.resource!![i].qrcode_expired_at
                        val is_deposit_collected = data.resource!![i].is_deposit_collected
                        val is_deposit_refunded = data.resource!![i].is_deposit_refunded
                        val deposit_collected_at = data.resource!![i].deposit_collected_at
                        val deposit_refunded_at = data.resource!![i].deposit_refunded_at
                        val application_approved_at = data.resource!![i].application_approved_at
                        val application_rejected_at = data.resource!![i].application_rejected_at
                        val is_approved = status!!.toLowerCase().contains("approve")
                        val is_rejected = status.toLowerCase().contains("reject")

                        // HDF Form variable
                        val staffTemperature = data.resource!![i].creator_temp
                        val staffTemperatureAt = data.resource!![i].creator_temp_updated_at
                        val widgetTemperature = if (applicationFormsByApplicationFormUuid.staff_hdf_enabled == true && !staffTemperature.isNullOrEmpty()) { staffTemperature } else { "" }

                        val name = data.resource!![i].application_form?.title
                        val declaration = if (applicationFormsByApplicationFormUuid.declaration_and_agreement_enabled == true)
                            applicationFormsByApplicationFormUuid.declaration_text!! else ""

                        // Get deposit amount config
                        val depositAmount = if(applicationFormsByApplicationFormUuid.deposit_enabled!!)
                            String.format(Locale.US, "%.2f", applicationFormsByApplicationFormUuid.deposit_amount_cents!! / 100.0) else "0.00"

                        // Save into ApplicationForm list
                        listFormObject.add(ListFormObject(application_id, id, name, date, status,
                            reason, formData,
                            is_deposit_collected, is_deposit_refunded, is_approved, is_rejected,
                            deposit_collected_at, deposit_refunded_at, application_approved_at, application_rejected_at,
                            depositAmount, declaration, expiry, widgetTemperature, staffTemperatureAt))
                    }

                    // Update ApplicationForm list
                    listFormAdapter.updateModel(listFormObject)
                    // The adapter gets the refreshed list and is told that every row may have
                    // changed.
                    listFormAdapter.notifyDataSetChanged()

                    // With no forms, the empty page replaces the skeleton and only newFormButton
                    // is hidden; newFormButton2 keeps its current visibility.
                    if(listFormObject.size == 0) {
                        animateReplaceSkeleton(empty_page_view)
                        newFormButton.visibility = View.GONE
                        if(!newFormButton.isActivated) {
                            newFormButton.visibility = View.GONE
                            newFormButton2.visibility = View.GONE
                        }
                    } else {
                        // With forms, the list fades in over the skeleton and the empty page is
                        // hidden.
                        animateReplaceSkeleton(recyclerView)
                        empty_page_view.visibility = View.GONE
                        newFormButton.visibility = View.VISIBLE
                        if(!newFormButton.isActivated) {
                            newFormButton.visibility = View.GONE
                            newFormButton2.visibility = View.GONE
                        }
                    }
                }
            }

            // Get last ApplicationForm for HDF
            if (api == "FormList2") {
                // All three flags start false for each reply, so values from an earlier reply do
                // not carry over.
                can_submit_new_hdf_form = false
                high_temp_message_hdf_form = false
                high_temp_message_hdf_form_after = false

                val data = gson.fromJson(jsonResponse, RetrofitPOJO::class.java)

                // Check if user is still allowed to submit the form, base on application status
                var set = false; var showBody = false
                // Rows are scanned in server order, and rows whose form is not staff HDF are
                // skipped.
                for (i in 0 until data.resource!!.size) {
                    val uuid = data.resource!![i].uuid
                    val qr_code = data.resource!![i].qr_code
                    val expiry = data.resource!![i].qrcode_expired_at
                    val status = data.resource!![i].status
                    val temperature = data.resource!![i].creator_temp
                    val temperatureAt = data.resource!![i].creator_temp_updated_at
                    can_submit_new_hdf_form = false; high_temp_message_hdf_form = false

                    val application_forms_by_application_form_uuid = data.resource!![i].application_forms_by_application_form_uuid
                    if (application_forms_by_application_form_uuid.staff_hdf_enabled != true) {
                        continue
                    }

                    // Get first qr_code/uuid value for approval checking
                    val qrCode = if(!qr_code.isNullOrEmpty()) { qr_code } else { uuid }
                    // qr_code falls back to uuid. Only the first staff HDF row with either value
                    // enters this block: set marks that it happened, and showBody records that
                    // such a row existed.
                    if(!qrCode.isNullOrEmpty() && !set) {
                        showBody = true

                        // Status decides first: approve blocks a new form, while pending, reject
                        // or reset allow one. Any other status leaves it blocked.
                        when {
                            status!!.toLowerCase().contains("approve") -> { can_submit_new_hdf_form = false }
                            status.toLowerCase().contains("pending") -> { can_submit_new_hdf_form = true }
                            status.toLowerCase().contains("reject") -> { can_submit_new_hdf_form = true }
                            status.toLowerCase().contains("reset") -> { can_submit_new_hdf_form = true }
                        }

                        // High Temp Logic
                        if (!temperature.isNullOrEmpty()) {
                            // Reject if there is status approve
                            if(status!!.toLowerCase().contains("approve")) {
                                can_submit_new_hdf_form = false
                            }

                            try {
                                val temp = temperature.toDouble()

                                // High Temp Message if temperature >= the config temperature
                                if (CreateQRHealthActivity.residenceNormalTemp != null &&
                                    temp >= CreateQRHealthActivity.residenceNormalTemp!!) {
                                    // At or above CreateQRHealthActivity.residenceNormalTemp, a
                                    // new form is blocked and the high-temperature message is
                                    // chosen; a null limit skips this check.
                                    can_submit_new_hdf_form = false; high_temp_message_hdf_form = true

                                    // Quarantine period has ended
                                    if (!temperatureAt.isNullOrEmpty()) {
                                        val cal: Calendar = Calendar.getInstance()

                                        val currentMilli = cal.timeInMillis
                                        // The quarantine end is the reading time plus
                                        // residenceQuarantineDays days; e.g. a reading 20 days ago
                                        // with 14 quarantine days ends 6 days ago, so the "after"
                                        // message applies.
                                        val expiryMilli = changeTime(temperatureAt)

                                        val cal2: Calendar = Calendar.getInstance()
                                        cal2.timeInMillis = expiryMilli
                                        // Add the home quarantine days
                                        if (CreateQRHealthActivity.residenceQuarantineDays != null)
                                            cal2.add(Calendar.DATE, CreateQRHealthActivity.residenceQuarantineDays!!)

                                        // An end at or before now counts as finished.
                                        if (cal2.timeInMillis - currentMilli <= 0) { high_temp_message_hdf_form_after = true }
                                    }
                                }

                                // Normal Temp, check if expired
                                else if(!expiry.isNullOrEmpty()) {
                                    // At normal temperature, a QR code past its expiry allows a
                                    // new form.
                                    val cal: Calendar = Calendar.getInstance()
                                    val currentMilli = cal.timeInMillis
                                    val expiryMilli = changeTime(expiry)

                                    // QRCode is expired if milli is < current milli
                                    if ((expiryMilli - currentMilli) < 0) { can_submit_new_hdf_form = true }
                                }
                            } catch(ex: Exception) { }
                        }

                        // Normal expiry checking for QR Code
                        else if(!expiry.isNullOrEmpty()) {
                            // Without any temperature, only QR expiry is checked; a negative
                            // difference means expired.
                            val cal: Calendar = Calendar.getInstance()
                            val currentMilli = cal.timeInMillis
                            val expiryMilli = changeTime(expiry)

                            // QRCode is expired if milli is < current milli
                            if ((expiryMilli - currentMilli) < 0) {
                                can_submit_new_hdf_form = true
                            }
                        }

                        // If status is reset, can submit new form
                        if(status!!.toLowerCase().contains("reset")) {
                            // A reset status allows a new form whatever the temperature and expiry
                            // checks decided.
                            can_submit_new_hdf_form = true
                        }
                        set = true
                    }
                }

                // If there is no previous HDF form, user is able to submit a new one
                if(data.resource!!.isEmpty() || !showBody) {
                    // With no rows, or no staff HDF row carrying a code, the user may submit a
                    // first form.
                    can_submit_new_hdf_form = true
                }
            }

        } else {
            // If the single-form lookup from a notification fails, the uuid is cleared and the
            // full list is loaded.
            if(ListNotificationActivity.notificationDetailsUUID != null) {
                ListNotificationActivity.notificationDetailsUUID = null
                refreshForm()
            }

            // handle the error response
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    // Skeleton
    private fun showSkeleton(visible: Boolean) {
        // Shows or hides the loading placeholder; refreshForm shows it, and the fade-out in
        // animateReplaceSkeleton hides it.
        if(visible) {
            // Remove Layout content
            skeletonLayout.removeAllViews()

            // Inflate Skeleton xml file into skeletonLayout
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // removeAllViews above runs before each inflate, so repeated refreshes do not stack
            // skeleton copies.
            val v = inflater.inflate(R.layout.v2_skeleton_listform, null) as ViewGroup
            skeletonLayout.addView(v)

            // Start Shimmer effect
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            // Alpha is reset because animateReplaceSkeleton leaves the layout faded to 0.
            skeletonLayout.alpha = 1f
            skeletonLayout.bringToFront()
        } else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Cross-fades the result view in while the skeleton fades out over DashboardActivity.fadeTime,
     * then stops the shimmer in the end action.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        // Show the view
        resultView.visibility = View.VISIBLE

        // Fade in anchor content
        resultView.alpha = 0f
        // Alpha starts at 0 just above, so the view fades in from fully transparent.
        resultView.animate().alpha(1f)
            .setDuration(DashboardActivity.fadeTime).start()

        // Fade out skeleton loading
        skeletonLayout.animate().alpha(0f)
            .setDuration(DashboardActivity.fadeTime).withEndAction { showSkeleton(false) }.start()
    }

    /**
     * Builds a milestone timeline for one form, opens CreateFormTrackActivity with it and the form
     * fields, then finishes this screen.
     */
    @Throws(JSONException::class)
    fun viewFormDetails(data: ListFormObject) {
        val applicationId = data.application_id
        val id = data.id
        val name = data.name
        val date = data.date
        val status = data.status
        val reason = data.reason
        val formData = data.formData

        val is_approved = data.is_approved
        val is_rejected = data.is_rejected
        val application_approved_at = data.application_approved_at
        val application_rejected_at = data.application_rejected_at

        val depositAmount = data.depositAmount
        val declarationLabel = data.declarationLabel

        // Create Milestone tracking data
        val milestone = JSONArray()
        // The timeline order is: submitted, then approved and/or rejected, then each payment
        // field's collected and refunded entries in section and field order.
        val submitObj = JSONObject()
        submitObj.put("name", getString(R.string.application_submitted))
        submitObj.put("time", date)
        milestone.put(submitObj)

        // is_approved and is_rejected are force-unwrapped; onResponseAPI always fills them from
        // the status text.
        if(is_approved!!) {
            val submitObj = JSONObject()
            submitObj.put("name", getString(R.string.application_approved))
            submitObj.put("time", application_approved_at)
            milestone.put(submitObj)
        }

        if(is_rejected!!) {
            val submitObj = JSONObject()
            submitObj.put("name", getString(R.string.application_rejected))
            submitObj.put("time", application_rejected_at)
            milestone.put(submitObj)
        }

        // form_data is nested JSON text: sections hold fields, and each field_type is itself an
        // object holding field_type_name. Any parse failure stops adding payment entries but keeps
        // the milestones added before it.
        try {
            val sections = JSONObject(formData!!).getString("sections")
            val jsonArray = JSONArray(sections)
            for (j in 0 until jsonArray.length()) {
                val fields = jsonArray.getString(j)
                val secondJsonArray = JSONObject(fields).getString("fields")
                val thirdJsonArray = JSONArray(secondJsonArray)
                for(k in 0 until thirdJsonArray.length()) {
                    val newFields = thirdJsonArray.getString(k)
                    val newObj = JSONObject(newFields)
                    val newFieldName = newObj.getString("field_name")
                    val newFieldType = newObj.getString("field_type")
                    val fieldType = JSONObject(newFieldType).getString("field_type_name")

                    // Get deposit collected/refunded
                    if(fieldType.contains("payment")) {
                        // getString throws when a key is missing, so a payment field lacking
                        // either key adds nothing, not even a collected entry.
                        try {
                            val collectedAt = newObj.getString("collectedAt")
                            val refundedAt = newObj.getString("refundedAt")

                            // Values of seven characters or fewer are skipped; a full timestamp is
                            // longer.
                            if (collectedAt != null && collectedAt.length > 7) {
                                val milestoneObj = JSONObject()
                                milestoneObj.put("name", "$newFieldName - Collected")
                                milestoneObj.put("time", collectedAt)
                                milestone.put(milestoneObj)
                            }

                            if (refundedAt != null && refundedAt.length > 7) {
                                val milestoneObj = JSONObject()
                                milestoneObj.put("name", "$newFieldName - Refunded")
                                milestoneObj.put("time", refundedAt)
                                milestone.put(milestoneObj)
                            }
                        } catch (e: Exception) { }
                    }
                }
            }
        } catch (ex: Exception) { }


        // Show viewForm Track page
        val intent = Intent(this, CreateFormTrackActivity::class.java)
        // CLEAR_TOP reuses an existing tracking page in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("application_id", applicationId)
        intent.putExtra("id", id)
        intent.putExtra("name", name)
        intent.putExtra("date", date)
        intent.putExtra("status", status)
        intent.putExtra("reason", reason)
        intent.putExtra("formData", formData)
        // The timeline is passed as JSON text, with each entry holding "name" and "time".
        intent.putExtra("tracking", milestone.toString())
        intent.putExtra("depositAmount", depositAmount)
        intent.putExtra("declarationLabel", declarationLabel)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // This screen finishes so it is not left under the tracking page.
        finish()
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" text, read as UTC, into epoch milliseconds. On a
     * ParseException the trace is printed, readableTime stays null and !! throws
     * NullPointerException to the caller.
     */
    private fun changeTime(date: String): Long {
        // Locale.US keeps digit and field parsing the same on every device language.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        var readableTime: Date? = null
        try{
            readableTime = simpleDateFormat.parse(date)
        }catch (ex: ParseException){
            ex.printStackTrace()
        }

        return readableTime!!.time
    }
}
