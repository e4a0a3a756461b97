/*
 * Lets the user add a member to the selected residence, or change the bill and e-pass switches of
 * an existing member, or remove that member, with each step going through RetrofitListAPI and
 * coming back in onResponseAPI. The screen is set up from companion fields that the caller fills
 * before starting it, and a non-empty uuidMember puts it in edit mode. In add mode, pressing
 * submit looks up an identity by phone or email. If no identity is found, it creates one and then
 * links it, so the chain is CheckIdentity, then optionally AddIdentity, then AddMemberHouseHold.
 * The checkDetails flag tells the shared response handler whether a lookup should only fill in the
 * form or should go on to add the member.
 */
package com.melvonix.dhome.v2.edit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listcountry.ListCountryActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Receives every API result through RetrofitCallAPI.CallBack, passing itself as both context and
 * callback on each RetrofitListAPI call.
 */
class EditHouseHoldAddMemberActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack 
{
    // True when the lookup came from pressing Done on the mobile or email field, so the
    // CheckIdentity response only fills and locks the form. False when it came from submit, so the
    // response goes on to create or link the member.
    private var checkDetails = false
    // Profile UUID of the identity being linked, taken either from the lookup result or from the
    // AddIdentity response.
    private var selectedUUID = ""


    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_edithouseholdaddmember)
        StatusBarUtil.setTransparent(this)

        // On API 23 and above the status bar icons are made dark so they stay visible on the
        // transparent bar set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val mContext: Context = this
        Calligrapher(mContext).setFont(this)

        changeIconColor(mContext, findViewById(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.add_new_member)

        // Edit mode: the identity fields are locked and greyed because only the switches can be
        // changed, and the country code picker is hidden since the stored number is shown as it
        // is.
        if (uuidMember != null) {
            if (uuidMember!!.isNotEmpty()) {
                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.edit_member)
                findViewById<Button>(R.id.submitButton).text = getString(R.string.save_changes)
                findViewById<Button>(R.id.deleteButton).visibility = View.VISIBLE
                findViewById<EditText>(R.id.nameValue).run {
                    isEnabled = false
                    isFocusableInTouchMode = false
                    isFocusable = false
                    isLongClickable = false
                    setTextColor(resources.getColor(R.color.darkgreyColor))
                }
                findViewById<EditText>(R.id.mobileValue).run {
                    isEnabled = false
                    isFocusableInTouchMode = false
                    isFocusable = false
                    isLongClickable = false
                    setTextColor(resources.getColor(R.color.darkgreyColor))
                }
                findViewById<EditText>(R.id.emailValue).run {
                    isEnabled = false
                    isFocusableInTouchMode = false
                    isFocusable = false
                    isLongClickable = false
                    setTextColor(resources.getColor(R.color.darkgreyColor))
                }
                findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility = View.GONE
            }
        }

        // The fields are filled from the companion values in both modes, so in add mode they show
        // whatever the caller last stored there.
        findViewById<EditText>(R.id.nameValue).setText(nameMember)
        findViewById<EditText>(R.id.mobileValue).setText(mobileMember)
        findViewById<EditText>(R.id.emailValue).setText(emailMember)

        // The switch values are nullable, and a null leaves the switch at its layout default.
        if (epassMember != null) {
            findViewById<Switch>(R.id.epassSwitch).isChecked = epassMember!!
        }
        if (mBillMember != null) {
            findViewById<Switch>(R.id.managementBillSwitch).isChecked = mBillMember!!
        }
        if (uBillMember != null) {
            findViewById<Switch>(R.id.utilityBillSwitch).isChecked = uBillMember!!
        }

        // Pressing Done on the mobile field runs a lookup with checkDetails set to true. For
        // country code "60" and mobile "123456", the filter sent is ((phone=60123456) OR
        // (email=60123456)).
        findViewById<EditText>(R.id.mobileValue).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // This toggles the soft keyboard, which is open while the user presses Done.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                val mobileValue = findViewById<EditText>(R.id.mobileValue).text.toString()
                val isPhoneNumberFilled = mobileValue.isNotEmpty()
                val countryMobile = ListCountryActivity.getCountryCode + mobileValue
                if (isPhoneNumberFilled) {
                    checkDetails = true
                    RetrofitListAPI.showErrorMessage = true
                    val identity = "((phone=$countryMobile) OR (email=$countryMobile))"
                    RetrofitListAPI.checkIdentity(this, this, identity, true)
                }
                else {
                    showToastMessage(getString(R.string.error_blank))
                }
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        // Same lookup as for mobile, but only for an email that is non-empty and matches the
        // pattern. An empty email also fails validateEmail, so the first else branch shows the
        // email error and the blank error below is not reached.
        findViewById<EditText>(R.id.emailValue).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                val emailValue = findViewById<EditText>(R.id.emailValue).text.toString()
                val isEmailFilled = emailValue.isNotEmpty()
                val isEmailValid = validateEmail(emailValue)
                if (isEmailValid && isEmailFilled) {
                    checkDetails = true
                    RetrofitListAPI.showErrorMessage = true
                    val identity = "((phone=$emailValue) OR (email=$emailValue))"
                    RetrofitListAPI.checkIdentity(this, this, identity, true)
                }
                else if (!isEmailValid){
                    showToastMessage(getString(R.string.error_email))
                }
                else {
                    showToastMessage(getString(R.string.error_blank))
                }
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        // Name, mobile and email must all be present and the email must match the pattern before
        // any request is made.
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            val nameValue = findViewById<EditText>(R.id.nameValue).text.toString()
            val mobileValue = findViewById<EditText>(R.id.mobileValue).text.toString()
            val emailValue = findViewById<EditText>(R.id.emailValue).text.toString()

            var allRequiredFieldsFilled = true

            if (nameValue.isEmpty()) {
                allRequiredFieldsFilled = false
            }
            if (mobileValue.isEmpty()) {
                allRequiredFieldsFilled = false
            }
            if (emailValue.isEmpty()) {
                allRequiredFieldsFilled = false
            }
            if (!validateEmail(emailValue)) {
                allRequiredFieldsFilled = false
            }

            // The country code is prefixed only while the picker is visible, which is add mode or
            // before a lookup has locked the fields. After a lookup or in edit mode the mobile
            // text is already the full stored phone.
            val countryCodeLayoutVisible = findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility
            var countryMobile = mobileValue
            if (countryCodeLayoutVisible == View.VISIBLE) {
                countryMobile = ListCountryActivity.getCountryCode + mobileValue
            }

            if (allRequiredFieldsFilled) {
                // Edit mode is detected from the title text containing "Edit", not from
                // uuidMember. Only the three switch values are sent for the existing member.
                if (findViewById<TextView>(R.id.titleTextView).text.contains("Edit")) {
                    RetrofitListAPI.showErrorMessage = true
                    RetrofitListAPI.updateMemberHouseHold(this, this, uuidMember!!, findViewById<Switch>(R.id.managementBillSwitch).isChecked, findViewById<Switch>(R.id.utilityBillSwitch).isChecked, findViewById<Switch>(R.id.epassSwitch).isChecked, true)
                }
                else {
                    checkDetails = false
                    RetrofitListAPI.showErrorMessage = true
                    val identity = "((phone=$countryMobile) OR (email=$emailValue))"
                    RetrofitListAPI.checkIdentity(this, this, identity, true)
                }
            }
            else if (!validateEmail(emailValue)) {
                showToastMessage(getString(R.string.error_email))
            }
            else {
                showToastMessage(getString(R.string.error_blank))
            }
        }

        // The delete button is made visible only in edit mode, where uuidMember has been checked
        // as non-empty.
        findViewById<Button>(R.id.deleteButton).setOnClickListener {
            RetrofitListAPI.showErrorMessage = true
            RetrofitListAPI.deletememberHouseHold(this, this, uuidMember!!, true)
        }

        changeIconColor(mContext, findViewById(R.id.downArrow), R.color.darkgreyColor)

        // The picked code comes back through the static ListCountryActivity.getCountryCode, which
        // onResume reads.
        findViewById<FrameLayout>(R.id.countryCodeFrameLayout).setOnClickListener {
            val mIntent = Intent(this@EditHouseHoldAddMemberActivity, ListCountryActivity::class.java)
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mIntent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        SetupActivity.logEvent(applicationContext, "add_member_view")
    }

    // This runs again after returning from the country picker, so the label reflects the new
    // choice. If no code has been picked yet, it defaults to "60" and the label shows "+60".
    override fun onResume() {
        super.onResume()

        if (ListCountryActivity.getCountryCode == null) {
            ListCountryActivity.getCountryCode = "60"
        }
        findViewById<TextView>(R.id.countryCodeTextView).text = ("+" + ListCountryActivity.getCountryCode)
    }

    // Every close path, including the API results below, goes through here so the fade transition
    // is always applied.
    public override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     *  HTTP Response from the API
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        // Results are routed by api name. AddMemberHouseHold, UpdateMemberHouseHold and
        // DeleteMemberHouseHold all end with the same toast and close the screen.
        if (success) {
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            // The body is read once into a string, because an OkHttp ResponseBody can only be
            // consumed one time.
            val responseBody = response!!.body()!!.string()
            if (api == "CheckIdentity") {
                val pojo = gson.fromJson<RetrofitPOJO>(responseBody, RetrofitPOJO::class.java)
                // An empty result from a submit lookup means no identity exists yet, so one is
                // created for the selected residence from the form values. The number always gets
                // the current country code prefixed here.
                if (pojo.resource!!.isEmpty() and !checkDetails) {
                    val nameValue = findViewById<EditText>(R.id.nameValue).text.toString()
                    val mobileValue = findViewById<EditText>(R.id.mobileValue).text.toString()
                    val emailValue = findViewById<EditText>(R.id.emailValue).text.toString()
                    val countryMobile = ListCountryActivity.getCountryCode + mobileValue
                    SetupActivity.refreshUUID(this)
                    RetrofitListAPI.addIdentity(this, this, nameValue, countryMobile, emailValue, HomeFragment.selectedResidenceUUID!!, true)
                }
                // Each found identity overwrites the form and locks it. With checkDetails true the
                // loop runs through all entries, so the last one stays shown. With checkDetails
                // false only the first is handled before the break.
                for (i in pojo.resource!!.indices) {
                    val identity = pojo.resource!![i]
                    val uuid = identity.uuid
                    val name = identity.name
                    val email = identity.email
                    val phone = identity.phone
                    findViewById<EditText>(R.id.nameValue).setText(name)
                    findViewById<EditText>(R.id.mobileValue).setText(phone)
                    findViewById<EditText>(R.id.emailValue).setText(email)
                    findViewById<EditText>(R.id.nameValue).run {
                        isEnabled = false
                        isFocusableInTouchMode = false
                        isFocusable = false
                        isLongClickable = false
                        setTextColor(resources.getColor(R.color.darkgreyColor))
                    }
                    findViewById<EditText>(R.id.mobileValue).run {
                        isEnabled = false
                        isFocusableInTouchMode = false
                        isFocusable = false
                        isLongClickable = false
                        setTextColor(resources.getColor(R.color.darkgreyColor))
                    }
                    findViewById<EditText>(R.id.emailValue).run {
                        isEnabled = false
                        isFocusableInTouchMode = false
                        isFocusable = false
                        isLongClickable = false
                        setTextColor(resources.getColor(R.color.darkgreyColor))
                    }
                    findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility = View.GONE
                    if (!checkDetails) {
                        val profileUUID = DHomeAccountController.profile.uuid.toString()
                        // When the found identity is the signed-in user's own profile, the screen
                        // closes without adding anything.
                        if (profileUUID == uuid) {
                            onBackPressed()
                        }
                        else {
                            // phone is compared with each whole entry of addedMemberArray. For
                            // ["60111", "60222"], phone "60111" matches an earlier entry and
                            // phone "60222" matches the last entry. Either match closes
                            // the screen without adding.
                            if (addedMemberArray.dropLast(1).any { it == phone }) {
                                onBackPressed()
                            }
                            else if (addedMemberArray.isNotEmpty() && addedMemberArray.last() == phone) {
                                onBackPressed()
                            }
                            else {
                                // An identity that passes every check is linked to the household
                                // using the current switch states.
                                selectedUUID = uuid!!
                                RetrofitListAPI.addMemberHouseHold(this, this, selectedUUID , findViewById<Switch>(R.id.managementBillSwitch).isChecked, findViewById<Switch>(R.id.utilityBillSwitch).isChecked, findViewById<Switch>(R.id.epassSwitch).isChecked, true)
                            }
                        }
                        break
                    }
                }
            }
            // One AddMemberHouseHold call is made per returned entry, each using that entry's
            // user_profile_uuid. For a single entry, that is a single link request.
            if (api == "AddIdentity") {
                val pojo = gson.fromJson<RetrofitPOJO>(responseBody, RetrofitPOJO::class.java)
                for (i in pojo.resource!!.indices) {
                    selectedUUID = pojo.resource!!.get(i).user_profile_uuid!!
                    RetrofitListAPI.addMemberHouseHold(this, this, selectedUUID , findViewById<Switch>(R.id.managementBillSwitch).isChecked, findViewById<Switch>(R.id.utilityBillSwitch).isChecked, findViewById<Switch>(R.id.epassSwitch).isChecked, true)
                }
            }
            if (api == "AddMemberHouseHold") {
                showToastMessage(getString(R.string.member_updated))
                onBackPressed()
            }
            if (api == "UpdateMemberHouseHold") {
                showToastMessage(getString(R.string.member_updated))
                onBackPressed()
            }
            if (api == "DeleteMemberHouseHold") {
                showToastMessage(getString(R.string.member_updated))
                onBackPressed()
            }
        }
        else {
            // A "message" field takes precedence over "error". If there is no error body, or
            // neither field is present, or the error body is not JSON, the shared handler runs
            // instead.
            if (response?.errorBody() != null) {
                // The error body is kept in the shared RetrofitListAPI.errorJson before parsing.
                // An invalid JSON body becomes an empty object, so neither field check matches.
                RetrofitListAPI.errorJson = response.errorBody()!!.string()
                val jsonObj = try { JSONObject(RetrofitListAPI.errorJson) } catch (e: JSONException) { JSONObject() }
                if (jsonObj.has("message")) {
                    showToastMessage(jsonObj.getString("message"))
                    return
                }
                if (jsonObj.has("error")) {
                    showToastMessage(jsonObj.getString("error"))
                    return
                }
            }
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    // Uses Android's EMAIL_ADDRESS pattern on the whole string, so an empty string or one with
    // surrounding text fails.
    private fun validateEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // These are static fields that the caller sets before opening the screen, and they keep their
    // values across instances until overwritten.
    companion object {
        var uuidMember: String? = ""
        var nameMember: String? = ""
        var mobileMember: String? = ""
        var emailMember: String? = ""
        var epassMember: Boolean? = false
        var mBillMember: Boolean? = false
        var uBillMember: Boolean? = false

        /**
         * Holds phone strings that the CheckIdentity response compares against the found
         * identity's phone to skip adding an existing member.
         */
        var addedMemberArray = ArrayList<String>()
        var deactivatedUUIDMemberArray = ArrayList<String>()
        var deactivatedMemberArray = ArrayList<String>()
    }
}
