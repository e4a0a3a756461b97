package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds and sends list, profile, verification, household, QR and marketplace requests.
 */
class RetrofitListAPI {

    /**
     * Each method builds its body, creates a service, and hands the call to RetrofitCallAPI. The
     * string passed there is the tag the callback receives.
     */
    companion object {

        fun UMSStatusAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_UMSStatus
            val jsonBody = JSONObject()
            // A null phone is not written as JSON null; org.json leaves the key out, so the body
            // is then empty.
            jsonBody.put("phone", phone)
            // The string round trip turns the org.json object into the Gson JsonObject that the
            // service methods take. Every request below repeats this step.
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_status(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSStatus",showProgress = false)
        }
        fun KBStatusAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_UMSStatus
            val jsonBody = JSONObject()
            jsonBody.put("phone", phone)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_status(gsonObject)
            // Same endpoint, tag and body as UMSStatusAPI; only the progress flag differs. A
            // callback cannot tell the two apart by tag.
            RetrofitCallAPI(context,callBack,call,"UMSStatus",showProgress = true)
        }
        @Throws(JSONException::class)
        fun KBForgotPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_kb_forgot_password
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            // The type is fixed to "userpass"; only the identifier changes between calls.
            jsonBody.put("type", "userpass")
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.kb_forgot_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"KBForgotPassword",showProgress = true)
        }
        @Throws(JSONException::class)
        fun forgotPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_ForgotPassword
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            // Same body as KBForgotPasswordAPI, but it goes to forgot_password under its own tag.
            jsonBody.put("type", "userpass")
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.forgot_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"ForgotPassword",showProgress = true)
        }
        fun UMSPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, challenge: String?){
            //api_UMSPassword
            val name = DHomeAccountController.profile.name
            val phone = DHomeAccountController.profile.phone
            val uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            jsonBody.put("challenge", challenge)
            jsonBody.put("fullName", name)
            // The same challenge value is sent under both challenge and verifyChallenge.
            jsonBody.put("verifyChallenge", challenge)
            jsonBody.put("user_profile_uuid", uuid)
            jsonBody.put("type", "string")
            // errorMessage is set only by the UMS password, verify, verify-again and merge
            // requests, and nothing here sets it back to false. It stays set for any request that
            // follows.
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSPassword",showProgress = true)
        }
        fun UMSVerifyAPI(context: Context, callBack: RetrofitCallAPI.CallBack, otp: String?, token: String?){
            //api_UMSVerify
            val phone = DHomeAccountController.profile.phone
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            jsonBody.put("otp", otp)
            jsonBody.put("token", token)
            jsonBody.put("flag", true)

            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_verify(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSVerify",showProgress = true)
        }
        fun UMSVerifyAgainAPI(context: Context, callBack: RetrofitCallAPI.CallBack, token: String?){
            //api_UMSVerify_Again
            val phone = DHomeAccountController.profile.phone
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            jsonBody.put("token", token)
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_verify_again(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSVerifyAgain",showProgress = true)
        }
        fun UMSMergeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, challenge: String?){
            //api_UMSMerge
            val phone = DHomeAccountController.profile.phone
            val uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            // Unlike UMSPasswordAPI, merge sends the challenge once and no fullName.
            jsonBody.put("challenge", challenge)
            jsonBody.put("user_profile_uuid", uuid)
            jsonBody.put("type", "string")
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_merge(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSMerge",showProgress = true)
        }
        fun homeQR(context: Context, callBack: RetrofitCallAPI.CallBack, progress : Boolean) {
            // Runs before the selected residence and unit UUIDs are read. Moving it after those
            // reads would send the values they held before the refresh.
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            //api_HOME_QR_code
            val jsonBody = JSONObject()
            jsonBody.put("residenceUuid", residence_uuid)
            // org.json drops a key when put is given null, so when no unit is selected
            // ("no_unit_uuid") the body carries no unitUuid key at all, not a JSON null.
            if (unit_uuid == "no_unit_uuid") jsonBody.put("unitUuid", null) else jsonBody.put("unitUuid", unit_uuid)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.create_home_qr(gsonObject)
            RetrofitCallAPI(context,callBack,call,"HomeQR",progress)
        }
        fun visitorQR(
            context: Context, callBack: RetrofitCallAPI.CallBack,
            visitor_uuid: String, visitor_type_uuid: String,
            startTime: Long, endTime: Long, progress: Boolean) {
            //api_VISITOR_QR_code
            val jsonBody = JSONObject()
            // Keys here are snake_case, while homeQR uses camelCase (residenceUuid, unitUuid).
            // Each request keeps its own spelling.
            jsonBody.put("visitor_uuid", visitor_uuid)
            jsonBody.put("visitor_type_uuid", visitor_type_uuid)
            jsonBody.put("start_time", startTime)
            // An endTime of zero or below leaves end_time out of the body. start_time is always
            // sent.
            if (endTime > 0) jsonBody.put("end_time", endTime)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.create_visitor_qr(gsonObject)
            RetrofitCallAPI(context, callBack, call, "VisitorQR", progress)
        }
        fun addAccessCard(context: Context, callBack: RetrofitCallAPI.CallBack,
                          visitor_uuid: String, visitor_type_uuid: String, progress : Boolean) {
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            //api_Add_Access_Card
            val jsonBody = JSONObject()
            jsonBody.put("visitor_uuid", visitor_uuid)
            jsonBody.put("visitor_type_uuid", visitor_type_uuid)
            jsonBody.put("residence_uuid", residence_uuid)
            // As in homeQR, the "no_unit_uuid" marker leads to put with null, which leaves
            // unit_uuid out of the body rather than sending a JSON null.
            if (unit_uuid == "no_unit_uuid") jsonBody.put("unit_uuid", null) else jsonBody.put("unit_uuid", unit_uuid)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.add_visitor_access_card(gsonObject)
            RetrofitCallAPI(context,callBack,call,"AddAccessCard",progress)
        }

        fun deletememberHouseHold(context: Context, callBack: RetrofitCallAPI.CallBack, user_profile_uuid: String, progress: Boolean){
            //api_deleteMemberHouseHold
            val service = createService(context)
            // No body is built; the member's uuid is the only argument to the call.
            val call = service.delete_member_household(user_profile_uuid)
            RetrofitCallAPI(context,callBack,call,"DeleteMemberHouseHold",progress)
        }
        fun updateMemberHouseHold(context: Context, callBack: RetrofitCallAPI.CallBack,
                                  user_profile_uuid: String,
                                  manage_management_bills: Boolean,
                                  manage_utility_bills: Boolean,
                                  manage_visitors: Boolean, progress: Boolean){
            //api_UpdateMemberHouseHold
            val jsonBody = JSONObject()
            jsonBody.put("manage_management_bills", manage_management_bills)
            jsonBody.put("manage_utility_bills", manage_utility_bills)
            jsonBody.put("manage_visitors", manage_visitors)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            // The target household member goes as a separate argument. The body holds only the
            // three permission flags.
            val call = service.update_household(user_profile_uuid, gsonObject)
            RetrofitCallAPI(context, callBack, call, "UpdateMemberHouseHold", progress)
        }
        fun residentHouseHold(context: Context, callBack: RetrofitCallAPI.CallBack, user_profile_uuid: String, resident: Boolean, progress: Boolean){
            //api_ResidentHouseHold
            val jsonBody = JSONObject()
            when {
                // This sends the same value as resident; both branches write is_resident.
                resident -> jsonBody.put("is_resident", true)
                else -> jsonBody.put("is_resident", false)
            }
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            // Uses the same update_household call as updateMemberHouseHold, but the body holds
            // only is_resident.
            val call = service.update_household(user_profile_uuid, gsonObject)
            RetrofitCallAPI(context,callBack,call,"ResidentHouseHold",progress)
        }
        fun phoneListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter : String, progress: Boolean){
            //api_PhoneList
            val service = createService(context)
            // Sorted by category, then by name. The other arguments are fixed positional strings.
            val call = service.contacts(filter,"category ASC,name ASC","residences_by_residence_uuid","","0","10000")
            RetrofitCallAPI(context,callBack,call,"PhoneList", progress)
        }
        fun editProfileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, name: String, email: String,phone: String, progress: Boolean) {
            //api_EditProfile
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            jsonBody.put("user_profile_uuid", user_profile_uuid)
            jsonBody.put("name", name)
            jsonBody.put("email", email)
            jsonBody.put("phone", phone)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.profile(gsonObject)
            RetrofitCallAPI(context, callBack, call, "EditProfile", progress)
        }
        fun walkthroughListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, residenceUUID: String, progress: Boolean) {
            //api_WalkthroughList
            val service: RetrofitInterface = createService(context)
            val call = service.walkthrough(residenceUUID)
            RetrofitCallAPI(context, callBack, call, "WalkthroughList", progress)
        }

        /* ------- MP section -------*/
        fun mpCategoriesAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            //api_MPCategories
            val service = createService(context)
            val call = service.mp_categories(filter,"name ASC","files_by_icon_file_uuid","true","0","10000")
            RetrofitCallAPI(context, callBack, call, "MPCategories", progress)
        }

        fun mpProductAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            //api_MPProduct
            val service = createService(context)
            // The empty second argument is where the other list calls pass a sort string, so no
            // ordering is requested here.
            val call = service.mp_products(filter,"","files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options,mp_group_buy_orders_by_product_uuid,mp_stores_by_store_uuid,mp_stores","true","0","10000")
            RetrofitCallAPI(context, callBack, call, "MPProduct", progress)
        }
    }
}
