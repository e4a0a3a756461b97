/*
 * Collects a car plate and a mobile number, checks both locally, then asks the server for an OTP
 * before opening the plate verification screen. The next button runs goToVerificationStep, which
 * validates the input, prefixes "60" to the number and sends the OTP request with this activity as
 * callback. onResponseAPI handles the reply: on an "OTP" success it writes the plate and number
 * into VerifyLicensePlateActivity's companion fields and starts that screen, so those fields are
 * set before the launch. Other replies go to the shared parking error handler.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_add_licenseplate.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class AddLicensePlateActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * These hold the last submitted values across the request; goToVerificationStep assigns them
     * and onResponseAPI reads them later when passing them on.
     */
    companion object {
        private lateinit var carPlateNumber: String
        private lateinit var mobileNumber: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_add_licenseplate)
        StatusBarUtil.setTransparent(this)

        // The light status bar flag exists only from API 23, and it makes the status bar icons
        // dark over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        backTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        titleTextView.text = getString(R.string.add_license_plate)

        // The field holds the number without its leading "60", which is added back before the
        // request; for example "60123456789" shows as "123456789".
        if (DHomeAccountController.profile.phone != null) {
            mobile_number_et.setText(DHomeAccountController.profile.phone!!.removePrefix("60"))
        }

        next_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToVerificationStep()
            }
        })
    }

    private fun goToVerificationStep() {
        // Spaces are removed before checking, so "WXY 1234" becomes "WXY1234".
        carPlateNumber = car_plate_et.text.toString().replace(" ", "")
        mobileNumber = mobile_number_et.text.toString()

        if (carPlateNumber.isEmpty()) {
            showToastMessage(getString(R.string.enter_license_plate_number))
            return
        }

        if (!validateCarplateForAlphnumeric(carPlateNumber)) {
            showToastMessage(getString(R.string.enter_valid_license_plate_number))
            return
        }

        if (mobileNumber.isEmpty()) {
            showToastMessage(getString(R.string.enter_mobile_number))
            return
        }

        // The number must have at least 9 characters before the prefix, so "12345678" is rejected.
        if (mobileNumber.length < 9) {
            showToastMessage(getString(R.string.enter_valid_mobile_number))
            return
        }

        // The companion field itself is reassigned, so VerifyLicensePlateActivity later receives
        // the prefixed value.
        mobileNumber = "60" + mobileNumber
        RetrofitListAPI.otpAPI(this@AddLicensePlateActivity, this@AddLicensePlateActivity, true, mobileNumber)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Re-runs validation and resends the OTP using whatever the fields hold now.
     */
    private fun refreshPage() {
        goToVerificationStep()
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            // The body can be read only once, so it is turned into a string before parsing; the
            // "!!" assumes a successful reply always carries a body.
            val responseString = response!!.body()!!.string()

            try {
                val objectReceived = JSONObject(responseString)
                // Either reply shape counts as success: a boolean "success" set to true, or a
                // "status" string equal to "success".
                if ((objectReceived.has("success") && objectReceived.getBoolean("success")) ||
                    (objectReceived.has("status") && objectReceived.getString("status") == "success")) {
                    if (api == "OTP") {
                        VerifyLicensePlateActivity.license_plate = carPlateNumber
                        VerifyLicensePlateActivity.phone_number = mobileNumber

                        val verifyLicensePlateActivity = Intent(this@AddLicensePlateActivity, VerifyLicensePlateActivity::class.java)
                        // If VerifyLicensePlateActivity is already in the task, the activities
                        // above it are closed and it is brought to the front.
                        verifyLicensePlateActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(verifyLicensePlateActivity)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else if (api == "ReconnectPark") {
                        refreshPage()
                    }
                } else {
                    RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
                }
            } catch (e: JSONException) {
                // A reply that is not JSON has no error body, so the parking error handler would
                // show nothing.
                showToastMessage(getString(R.string.error_jsonexception))
            }
        } else {
            // A failed call without an error body produces no message at all.
            if (response?.errorBody() != null) {
                val responseError = response.errorBody()!!
                val errorString = responseError.string()

                try {
                    val errorObject = JSONObject(errorString)

                    var message: String = ""

                    // The server message is shown as a toast only when the error JSON has one; the
                    // parking error handler below still runs even if parsing fails.
                    if (errorObject.has("message")) {
                        message = errorObject.getString("message")
                        BaseMarketplace.showToastMessage(this, message)
                    }

                    response.code()
                    response.code()
                } catch (e: JSONException) {
                }

                RetrofitListAPI.onParkingErrorResponseAPI(this@AddLicensePlateActivity, this@AddLicensePlateActivity, response)
            }
        }
    }

    /**
     * Requires at least one uppercase letter A–Z and at least one digit anywhere, and a trimmed
     * length of at least 2. For example "ABC123" passes, "abc123" fails because lowercase is not
     * matched, and "1234" fails.
     */
    fun validateCarplateForAlphnumeric(value: String): Boolean {
        val PATTERN_ALPHABET = ".*[A-Z]+.*"
        val PATTERN_NUMERIC = ".*[0-9]+.*"

        // matches() has to cover the whole string, so the surrounding ".*" lets the letter or
        // digit appear at any position.
        val regexAphabets = Regex(PATTERN_ALPHABET)
        val patternAlphabets: Boolean = regexAphabets.matches(value)

        val regexNumerics = Regex(PATTERN_NUMERIC)
        val patternNumerics: Boolean = regexNumerics.matches(value)

        if (value.trim { it <= ' ' }.length < 2) return false
        if (!patternAlphabets || !patternNumerics) return false

        return true
    }

}
