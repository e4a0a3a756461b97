/*
 * Signs a user in with an email address or a phone number plus a password, and routes the account
 * to setup, verification or home depending on its state. A phone entry gets the country code from
 * the static field that ListCountryActivity holds. The chosen region is written to DBOthers as
 * "selectedRegion", and LaunchActivity.RequestCode.updateBaseURL runs before any login or API
 * call. The login listener reads flags from the first USERPASS identity and then opens
 * SetupAccountActivity for a result, opens CreateAccountVerifyActivity, or finishes with
 * RESULT_OK. State moves between screens through static fields: the picker activities' code
 * fields, WebViewActivity's URL and title, and this class's companion auto-login fields.
 */
package com.melvonix.dhome.userprofile

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.identity.OrchestraIdentity
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.LaunchActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createaccount.CreateAccountActivity
import com.melvonix.dhome.v2.createaccount.CreateAccountVerifyActivity
import com.melvonix.dhome.v2.listcountry.ListCountryActivity
import com.melvonix.dhome.v2.listregion.ListRegionActivity
import com.melvonix.dhome.v2.onboarding.OnboardingActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.regex.Matcher
import java.util.regex.Pattern

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Acts as its own click listener and its own Retrofit callback, so button taps enter through
 * onClick and forgot-password API results come back through onResponseAPI.
 */
class LoginActivity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack {

    /**
     * Set in onResume from the region picker's static code. It stays null until a region is picked
     * while this instance is alive, and isCredentialsValid rejects null or empty, so no login
     * starts without a pick.
     */
    var regionSelection: String? = null
    /**
     * Holds the identity built in the forgot-password branch. onResponseAPI passes it again to the
     * follow-up forgot-password call, so it must stay unchanged until the status response arrives.
     */
    private var getIdentity: String? = null

    companion object {
        /**
         * Request code for SetupAccountActivity, matched in onActivityResult to read the new
         * password it returns.
         */
        const val ACCOUNT_SETUP_REQUEST = 1
        /**
         * When true at onResume, a login runs without input, using the three fields below.
         * onResume resets the flag first, so each setting triggers only one attempt.
         */
        var autoLogin = false
        /**
         * onResume applies !! to this field and to the password, so both must be non-null whenever
         * autoLogin is true. The self-register branch of performLogin fills them.
         */
        var autoLoginIdentity : String? = null
        var autoLoginPassword : String? = null
        /**
         * A null region falls back to "MY" when the auto-login stores the selected region.
         */
        var autoLoginRegion : String? = null
    }

    /**
     * Builds the screen, wires the click targets, and may stack onboarding on top of this
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_login)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We want dark status bar icons on login screen.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        // Resets the shared country code to "60" on every creation, which drops a code picked
        // earlier in the process.
        ListCountryActivity.getCountryCode = "60"

        findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        findViewById<Button>(R.id.forgotPasswordButton).setOnClickListener(this)
        findViewById<TextView>(R.id.tandc).setOnClickListener(this)
        findViewById<TextView>(R.id.privacy).setOnClickListener(this)
        findViewById<TextView>(R.id.registerButton).setOnClickListener(this)

        // The region field cannot be edited, focused or long-pressed, so its value only changes
        // through the region picker and onResume.
        findViewById<TextView>(R.id.regionTextInput).isEnabled = false
        findViewById<TextView>(R.id.regionTextInput).isFocusable = false
        findViewById<TextView>(R.id.regionTextInput).isFocusableInTouchMode = false
        findViewById<TextView>(R.id.regionTextInput).isLongClickable = false

        // Onboarding opens when the stored "onboardingJourney2" value is empty, and this activity
        // stays underneath it in the back stack.
        val dbOthers = DBOthers(this)
        val onboarding2 = dbOthers.getRecord("onboardingJourney2")
        dbOthers.close()
        if (onboarding2.isEmpty()) {
            val intent = Intent(this, OnboardingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // To make the down-arrow icon dark.
        val downArrowOnLogin: ImageView = findViewById(R.id.downArrow)
        // changeIconColor is given the colour resource darkgreyColor to tint the arrow.
        changeIconColor(this, downArrowOnLogin, R.color.darkgreyColor)


        /*********************************************************************************************
         * PICK REGION AND COUNTRY CODE CHOSEN BY USER.                                               *
         *********************************************************************************************/

        //Load list country activity
        val countryCodeFrameLayout = findViewById<FrameLayout>(R.id.countryCodeFrameLayout)
        // Opens the country list. The chosen code is read back from
        // ListCountryActivity.getCountryCode in onResume, not from an activity result.
        countryCodeFrameLayout.setOnClickListener {
            val intent = Intent(this, ListCountryActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        //listen for user login input; phone or email
        findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                val searchText = searchString.toString().lowercase()
                val checkEmptyString = Pattern.compile("[a-z]").matcher(searchText.lowercase())
                if (checkEmptyString.find()) {
                    val countryCodeFrameLayout = findViewById<FrameLayout>(R.id.countryCodeFrameLayout)
                    countryCodeFrameLayout.visibility = View.GONE
                }
                else {
                    val countryCodeFrameLayout = findViewById<FrameLayout>(R.id.countryCodeFrameLayout)
                    countryCodeFrameLayout.visibility = View.VISIBLE
                }

                // Empty input leaves the country-code box visible.
                if (searchText.isEmpty()) {
                    val countryCodeFrameLayout = findViewById<FrameLayout>(R.id.countryCodeFrameLayout)
                    countryCodeFrameLayout.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(searchString: Editable) {

            }
        })

        //Load list region activity
        val regionFrameLayout = findViewById<FrameLayout>(R.id.regionFrameLayout)
        // Opens the region list. The picked code comes back through
        // ListRegionActivity.getRegionCodeName, which onResume reads.
        regionFrameLayout.setOnClickListener {
            val intent = Intent(this, ListRegionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Runs on every return from the pickers, the verification screen and other screens. It applies
     * their static results here and may start the pending auto-login.
     */
    override fun onResume() {
        super.onResume()

        // Falls back to "60" if the shared code was cleared elsewhere. The field shows the code
        // with a "+" prefix, while login identities use the code without "+".
        if (ListCountryActivity.getCountryCode == null) ListCountryActivity.getCountryCode = "60"
        findViewById<TextView>(R.id.countryCodeTextView).text = "+" + ListCountryActivity.getCountryCode

        // Only "MY", "ID" and "VN" get a display name. Any other code still becomes
        // regionSelection, and the field keeps its old text.
        if (ListRegionActivity.getRegionCodeName != null) {
            if (ListRegionActivity.getRegionCodeName == "MY") findViewById<TextView>(R.id.regionTextInput).text = "Malaysia"
            if (ListRegionActivity.getRegionCodeName == "ID") findViewById<TextView>(R.id.regionTextInput).text = "Indonesia"
            if (ListRegionActivity.getRegionCodeName == "VN") findViewById<TextView>(R.id.regionTextInput).text = "Vietnam"
            regionSelection = ListRegionActivity.getRegionCodeName
            // The static is cleared after it is used, so a later resume without a new pick keeps
            // the current selection.
            ListRegionActivity.getRegionCodeName = null
        }


        /*********************************************************************************************
         * AUTOMATIC LOGIN ON COMPLETING ACCOUNT VERIFICATION.                                       *
         *********************************************************************************************/

        if (autoLogin) {
            // The flag is cleared before the asynchronous login, so a resume while the dialog
            // shows or the callback runs does not start a second login.
            autoLogin = false
            CreateAccountVerifyActivity.account_created = false
            val progressDialog = createProgressDialog(getString(R.string.empty), getString(R.string.message_signing_in))
            progressDialog.show()

            val dbOthers = DBOthers(this)

            // Delete then insert replaces the single "selectedRegion" record. This happens before
            // the base URL update and the login call that follow.
            dbOthers.deleteRecord("selectedRegion")
            if (autoLoginRegion != null) dbOthers.insertRecord("selectedRegion", autoLoginRegion!!)
            else dbOthers.insertRecord("selectedRegion", "MY")

            dbOthers.close()

            // Update base URL
            LaunchActivity.RequestCode.updateBaseURL(this)

            val dHomeAccountController = DHomeAccountController
            // The same loginWithEmail call handles phone identities, because the identity here is
            // the already-prefixed string saved by performLogin.
            dHomeAccountController.loginWithEmail(autoLoginIdentity!!, autoLoginPassword!!, object : IdentityDelegate.LoginListener {
                override fun onComplete(session: AuthSession?, authError: AuthError?) {
                    if (progressDialog.isShowing) progressDialog.dismiss()

                    if (authError != null) {
                        val errorType = authError.errorType
                        val errMsg = authError.message
                        // The message is chosen in order: UNKNOWN errors use the generic string
                        // resource, then any non-empty server message, then fixed text.
                        val throwable = when {
                            errorType == AuthError.ErrorType.UNKNOWN -> Error(getString(R.string.error_unknown_login))
                            !errMsg.isNullOrEmpty() -> Error(errMsg)
                            else -> Error("Please login back")
                        }

                        // When the error dialog closes, the password field is cleared and focused
                        // for another try.
                        showErrorDialog(throwable)
                            .setOnDismissListener {
                                findViewById<TextInputEditText>(R.id.passwordTextInput).text!!.clear()
                                findViewById<TextInputEditText>(R.id.passwordTextInput).requestFocus()
                            }
                        return
                    }

                    // A missing session with no error is treated as an unknown login failure.
                    if (session == null) {
                        val error = Error(getString(R.string.error_unknown_login))

                        showErrorDialog(error)
                            .setOnDismissListener {
                                findViewById<TextInputEditText>(R.id.passwordTextInput).text!!.clear()
                                findViewById<TextInputEditText>(R.id.passwordTextInput).requestFocus()
                            }
                        return
                    }

                    // All three flags come from the first USERPASS identity of AuthUser.current().
                    val isActivated = isActivated()
                    val isSelfRegisterUser = isSeftRegister()
                    val isResetPasswordState = isReset()

                    // Decision table: not activated and not self-registered, or any reset code,
                    // leads to setup. Not activated but self-registered leads to verification.
                    // Everything else leads to home. For example, activated=true with a reset code
                    // still goes to setup.
                    if ((!isActivated && !isSelfRegisterUser) || isResetPasswordState) {
                        launchAccountSetupScreen()
                    }
                    else if (!isActivated && isSelfRegisterUser) {
                        // User who doesn't have any Dhome iOT account

                        // The identity used for this auto-login is kept as is. These values feed
                        // the next auto-login after verification.
                        val fullPhoneNumber = autoLoginIdentity!!
                        // Only the identity and region are refreshed here. autoLoginPassword keeps
                        // the value stored by performLogin, so the next auto-login after
                        // verification reuses it.
                        CreateAccountVerifyActivity.account_phone = fullPhoneNumber
                        autoLoginIdentity = fullPhoneNumber
                        if (regionSelection == null) autoLoginRegion = "MY"
                        else autoLoginRegion = regionSelection
                        val intent = Intent(this@LoginActivity, CreateAccountVerifyActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    else {
                        quitActivityAndProceedToHomeFragment()
                    }
                }
            })
        }
    }

    /**
     * Records a "Sign In" screen view each time the activity becomes visible, including returns
     * from other screens.
     */
    override fun onStart() {
        super.onStart()
        trackScreenView("Sign In")
    }

    /**
     * SetupAccountActivity returns the new password under a fully qualified extra key. The
     * password is written into the field before performLogin, because performLogin reads the
     * password from that field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            ACCOUNT_SETUP_REQUEST -> {
                val newPassword = data?.getStringExtra("com.melvonix.dhome.userprofile.SetupAccountActivity.NEW_PASSWORD_ARG")

                // A cancelled setup or a missing password extra does nothing, and the user stays
                // on the form.
                if (resultCode == Activity.RESULT_OK && newPassword != null) {
                    // Account setup completed, proceed to login.
                    findViewById<TextInputEditText>(R.id.passwordTextInput).setText(newPassword)
                    performLogin()
                }
            }
        }
    }

    /**
     * Each branch compares the tapped view's id with an id looked up from the layout. A null view
     * matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            findViewById<Button>(R.id.loginButton).id -> {
                performLogin()
            }
            findViewById<Button>(R.id.forgotPasswordButton).id -> {

                // Do forgot password event tracking.
                trackEvent("Account", "Forgot Password", null, null)

                // Validates with isForgotPassword true, so only the identity is required, not a
                // password.
                if (!isCredentialsValid(true)) {
                    findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).requestFocus()
                    return
                }
                else {
                    var phoneNumberOrEmail = findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).text.toString()

				    // We determine if user enters phone number or email (which has lower case characters)
				    val phoneEmailText: Pattern = Pattern.compile("[a-z]")
				    val emailLowerCase: Matcher = phoneEmailText.matcher(phoneNumberOrEmail.lowercase())

				    // If user enters phone number, we prefix the phone number with user's selected country.
                    getIdentity = if (!emailLowerCase.find()) {
                        ListCountryActivity.getCountryCode + phoneNumberOrEmail
                    }
                    else {
                        phoneNumberOrEmail
                    }

                    // Insert selected region (dynamic URL switch).
                    val dbOthers = DBOthers(this)
                    dbOthers.deleteRecord("selectedRegion")
                    if (regionSelection != null) dbOthers.insertRecord("selectedRegion", regionSelection!!)
                    else dbOthers.insertRecord("selectedRegion", "MY")
                    dbOthers.close()

                    // Update base URL.
                    LaunchActivity.RequestCode.updateBaseURL(this)

                    // Call API
                    if (findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).text.toString().isNotEmpty()) {
                        // Starts the status lookup with this activity as the callback. The reply
                        // arrives in onResponseAPI, which chooses the forgot-password endpoint.
                        RetrofitListAPI.KBStatusAPI(this, this, getIdentity)
                    }
                    else {
                        showSimpleDialog(R.string.title_forgot_password,
                            R.string.message_empty_email, R.string.ok)
                    }
                }
            }
            // The URL and title are set on WebViewActivity's static fields before it starts, for
            // both the terms link and the privacy link.
            findViewById<TextView>(R.id.tandc).id -> {
                val browserIntent = Intent(this, WebViewActivity::class.java)
                WebViewActivity.webViewURL = getString(R.string.tandc_url_generic)
                WebViewActivity.webViewTitle = getString(R.string.tandc)
                startActivity(browserIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            findViewById<TextView>(R.id.privacy).id -> {
                val browserIntent = Intent(this, WebViewActivity::class.java)
                WebViewActivity.webViewURL = getString(R.string.privacy_url_generic)
                WebViewActivity.webViewTitle = getString(R.string.privacy)
                startActivity(browserIntent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            // Opens registration with CLEAR_TOP and a fade transition, like the picker screens.
            findViewById<TextView>(R.id.registerButton).id -> {
                val intent = Intent(this, CreateAccountActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    /**
     * Runs the manual login. It validates, shows progress, builds the identity, stores the region,
     * updates the base URL, and then calls loginWithEmail. The listener matches the auto-login
     * one, except that the self-register branch stores the credentials for the later auto-login.
     */
    private fun performLogin() {
        if (isCredentialsValid()) {
            val progressDialog = createProgressDialog(getString(R.string.empty), getString(R.string.message_signing_in))
            progressDialog.show()

            var emailOrPhone = findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).text.toString()

            // We determine if user enters phone number or email (which has lower case characters)
            val phoneEmailText: Pattern = Pattern.compile("[a-z]")
            val emailLowerCase: Matcher = phoneEmailText.matcher(emailOrPhone.lowercase())

            // If user enters phone number, we prefix the phone number with user's selected country.
            if (!emailLowerCase.find()) {
                // The prefix has no "+": code "60" and input "123456789" give "60123456789".
                emailOrPhone = ListCountryActivity.getCountryCode + emailOrPhone
            }

            // Insert selected region (dynamic URL switch).
            val dbOthers = DBOthers(this)
            dbOthers.deleteRecord("selectedRegion")
            if (regionSelection != null) dbOthers.insertRecord("selectedRegion", regionSelection!!)
            else dbOthers.insertRecord("selectedRegion", "MY")
            dbOthers.close()

            // Update base URL.
            LaunchActivity.RequestCode.updateBaseURL(this)

            val dHomeAccountController = DHomeAccountController
            // The password is read from the field when the call is made. The listener later reads
            // the field again when it stores the auto-login password.
            dHomeAccountController.loginWithEmail(emailOrPhone, findViewById<TextInputEditText>(R.id.passwordTextInput).text.toString(), object : IdentityDelegate.LoginListener {
                override fun onComplete(session: AuthSession?, authError: AuthError?) {
                    if (progressDialog.isShowing) progressDialog.dismiss()

                    if (authError != null) {
                        val errorType = authError.errorType
                        val errMsg = authError.message
                        val throwable = when {
                            errorType == AuthError.ErrorType.UNKNOWN -> Error(getString(R.string.error_unknown_login))
                            !errMsg.isNullOrEmpty() -> Error(errMsg)
                            else -> Error("Invalid email or phone number and/or password")
                        }

                        showErrorDialog(throwable)
                            .setOnDismissListener {
                                findViewById<TextInputEditText>(R.id.passwordTextInput).text!!.clear()
                                findViewById<TextInputEditText>(R.id.passwordTextInput).requestFocus()
                            }
                        return
                    }

                    if (session == null) {
                        val error = Error(getString(R.string.error_unknown_login))

                        showErrorDialog(error)
                            .setOnDismissListener {
                                findViewById<TextInputEditText>(R.id.passwordTextInput).text!!.clear()
                                findViewById<TextInputEditText>(R.id.passwordTextInput).requestFocus()
                            }
                        return
                    }

                    // Successful login and/or account setup completion.
                    val isActivated = isActivated()
                    val isSelfRegisterUser = isSeftRegister()
                    val isResetPasswordState = isReset()

                    if ((!isActivated && !isSelfRegisterUser) || isResetPasswordState) {
                        launchAccountSetupScreen()
                    }
                    else if (!isActivated && isSelfRegisterUser) {
                        // User who doesn't have any Dhome iOT account

                        val fullPhoneNumber = emailOrPhone
                        // The verify screen gets the identity, and the companion fields keep the
                        // identity, password and region. After verification, onResume can log in
                        // again with them once autoLogin is true.
                        CreateAccountVerifyActivity.account_phone = fullPhoneNumber
                        autoLoginIdentity = fullPhoneNumber
                        autoLoginPassword = findViewById<TextInputEditText>(R.id.passwordTextInput).text.toString()
                        if (regionSelection == null) autoLoginRegion = "MY"
                        else autoLoginRegion = regionSelection
                        val intent = Intent(this@LoginActivity, CreateAccountVerifyActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    else {
                        quitActivityAndProceedToHomeFragment()
                    }
                }
            })
        }
    }

    /**
     * Replaces the "resetPassword" record with an empty value, reports RESULT_OK to the caller,
     * and closes this screen.
     */
    internal fun quitActivityAndProceedToHomeFragment() {
        val dbOthers = DBOthers(this)
        dbOthers.deleteRecord("resetPassword")
        dbOthers.insertRecord("resetPassword", "")
        dbOthers.close()

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Checks run in a fixed order, and the first failure shows its dialog and returns false. The
     * order is region, then format, then blank fields. For example, "abc" with a region chosen
     * fails the format check, and "12345" becomes "6012345", which passes isGlobalPhoneNumber.
     */
    private fun isCredentialsValid(isForgotPassword: Boolean = false): Boolean {

        var emailOrPhone = findViewById<TextInputEditText>(R.id.emailOrPhoneTextInput).text.toString()

        // We determine if user enters phone number or email (which has lower case characters)
        val phoneEmailText: Pattern = Pattern.compile("[a-z]")
        val emailLowerCase: Matcher = phoneEmailText.matcher(emailOrPhone.lowercase())

        // If user enters phone number, we prefix the phone number with user's selected country.
        if (emailOrPhone.isNotBlank() && !emailLowerCase.find()) {
            // Non-blank input without letters is prefixed here, so for such input the phone
            // check below tests the prefixed value. Blank input is left for the blank checks.
            emailOrPhone = ListCountryActivity.getCountryCode + emailOrPhone
        }

        val isPhoneNumber = PhoneNumberUtils.isGlobalPhoneNumber(emailOrPhone)

        if (regionSelection.isNullOrEmpty()) {
            showSimpleDialog(R.string.title_required_fields,
                R.string.message_try_credentials_again_region, R.string.ok)
            return false
        }

        // Text that is neither a global phone number nor contains "@" is rejected, for example
        // "john". Empty input skips this check.
        if (emailOrPhone.isNotEmpty() && !isPhoneNumber && !emailOrPhone.contains("@")) {
            showSimpleDialog(R.string.error_title,
                R.string.message_invalid_format_email, R.string.ok)
            return false
        }

        // The forgot-password flow only needs an identity, while login also needs a non-blank
        // password.
        if (isForgotPassword) {
            if (emailOrPhone.isBlank()) {
                showSimpleDialog(R.string.title_forgot_password,
                    R.string.message_empty_email, R.string.ok)
                return false
            }
        }
        else {
            if (emailOrPhone.isBlank() || findViewById<TextInputEditText>(R.id.passwordTextInput).text!!.isBlank()) {
                showSimpleDialog(R.string.title_required_fields,
                    R.string.message_try_credentials_again, R.string.ok)
                return false
            }
        }
        return true
    }

    /**
     * Returns false when the first USERPASS identity is not an OrchestraIdentity or when the list
     * is empty. The !! throws if getExistingIdentities returns null.
     */
    internal fun isActivated() : Boolean {
        val userPassIdentities = AuthUser.current().getExistingIdentities(IdentityType.USERPASS)!!
        if (userPassIdentities.isNotEmpty()) {
            val identity = userPassIdentities[0]
            return if (identity is OrchestraIdentity) identity.isActivated
            else false
        }
        return false
    }

    /**
     * Uses the same lookup as isActivated, but reads isSelfRegister from the first identity.
     */
    internal fun isSeftRegister() : Boolean {
        val userPassIdentities = AuthUser.current().getExistingIdentities(IdentityType.USERPASS)!!
        if (userPassIdentities.isNotEmpty()) {
            val identity = userPassIdentities[0]
            return if (identity is OrchestraIdentity) identity.isSelfRegister
            else false
        }
        return false
    }

    /**
     * True only when reset_code is non-empty and is not the literal text "null". For example,
     * reset_code "null" gives false and "A1" gives true.
     */
    internal fun isReset() : Boolean {
        val userPassIdentities = AuthUser.current().getExistingIdentities(IdentityType.USERPASS)!!
        if (userPassIdentities.isNotEmpty()) {
            val identity = userPassIdentities[0]
            return if (identity is OrchestraIdentity) {
                if (identity.reset_code != null &&
                        !identity.reset_code.isNullOrEmpty() &&
                        identity.reset_code != "null") true
                else false
            }
            else false
        }
        return false
    }

    /**
     * Passes the current field password as the old password, and the result returns to
     * onActivityResult under ACCOUNT_SETUP_REQUEST.
     */
    internal fun launchAccountSetupScreen() {
        val intent = Intent(this, SetupAccountActivity::class.java).apply {
            putExtra("com.melvonix.dhome.userprofile.SetupAccountActivity.OLD_PASSWORD_ARG", findViewById<TextInputEditText>(R.id.passwordTextInput).text.toString())
        }
        startActivityForResult(intent, ACCOUNT_SETUP_REQUEST)
    }

    /**
     * Both steps of the forgot-password chain report here, told apart by the api name. Any
     * exception on the success path ends in a toast.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string, and the !! calls throw into the catch below if
            // the response or its body is null.
            val responseBody = response!!.body()!!.string()

            try {
                if (api == "UMSStatus") {
                    val notificationArray = gson.fromJson(responseBody, RetrofitPOJO::class.java)
                    // migration_status "100" sends the request to the KB forgot-password endpoint.
                    // Any other value, or null, sends it to the regular one, with the identity
                    // kept in getIdentity.
                    if (notificationArray.migration_status != null && notificationArray.migration_status == "100") RetrofitListAPI.KBForgotPasswordAPI(this, this, getIdentity)
                    else RetrofitListAPI.forgotPasswordAPI(this, this, getIdentity)
                }

                // Both forgot-password endpoints confirm success with the same instruction dialog.
                if (api == "KBForgotPassword") showSimpleDialog(R.string.title_forgot_password,
                    R.string.message_send_forgot_password_instruction, R.string.ok)
                if (api == "ForgotPassword") showSimpleDialog(R.string.title_forgot_password,
                    R.string.message_send_forgot_password_instruction, R.string.ok)

            } catch (e: Exception) {
                showToastMessage("Failed to get response")
            }
        } else {
            try {
                // The error body is stored in RetrofitListAPI.errorJson and then parsed. Either a
                // "message" or an "error" key shows the same not-found dialog and returns.
                val jsonString = response!!.errorBody()!!.string()

                RetrofitListAPI.errorJson = jsonString
                val doc = JSONObject(RetrofitListAPI.errorJson)

                if (doc.has("message")) {
                    val errorMsg = doc.getString("message")
                    showSimpleDialog(R.string.title_forgot_password,
                        R.string.message_no_exist_email_or_phone, R.string.ok)
                    return
                }

                if (doc.has("error")) {
                    val errorMsg = doc.getString("error")
                    showSimpleDialog(R.string.title_forgot_password,
                        R.string.message_no_exist_email_or_phone, R.string.ok)
                    return
                }
            } catch (e: Exception) {
            }

            // Reached when neither key exists or when reading or parsing the error body throws.
            // The generic RetrofitListAPI handler then gets the raw response.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
}
