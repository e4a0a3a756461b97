package com.melvonix.dhome.v2.dashboard

import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import java.util.Locale

class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    /**
     * Shared by every HomeFragment instance; values live as long as the process and are lost when
     * it is killed.
     */
    companion object {
        var TWILIO_IDENTITY = ""
        /**
         * Built once, when the class is first loaded, by appending "accessToken" to the production
         * Twilio base URL.
         */
        val TWILIO_ACCESS_TOKEN_SERVER_URL = BaseConfig.PRODTWILIOURL() + "accessToken"
        var TWILIO_PUSH_SID: String? = BaseConfig.PRODTWILIOPUSHSID()
        var TWILIO_ACCESS_TOKEN = ""
        var TWILIO_REG_ACCESS_TOKEN :String?= null
        var firstTimeRefresh:Boolean = false
        var selectedProgressRefresh:Boolean = false

        var selectedUUID:String? = null
        var selectedResidenceUUID:String? = null
        var selectedResidenceName:String? = null
        var selectedUnitUUID:String? = null
        var selectedUnitName:String? = null
        var selectedBlockUUID:String? = null
        var selectedBlockName:String? = null
        var selectedFloorUUID:String? = null
        var selectedFloorName:String? = null
        var permissionManageVisitor:Boolean = true
        var permissionManageBill:Boolean = true
        var permissionManageUtility:Boolean = true
        var permissionManageBooking:Boolean = true
        var permissionManageHousehold:Boolean = true

        var menuArray: ArrayList<String> = ArrayList<String>()
        var emergencyNumber:String? = null

        var kipleResidenceEnabled:Boolean = false
        var kipleOfficeEnabled:Boolean = false
        var kipleBuildingEnabled:Boolean = false
        var kipleMallEnabled:Boolean = false
        var kipleSchoolEnabled:Boolean = false
        var delivery_enabled:Boolean = false
        var user_fr_enabled:Boolean = false
        var visitor_fr_enabled:Boolean = false
        var formVisitorComing:Boolean = false
        var formVisitorStatus:Boolean = false
        var formVisitorMessage: String? = null
        var formApplication:Boolean = false
        var formApplicationStatus:Boolean = false
        var formApplicationMessage: String? = null
        var formResidenceUnit:Boolean = false
        var formResidenceUnitStatus:Boolean = false
        var formResidenceUnitMessage: String? = null
        var defaultGuestRegister:Boolean = false
        var push_subscription:Boolean = false
        var getrefreshApp:Boolean = false
        var kliveParking:Boolean = false
        var kparkParking:Boolean = false
        var kliveParkLimit:Long? = 0
        var klivehdfEnabled:Boolean? = null
        var klivehealthcodeEnabled:Boolean? = null

        var residenceMarketPlace:Boolean? = null
        var sql_accounting_enabled: Boolean? = null
        var visitor_onetime_enabled: Boolean? = null
        var access_card_control:Boolean = false
        var access_falco_user:Boolean = false
        var access_falco_visitor:Boolean = false
        var access_falco_booking:Boolean = false

    }

    /**
     * Asynchronous: only a success listener is attached, so if the FCM instance ID lookup fails,
     * no Twilio registration is attempted and no message is shown.
     */
    private fun registerForCallInvites() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(OnSuccessListener { instanceIdResult ->
                val fcmToken = instanceIdResult.token
                // Reads TWILIO_ACCESS_TOKEN when the FCM token arrives, not when this method is
                // called, so a token set in the meantime is used.
                Voice.register(HomeFragment.TWILIO_ACCESS_TOKEN, Voice.RegistrationChannel.FCM, fcmToken, registrationListener()!!)
            })
    }

    private fun registrationListener(): RegistrationListener? {
        return object : RegistrationListener {
            override fun onRegistered(accessToken: String, fcmToken: String) {
                // Holds the access token that registered successfully, so it stays null until the
                // first success.
                HomeFragment.TWILIO_REG_ACCESS_TOKEN = accessToken
            }

            override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                // Cleared so a token from an earlier successful registration is not left behind
                // after a failure.
                HomeFragment.TWILIO_REG_ACCESS_TOKEN = null
                val message = String.format(
                    Locale.US,
                    "Registration Error: %d, %s",
                    error.errorCode,
                    error.message
                )
                // Incoming calls cannot reach this device until registration succeeds.
                showToastMessage("Error register call service. Unable to receive calls")
            }
        }
    }
}
