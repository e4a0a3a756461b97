/*
 * Collects sign-up details, checks them as the user types, and sends a create-account request once
 * every check passes. Each text watcher recomputes its own flag, treats an empty IC or passport
 * field as valid again, and repaints the submit button from one combined gate; the submit click
 * tests that same gate. Country code and region come back through static fields on
 * ListCountryActivity and ListRegionActivity, which onResume reads after those screens close. On
 * submit, the IC and passport are AES-encrypted with values cut from a fresh UUID, login details
 * are stored for auto-login, and RetrofitListAPI reports back through onResponseAPI, which opens
 * the verification screen or a failure dialog. When the verification screen sets account_created,
 * the next onResume shows a success dialog.
 */
package com.melvonix.dhome.v2.createaccount

import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.LaunchActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.v2.listcountry.ListCountryActivity
import com.melvonix.dhome.v2.listregion.ListRegionActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.UUID
import java.util.regex.Pattern

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so passing this activity to
 * RetrofitListAPI.userCreateAccountAPI sends the result back to onResponseAPI below.
 */
class CreateAccountActivity :
    DHomeBaseActivity(),
    RetrofitCallAPI.CallBack {

    /**
     * Each add* flag records whether its field passes its check right now. All five, plus a
     * non-empty regionSelection, form the gate that both the button style and the submit click
     * test. They start false, so submit stays blocked until the name, phone and password fields
     * have each been typed into.
     */
    private var addName = false
    private var addPhone = false
    private var addPassword = false
    private var addIC = false
    private var addPassport = false
    /**
     * Region code copied from ListRegionActivity.getRegionCodeName in onResume. It is null until a
     * region is picked, and the gate also rejects an empty string.
     */
    private var regionSelection: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createaccount)
        StatusBarUtil
            .setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices keep the
        // default status bar icons over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val caligraphy = Calligrapher(this)
        caligraphy.setFont(this)
        val iconDown = findViewById<ImageView>(R.id.downArrow)
        changeIconColor(this, iconDown, R.color.darkgreyColor)
        // Resetting the shared flag here means a true value left from an earlier visit cannot make
        // onResume open the success dialog before this screen has sent anything.
        CreateAccountVerifyActivity.account_created = false

        findViewById<Button>(
            R.id.cancelButton
        ).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            }
        )

        findViewById<FrameLayout>(
            R.id.countryCodeFrameLayout
        ).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The chosen code is not returned as an activity result; onResume reads it
                    // from ListCountryActivity.getCountryCode when this screen comes back.
                    val intent = Intent(this@CreateAccountActivity, ListCountryActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                }
            }
        )

        findViewById<EditText>(
            R.id.nameEditText
        ).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    sequence = sequence.toString().toLowerCase()
                    // Any non-empty name passes, including text made only of spaces. The
                    // lowercasing above leaves the length unchanged for ordinary letters, and only
                    // the length is tested.
                    addName = sequence.length > 0
                    // An empty IC or passport field counts as valid
                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }
                    // This gate is repeated in every watcher and in the submit click, so a change
                    // to any rule must be made in every copy to keep the button style and the
                    // click behaviour in step.
                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }

                override fun afterTextChanged(sequence: Editable?) {
                }
            }
        )

        findViewById<TextInputEditText>(
            R.id.phoneEditText
        ).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(sequence: Editable?) {
                }

                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    sequence = sequence.toString().toLowerCase()
                    // The local number passes at 9 to 15 characters inclusive, counted before the
                    // country code is added. For example, 9 characters pass, while 8 or 16 fail;
                    // the first condition is already covered by the second.
                    addPhone = sequence.length > 0 && sequence.length >= 9 && sequence.length <= 15
                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }
                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }
            }
        )

        findViewById<EditText>(
            R.id.icEditText
        ).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    sequence = sequence.toString().toLowerCase()
                    // The IC passes only at exactly 12 characters, so 11 or 13 fail. The check
                    // that follows turns an empty field back to true, so clearing the IC removes
                    // it from the gate instead of blocking submit.
                    addIC = sequence.length > 0 && sequence.length == 12

                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }

                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }

                override fun afterTextChanged(sequence: Editable?) {
                }
            }
        )

        findViewById<EditText>(
            R.id.passportEditText
        ).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    sequence = sequence.toString().toLowerCase()

                    val password = Regex(".*[A-Z].*") //upper case
                    val string = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")

                    if (sequence.length > 0) {
                        var number = sequence.substring(0, 1)
                        number = number.toUpperCase()
                    }

                    // The passport passes at 8 to 13 characters with none of the listed symbols.
                    // For example, "A1234567" (8 characters) passes, "A123-4567" fails on the
                    // hyphen, and a 14-character value fails on length. Lowercasing first changes
                    // neither test.
                    addPassport =
                        sequence.length > 0 && sequence.length >= 8 && sequence.length <= 13 && !string.matcher(
                            sequence
                        ).find()

                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }

                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }

                override fun afterTextChanged(sequence: Editable?) {
                }
            }
        )

        findViewById<TextInputEditText>(
            R.id.passwordEditText
        ).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    // pass1 keeps the original case because the uppercase test needs it. The
                    // lowercased sequence is used only for its length.
                    val pass1 = sequence.toString()
                    sequence = sequence.toString().toLowerCase()
                    val pass2 = findViewById<TextInputEditText>(
                        R.id.passwordEditText2
                    ).text.toString()

                    val regexUpper = Regex(".*[A-Z].*") //upper case
                    val regexNumber = Regex(".*[0-9].*")
                    // The password needs 8 to 32 characters, an exact match with the confirmation
                    // field, at least one uppercase letter and at least one digit. For example,
                    // "Secret12" passes if the confirmation also reads "Secret12", "secret12"
                    // fails for lack of an uppercase letter, and "Secret1" fails at 7 characters.
                    // matches() tests the whole string, so each regex wraps its character class in
                    // .* to allow that class anywhere.
                    addPassword = sequence.length > 0 &&
                            sequence.length >= 8 &&
                            sequence.length <= 32 &&
                            (
                            pass1.equals(
                                pass2
                            )
                            ) &&
                            pass1.matches(regexUpper) &&
                            pass1.matches(
                                regexNumber
                            )
                    // Any space fails the password even when every other rule holds; for example,
                    // "Secret 12" is rejected.
                    if (pass1.contains(" ")) {
                        addPassword = false
                    }

                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }

                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }

                override fun afterTextChanged(sequence: Editable?) {
                }
            }
        )

        findViewById<TextInputEditText>(
            R.id.passwordEditText2
        ).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    @Suppress("NAME_SHADOWING")
                    var sequence = sequence
                    // Mirrors the first password watcher with the two fields swapped, so the match
                    // is checked again whichever field the user edits last.
                    val pass1 = sequence.toString()
                    sequence = sequence.toString().toLowerCase()
                    val pass2 = findViewById<TextInputEditText>(
                        R.id.passwordEditText
                    ).text.toString()

                    val regexUpper = Regex(".*[A-Z].*") //upper case
                    val regexNumber = Regex(".*[0-9].*")
                    addPassword = sequence.length > 0 &&
                            sequence.length >= 8 &&
                            sequence.length <= 32 &&
                            (
                            pass1.equals(
                                pass2
                            )
                            ) &&
                            pass1.matches(regexUpper) &&
                            pass1.matches(
                                regexNumber
                            )
                    if (pass1.contains(" ")) {
                        addPassword = false
                    }

                    if (findViewById<EditText>(
                            R.id.icEditText
                        ).text.toString().length == 0
                    ) {
                        addIC = true
                    }
                    if (findViewById<EditText>(
                            R.id.passportEditText
                        ).text.toString().length == 0
                    ) {
                        addPassport = true
                    }

                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background)
                    } else {
                        findViewById<Button>(R.id.submitButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    }
                }

                override fun afterTextChanged(sequence: Editable?) {
                }
            }
        )

        findViewById<Button>(
            R.id.submitButton
        ).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The gate is tested again here because the button is never disabled and only
                    // its background changes, so it can be clicked while the form is incomplete.
                    if (addName && addPhone && addPassword && addIC && addPassport && regionSelection != null && regionSelection!!.length > 0) {
                        val savedInfo = DBOthers(this@CreateAccountActivity)
                        // The existing selectedRegion record is removed before the new value is
                        // inserted, so the stored region is replaced rather than added a second
                        // time.
                        savedInfo.deleteRecord("selectedRegion")
                        if (regionSelection != null) {
                            savedInfo.insertRecord("selectedRegion", regionSelection!!)
                        } else {
                            savedInfo.insertRecord("selectedRegion", "MY")
                        }
                        savedInfo.close()

                        // Runs after the region record has been written and before the request is
                        // built.
                        LaunchActivity.RequestCode.updateBaseURL(this@CreateAccountActivity)

                        // Encryption parameters come from a random UUID that is sent along with the request
                        val uuid = UUID.randomUUID().toString()
                        // A UUID string is 36 characters, so uuid2 is 72 and uuid3 is 144.
                        // substring(0, 16) and substring(0, 32) are therefore just the first 16
                        // and 32 characters of uuid. These go to AESUtil.encrypt as its second and
                        // third arguments, while the plain uuid goes to the API call.
                        val uuid2 = uuid + uuid
                        val uuid3 = uuid2 + uuid2
                        val ic: String
                        val passport: String
                        val name: String = findViewById<EditText>(R.id.nameEditText).text.toString()
                        ic = findViewById<EditText>(R.id.icEditText).text.toString()
                        passport = findViewById<EditText>(R.id.passportEditText).text.toString()
                        // The country code is prepended without a plus sign. For example, code
                        // "60" and field "123456789" give "60123456789". The length check in the
                        // phone watcher covered only the field part.
                        val phone: String =
                            ListCountryActivity.getCountryCode + findViewById<TextInputEditText>(
                                R.id.phoneEditText
                            ).text.toString()
                        // Read from the confirmation field. Passing the gate already ensured it
                        // equals the first password field.
                        val password =
                            findViewById<TextInputEditText>(R.id.passwordEditText2).text.toString()

                        // An empty IC or passport is sent as an empty string instead of being
                        // encrypted. This matches the watchers, which count an empty field as
                        // valid.
                        val encryptedIC: String = if (ic.length > 0) {
                            AESUtil.encrypt(ic, uuid2.substring(0, 16), uuid3.substring(0, 32))
                        } else {
                            ""
                        }
                        val encryptedPassport: String = if (passport.length > 0) {
                            AESUtil.encrypt(
                                passport,
                                uuid2.substring(0, 16),
                                uuid3.substring(0, 32)
                            )
                        } else {
                            ""
                        }

                        // Phone, password and region are stored on LoginActivity's static fields
                        // before the request goes out. They are in place when the success dialog
                        // later sets LoginActivity.autoLogin.
                        LoginActivity.autoLoginIdentity = phone
                        LoginActivity.autoLoginPassword = password
                        LoginActivity.autoLoginRegion = regionSelection

                        // The full phone string fills two argument positions, and the result comes
                        // back through onResponseAPI with the api name this class checks for.
                        RetrofitListAPI.userCreateAccountAPI(
                            this@CreateAccountActivity,
                            this@CreateAccountActivity,
                            phone,
                            password,
                            name,
                            phone,
                            encryptedIC,
                            encryptedPassport,
                            uuid
                        )
                        // Ends the click after sending, so the messages below appear only when the
                        // gate failed.
                        return
                    }
                    // Each failed check shows its own toast in this order, so several toasts can
                    // queue from one click. An empty name on its own shows none.
                    if (!addPhone) {
                        showToastMessage(getString(R.string.create_account_error_phone))
                    }
                    if (!addPassword) {
                        showToastMessage(getString(R.string.create_account_error_password))
                    }
                    if (!addIC) {
                        showToastMessage(getString(R.string.create_account_error_ic))
                    }
                    if (!addPassport) {
                        showToastMessage(getString(R.string.create_account_error_passport))
                    }
                    if (regionSelection == null || regionSelection!!.length == 0) {
                        showToastMessage(getString(R.string.create_account_region))
                    }
                }
            }
        )

        findViewById<FrameLayout>(
            R.id.regionFrameLayout
        ).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // As with the country list, the chosen region comes back through
                    // ListRegionActivity.getRegionCodeName, which onResume reads and then clears.
                    val intent = Intent(this@CreateAccountActivity, ListRegionActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                }
            }
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the fade when leaving this screen, whether by the system back action, the cancel
        // button or the success dialog's button.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        // When no country was chosen, the default is written back into the shared static field.
        // The label, the submitted phone and account_phone in onResponseAPI then all use the same
        // code.
        if (ListCountryActivity.getCountryCode == null) {
            ListCountryActivity.getCountryCode = "60"
        }
        findViewById<TextView>(
            R.id.countryCodeTextView
        ).text = "+${ListCountryActivity.getCountryCode}"

        // Only these three codes get a display name. Any other code still sets regionSelection but
        // leaves the region label unchanged.
        if (ListRegionActivity.getRegionCodeName != null) {
            if (ListRegionActivity.getRegionCodeName.equals("MY")) {
                findViewById<TextView>(
                    R.id.regionTextInput
                ).text = "Malaysia"
            }
            if (ListRegionActivity.getRegionCodeName.equals("ID")) {
                findViewById<TextView>(
                    R.id.regionTextInput
                ).text = "Indonesia"
            }
            if (ListRegionActivity.getRegionCodeName.equals("VN")) {
                findViewById<TextView>(
                    R.id.regionTextInput
                ).text = "Vietnam"
            }
            regionSelection = ListRegionActivity.getRegionCodeName
            // Clearing the static field uses up the pick, so later resumes keep the current
            // regionSelection unless a new region is chosen. The button background is not
            // repainted here; it updates on the next text change, and the submit click tests
            // regionSelection directly.
            ListRegionActivity.getRegionCodeName = null
        }
        // account_created is tested for true and reset before the dialog opens, so returning to
        // this screen again does not show the dialog a second time.
        if (CreateAccountVerifyActivity.account_created != null && CreateAccountVerifyActivity.account_created == true) {
            CreateAccountVerifyActivity.account_created = false
            openAlertSuccess()
        }
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            // The body is read only to complete the success path, and both the response and its
            // body are asserted non-null. Any api name other than "UserCreateAccount" is ignored.
            val jsonResponse = response!!.body()!!.string()
            val gson = GsonBuilder().create()
            if (api.equals("UserCreateAccount")) {
                // Built from the phone field as it reads when the response arrives, using the same
                // code-plus-number form as the submitted phone.
                CreateAccountVerifyActivity.account_phone =
                    "${ListCountryActivity.getCountryCode}${findViewById<TextInputEditText>(
                        R.id.phoneEditText
                    ).text}"
                val intent = Intent(this@CreateAccountActivity, CreateAccountVerifyActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.fade_in,
                    R.anim.fade_out
                )
            }
        } else {
            // An OkHttp ResponseBody can be read only once, so the error text is kept in
            // RetrofitListAPI.errorJson for any later handling.
            if (response?.errorBody() != null) {
                RetrofitListAPI.errorJson = response.errorBody()!!.string()

                // A body that is not valid JSON becomes null, which sends it to the generic
                // handler below.
                val jObject = try {
                    JSONObject(RetrofitListAPI.errorJson)
                } catch (e: JSONException) {
                    null
                }
                // "message" wins over "error". For example, {"message":"A","error":"B"} shows A,
                // and a JSON object with neither key goes to the generic handler.
                if (jObject != null && jObject.has("message")) {
                    openAlertFailed(
                        jObject.getString("message")
                    )
                } else if (jObject != null && jObject.has("error")) {
                    openAlertFailed(
                        jObject.getString("error")
                    )
                } else {
                    RetrofitListAPI.onErrorResponseAPI(this, this, response)
                }
            } else {
                // A failure with no error body, including a null response, is left entirely to
                // RetrofitListAPI.onErrorResponseAPI.
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
            }
        }
    }

    private fun openAlertSuccess() {
        val layoutInflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = layoutInflater.inflate(
            R.layout.dialog_createaccount_success,
            findViewById<ViewGroup>(
                R.id.custom
            )
        )
        val caligraphy = Calligrapher(this)
        caligraphy.setViewFont(view)

        val button =
            view.findViewById<AppCompatButton>(
                R.id.alertButton
            )

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(view)
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // always sets the auto-login flag and leaves this screen.
        builder.setCancelable(false)

        val alertDialog: AlertDialog = builder.create()
        // The window background is changed only after show(). It is cast to InsetDrawable and made
        // fully transparent, so only the inflated layout is visible.
        alertDialog.show()
        (alertDialog.window?.decorView?.background as InsetDrawable).alpha = 0
        button.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.dismiss()
                    // The flag is set before going back, pairing with the identity, password and
                    // region stored on LoginActivity at submit time.
                    LoginActivity.autoLogin = true
                    onBackPressed()
                }
            }
        )
    }

    /**
     * Shows the server's message in the dialog's detailsTitle view. Both buttons only dismiss the
     * dialog and leave the form and flags untouched, so the user can edit the fields and submit
     * again.
     */
    private fun openAlertFailed(message: String) {
        val layoutInflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = layoutInflater.inflate(
            R.layout.dialog_createaccount_failed,
            findViewById<ViewGroup>(
                R.id.custom
            )
        )
        val caligraphy = Calligrapher(this)
        caligraphy.setViewFont(view)

        val button =
            view.findViewById<AppCompatButton>(
                R.id.alertButton
            )
        val cancelButton =
            view.findViewById<AppCompatButton>(
                io.dhome.android.R.id.cancelButton
            )
        // The text set here is the message taken from the error JSON, either its "message" or its
        // "error" value.
        view.findViewById<TextView>(
            io.dhome.android.R.id.detailsTitle
        ).text = message

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(view)
        // Not cancellable, like the success dialog, so the dialog closes only through one of its
        // two buttons.
        builder.setCancelable(false)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
        (alertDialog.window?.decorView?.background as InsetDrawable).alpha = 0
        cancelButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.dismiss()
                }
            }
        )
        button.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.dismiss()
                }
            }
        )
    }
}
