package com.melvonix.dhome.v2.retrofitv2

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.ErrorActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class RetrofitListAPI {

    companion object {

        /**
         * One-shot gate for the gated toasts below. Each one resets it to false, so a caller sets
         * it to true before a request to allow at most one such toast. The top-level "message"
         * toast and the raw "error" toast ignore it.
         */
        var showErrorMessage = false
        var errorMessage = true
        /**
         * Raw error body of the latest failed response. It is shared by every caller of this
         * companion.
         */
        var errorJson = "{}"

        /**
         * Every request builds a new service from RetrofitClient. The parking calls use their own
         * clients through the two factories below.
         */
        private fun createService(context: Context): RetrofitInterface {
            val retrofit = RetrofitClient.getClient(context)
            return retrofit.create(RetrofitInterface::class.java)
        }

        private fun createParkingService(context: Context): RetrofitInterface {
            val retrofit = RetrofitClient.getParkingClient(context)
            return retrofit.create(RetrofitInterface::class.java)
        }

        private fun createLoginParkingService(context: Context): RetrofitInterface {
            val retrofit = RetrofitClient.getParkingLoginClient(context)
            return retrofit.create(RetrofitInterface::class.java)
        }

        /**
         * Error handler
         * Shows the error of a failed response as a toast.
         * A blacklisted token opens the error screen and finishes [activity].
         * The error may sit at the top level or inside an "error" string holding JSON.
         * */
        fun onErrorResponseAPI(context: Context, activity: Activity, responses:Response<ResponseBody>?){
            if (responses?.errorBody() != null) {

                try {
                    // ResponseBody.string() consumes the body, so it can only be read once. The
                    // text is kept in errorJson so it can still be read after this call.
                    this.errorJson =responses.errorBody()!!.string()


                    val jObject = JSONObject(this.errorJson)

                    // "code" is checked before "message", so a booking conflict or blacklisted
                    // token never shows the server's message text.
                    if (jObject.has("code")) {

                        val errorCode = jObject.getString("code")

                        if(errorCode=="INVALID_BOOKING_TIME"){
                            if (showErrorMessage) {
                                showErrorMessage = false
                                BaseMarketplace.showToastMessage(context, "This slot already booked")
                            }
                            // Returns even when the gate is closed, so a repeated conflict stays
                            // silent instead of falling through to the generic failure toast.
                            return
                        }

                        if(errorCode=="TOKEN_BLACKLISTED"){
                            // Starts the error screen before finishing the activity, so the user
                            // lands there rather than on the previous screen.
                            ErrorActivity.startActivity(context, context.getString(R.string.message_no_membership))
                            activity.finish()
                            return
                        }

                    }

                    if (jObject.has("message")) {

                        val message = jObject.getString("message")

                        BaseMarketplace.showToastMessage(context, message)
                        return

                    }

                    // "error" is read as a string and parsed a second time. For example,
                    // {"error":"{\"message\":\"X\"}"} toasts X, subject to the gate.
                    if (jObject.has("error")) {
                        val errorObject = jObject.getString("error")

                        // If the "error" string is not JSON, the exception is swallowed here and
                        // the raw string is toasted below.
                        try {

                            val errorObjectRes = JSONObject(errorObject)

                            if (errorObjectRes.has("code")) {

                                val errorCode = errorObjectRes.getString("code")

                                if(errorCode=="INVALID_BOOKING_TIME"){
                                    if (showErrorMessage) {
                                        showErrorMessage = false
                                        BaseMarketplace.showToastMessage(context, "This slot already booked")
                                    }
                                    return
                                }

                                if(errorCode=="TOKEN_BLACKLISTED"){
                                    ErrorActivity.startActivity(context, context.getString(R.string.message_no_membership))
                                    activity.finish()
                                    return
                                }

                            }

                            if (errorObjectRes.has("message")) {

                                val errorMessage = errorObjectRes.getString("message")

                                if (showErrorMessage){
                                    showErrorMessage = false
                                    BaseMarketplace.showToastMessage(context, errorMessage)
                                }
                                return

                            }
                        }catch (e:Exception){

                        }


                        // Also reached when the nested JSON has neither a handled code nor a
                        // message. The string is shown verbatim, whatever the gate says.
                        BaseMarketplace.showToastMessage(context, errorObject)
                        return
                    }


                } catch (e: Exception) {

                }
            }

            // Reached when there is no error body, the body is not JSON, or the body has only an
            // unhandled code and no "message" or "error".
            if (showErrorMessage) {
                showErrorMessage = false
                BaseMarketplace.showToastMessage(context, "Failed to get response")
            }
            return
        }

        /**
         * Shows the message of a failed parking response; on 401 the parking session is reconnected.
         * */
        fun onParkingErrorResponseAPI(context: Context, callBack: RetrofitCallAPI.CallBack, responses:Response<ResponseBody>?){
            if (responses?.errorBody() != null) {

                // This read sits outside the try, which catches only JSONException, so an
                // IOException from the read reaches the caller.
                val errorJson = responses.errorBody()!!.string()

                try {

                    val jObject = JSONObject(errorJson)

                    if (jObject.has("message")) {

                        val message = jObject.getString("message")

                        BaseMarketplace.showToastMessage(context, message)
                    }

                    responses.code()

                    // The 401 check runs after parsing, so a non-JSON 401 body never triggers
                    // reConnnectAPI. A JSON 401 body shows its message first.
                    if (responses.code() == 401) {
                        reConnnectAPI(context, callBack, true, DHomeAccountController.getProfile().phone)
                    }

                } catch (jEx: JSONException) {

                }
            }
        }

        /**
         * Invalidate the Firebase token on the server and log out of parking
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun signoutAPI(context: Context, callBack: RetrofitCallAPI.CallBack) {
            try {

                val prefs_token =
                    context.getSharedPreferences("FirebaseFile", Context.MODE_PRIVATE)
                val token_uuid = prefs_token.getString("firebase_uuid", "")

                val data = JSONObject()
                data.put("is_valid", "0")

                // Round-tripping through text turns the org.json object into the Gson JsonObject
                // that the service methods take as a body.
                val jsonParser = JsonParser()
                val jsonObject = jsonParser.parse(data.toString()).asJsonObject

                val ri = createService(context)
                val call = ri.remove_token(token_uuid!!, jsonObject)

                RetrofitCallAPI(context, callBack, call, "Logout", true)

                // Issued right after the token call is handed to RetrofitCallAPI, not from its
                // callback, so it does not depend on that call's result.
                logoutParkingAPI(context,callBack,true)

            } catch (ex: Exception) {
                throw(ex)
            }
        }

        fun changePasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, old_challenge:String, challenge:String, userIdentityID:String) {
            try {

                val data = JSONObject()
                data.put("old_challenge", old_challenge)
                data.put("challenge", challenge)

                val jsonParser = JsonParser()
                val jsonObject = jsonParser.parse(data.toString()).asJsonObject

                val ri = createService(context)

                val call = ri.password(userIdentityID, jsonObject)

                RetrofitCallAPI(context, callBack, call, "ChangePassword", true)


            } catch (ex: Exception) {
                throw(ex)
            }
        }
        /**
         * Get the user profile matching the filter
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun profileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean){
            val ri = createService(context)

            val related = ""
            val sortBy = ""
            // Page "0" with one record per page returns only the first profile that matches the
            // filter.
            val page = "0"
            val perPage = "1"

            val call = ri.profile_list(filter, related, "", sortBy, page, perPage)
            RetrofitCallAPI(context, callBack, call, "ProfileList",progress)
        }

        /**
         * Get list of supported residence
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun residenceAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String?){
            val ri = createService(context)

            // A null uuid sends an empty filter. unitsAPI, by contrast, still excludes deleted
            // rows when uuid is null.
            val filter = if(uuid!=null) "((deleted_at is null) AND (uuid="+uuid+"))" else ""
            val related = "files_by_cover_photo,application_forms_by_residence_uuid,residence_assistance_apps_by_residence_uuid,fr_server_types_by_residence_frs,fr_groups_by_residence_uuid,user_application_form_uuid"

            val call = ri.residences(filter, related)
            RetrofitCallAPI(context, callBack, call, "Residences", false)
        }
/**
         * Get units
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun unitsAPI(context: Context,  callBack: RetrofitCallAPI.CallBack, uuid:String?) {
            val ri = createService(context)

            // Soft-deleted units (deleted_at set) are always filtered out.
            val filter = if(uuid!=null) "((deleted_at is null) AND (uuid="+uuid+"))" else "((deleted_at is null))"
            val related = "files_by_cover_photo"

            val call = ri.units(filter, related)
            RetrofitCallAPI(context, callBack, call, "Units", false)
        }

        fun officeUnitAPI(context: Context, callBack: RetrofitCallAPI.CallBack,filter:String,progress:Boolean) {
            val ri = createService(context)

            val filterBy = filter
            // Sorted by block, then owner name within a block.
            val sortBy = "block ASC,owner_name ASC"
            val related = "residence_unit_memberships_by_unit_uuid"
            val isArray = "true"
            val page = "0"
            // The page size of 10000 lets one request return the whole list without paging.
            val perPage = "10000"

            val call = ri.office_unit(filterBy,sortBy,related,isArray,page,perPage)
            RetrofitCallAPI(context, callBack, call, "OfficeUnit",progress)
        }

        fun buildingListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,filter:String,progress:Boolean) {
            val ri = createService(context)

            val filterBy = filter
            val sortBy = ""
            val related = "blocks_by_residence_uuid"
            val isArray = "true"
            val page = "0"
            val fields = "uuid,name,type"
            val perPage = "10000"

            val call = ri.building(filterBy,sortBy,related,isArray,page,fields,perPage)
            RetrofitCallAPI(context, callBack, call, "BuildingList",progress)
        }

        fun requestAsStaffAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                              residence_uuid:String,
                              user_profile_uuid:String,
                              staff_id:String,
                              work_email:String,
                              office_number:String,
                              block_uuid:String,
                              block_name:String,
                              job_title:String
        ) {
            try {
                val data = JSONObject()
                data.put("residence_uuid", residence_uuid)
                data.put("user_profile_uuid", user_profile_uuid)
                data.put("staff_id", staff_id)
                data.put("work_email", work_email)
                data.put("office_number", office_number)
                data.put("block_uuid", block_uuid)
                data.put("block_name", block_name)
                data.put("job_title", job_title)

                this.errorMessage = true

                val jsonParser = JsonParser()
                val jsonObject = jsonParser.parse(data.toString()).asJsonObject

                val ri = createService(context)
                val call = ri.request_as_staff(jsonObject)

                RetrofitCallAPI(context, callBack, call, "RequestAsStaff", true)


            } catch (ex: Exception) {
                throw(ex)
            }


        }

        /**
         * Get list of school
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun schoolAPI(context: Context, callBack: RetrofitCallAPI.CallBack){
            val ri = createService(context)

            val uuid = DHomeAccountController.getProfile().uuid.toString()
            val filter = "((deleted_at is null) AND (parent_uuid="+uuid+"))"

            val related = "files_by_cover_photo"

            val call = ri.schools(filter, related)
            RetrofitCallAPI(context, callBack, call, "Schools", false)
        }

        fun allUnitAPI(context: Context, callBack: RetrofitCallAPI.CallBack,uuid:String?) {
            val ri = createService(context)

            // The uuid matches either the unit's own uuid or its membership_uuid.
            val filter = if(uuid!=null) "((deleted_at is null) AND ((uuid="+uuid+") OR (membership_uuid="+uuid+")))" else "((deleted_at is null))"

            val call = ri.all_units(filter)
            RetrofitCallAPI(context, callBack, call, "AllUnits", false)
        }

        fun yearListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,progress:Boolean,uuid:String) {
            val ri = createService(context)

            val call = ri.year_list(uuid)
            RetrofitCallAPI(context, callBack, call, "YearList", progress)
        }

        fun classListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,progress:Boolean,uuid:String) {
            val ri = createService(context)

            val call = ri.class_list(uuid)
            RetrofitCallAPI(context, callBack, call, "ClassList", progress)
        }

        /**
         * Send the selected unit to the first-time update endpoint
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun updateFirstTimeAPI(context: Context, callBack: RetrofitCallAPI.CallBack,progress:Boolean) {
            val data = JSONObject()
            // If no unit is selected and this returns null, org.json leaves unit_uuid out of the
            // body.
            data.put("unit_uuid", HomeFragment.getSelectedUnitUUID())

            val jsonParser = JsonParser()
            val jsonObject = jsonParser.parse(data.toString()).asJsonObject

            val ri = createService(context)
            val call = ri.update_first_time(jsonObject)
            RetrofitCallAPI(context, callBack, call, "UpdateFirstTime",progress)
        }

        /**
         * Get one page of visitors, newest first
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun visitorTotalAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean, totalString:String, page:Int){
            val ri = createService(context)

            val filterBy = filter
            val sortBy = "start_time DESC"
            val related = "user_profiles_by_user_profile_uuid,residences_by_residence_uuid,residence_units_by_unit_uuid,files_by_photo,visitor_pass_scans_by_visitor_uuid"
            val isArray = "true"
            val page = page.toString()
            // Ten visitors per page. The caller picks the page number, and totalString is passed
            // as the callback tag instead of a fixed name.
            val perPage = "10"

            val call = ri.visitors(filterBy,sortBy,related,isArray,page,perPage)
            RetrofitCallAPI(context, callBack, call, totalString,progress)
        }

        /**
         * Subscribe to a notification channel
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun subscribeChannelAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String, interest_type:String, interest_uuid:String,progress:Boolean) {
            val data = JSONObject()
            data.put("type", "string")
            // org.json removes a key that is put with a null value, so the request body carries no
            // "related" field.
            data.put("related", null)
            data.put("interest_type", interest_type)
            data.put("interest_uuid", interest_uuid)

            val jsonParser = JsonParser()
            val jsonObject = jsonParser.parse(data.toString()).asJsonObject

            val ri = createService(context)
            val call = ri.subscribe_channel(uuid, jsonObject)
            RetrofitCallAPI(context, callBack, call, "SubscribeChannel",progress)
        }
    }
}
