/*
 * Builds the app's REST requests: each companion method gathers its arguments plus shared state
 * (the HomeFragment selections, the signed-in profile, and fields of a few activities) and turns
 * them into a Retrofit Call. Most JSON bodies are built with org.json, turned into text, and
 * re-parsed by Gson's JsonParser into the JsonObject or JsonArray the RetrofitInterface methods
 * take. Each call is then passed, with a string tag and the caller's callback, to RetrofitCallAPI
 * or MarketPlaceCallAPI. Four clients are used: the main one, the parking one, the parking login
 * one and the marketplace one. Builders that read the selected residence and unit usually call
 * SetupActivity.refreshUUID first, and treat the unit value no_unit_uuid as having no unit. The
 * two error handlers read a failed response's error body, show its message as a toast, and for
 * some codes open the error screen or reconnect parking.
 */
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
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import com.melvonix.dhome.v2.utils.AESUtil
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import org.json.JSONArray
import com.melvonix.dhome.v2.createmessage.CreateMessageDiscussionActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import com.google.gson.JsonElement
import retrofit2.Call
import com.melvonix.android.framework.authenticate.AuthUser
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingUtil
import com.google.firebase.iid.FirebaseInstanceId
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import java.util.UUID

/**
 * Holds no instance state. Every request builder and the shared error fields live in the companion
 * object, so callers use RetrofitListAPI.methodName(...) without creating an instance.
 */
class RetrofitListAPI {

    /**
     * Companion members are shared by the whole process. The three fields below are read and
     * written by whichever screen's request last touched them, so their values carry over between
     * unrelated calls.
     */
    companion object {

        /**
         * Gates several toasts in onErrorResponseAPI. Those branches show their text only while
         * this is true, and set it back to false when they do, so one arming yields at most one
         * such toast until something sets it true again.
         */
        var showErrorMessage = false
        /**
         * Starts as true and is set to true again by the staff request, password, verification,
         * merge, sign-up, OTP and parking OTP builders just before they pass on their calls.
         * onErrorResponseAPI never reads it; that method uses its own local of the same name.
         */
        var errorMessage = true
        /**
         * Holds the raw error body text of the last response parsed by onErrorResponseAPI. Starts
         * as an empty JSON object. The text is kept because an OkHttp ResponseBody can be read
         * only once, so nothing else can get the text back from the response afterwards.
         */
        var errorJson = "{}"

        /**
         * Builds the RetrofitInterface proxy on the main client from RetrofitClient.getClient.
         * Retrofit.create makes a new proxy on every call, so no service instance is cached here
         * and each builder pays that small cost again.
         */
        private fun createService(context: Context): RetrofitInterface {
            val retrofit = RetrofitClient.getClient(context)
            return retrofit.create(RetrofitInterface::class.java)
        }

        /**
         * Same as createService, but on RetrofitClient.getParkingClient. The car plate list,
         * lock/unlock, OTP, bind, update, delete, ticket and parking plate edit calls are built on
         * this client.
         */
        private fun createParkingService(context: Context): RetrofitInterface {
            val retrofit = RetrofitClient.getParkingClient(context)
            return retrofit.create(RetrofitInterface::class.java)
        }

        /**
         * Uses RetrofitClient.getParkingLoginClient. Only reConnnectAPI and logoutParkingAPI build
         * their calls through this helper.
         */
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
            // A null response, or one without an error body, has nothing to parse. Control then
            // drops to the generic fallback toast at the end of the method.
            if (responses?.errorBody() != null) {

                try {
                    // string() consumes the body, so the text is saved in errorJson right away.
                    // Calling errorBody()!!.string() again on the same response would not return
                    // the same text.
                    this.errorJson =responses.errorBody()!!.string()


                    // A body that is not a JSON object throws here. The outer catch swallows it,
                    // and the method then falls through to the generic fallback toast.
                    val jObject = JSONObject(this.errorJson)

                    // The top-level code checks run before the message check, so these two codes
                    // win over a message in the same body. Any other code value falls through to
                    // the message and error checks below.
                    if (jObject.has("code")) {

                        val errorCode = jObject.getString("code")

                        // Example: the body {"code":"INVALID_BOOKING_TIME"} shows the fixed slot
                        // text only if showErrorMessage is armed. The method returns either way,
                        // so no other toast follows for that body.
                        if(errorCode=="INVALID_BOOKING_TIME"){
                            if (showErrorMessage) {
                                showErrorMessage = false
                                BaseMarketplace.showToastMessage(context, "This slot already booked")
                            }
                            return
                        }

                        // A blacklisted token ends the current screen. The error screen is started
                        // with the membership string resource, then the activity passed in is
                        // finished, and the method returns without a toast.
                        if(errorCode=="TOKEN_BLACKLISTED"){
                            ErrorActivity.startActivity(context, context.getString(R.string.message_no_membership))
                            activity.finish()
                            return
                        }

                    }

                    // A top-level message is shown whatever showErrorMessage holds, and the flag
                    // is left as it was. So this branch can toast even when the flag is disarmed.
                    if (jObject.has("message")) {

                        val message = jObject.getString("message")

                        BaseMarketplace.showToastMessage(context, message)
                        return

                    }

                    // The error field is read as a string that may itself hold JSON. For example,
                    // an error value whose text is {"message":"Bad"} is parsed a second time just
                    // below.
                    if (jObject.has("error")) {
                        val errorObject = jObject.getString("error")

                        try {

                            // If the error string is not JSON this throws. The empty catch
                            // swallows it, and the raw string is then shown as the toast after the
                            // try block.
                            val errorObjectRes = JSONObject(errorObject)

                            // These are the same two codes as at the top level, handled the same
                            // way, but only when they sit inside the nested error object.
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

                            // Unlike the top-level message, this nested message is shown only
                            // while showErrorMessage is armed. The method returns either way, so
                            // the raw error string is never shown when a nested message exists.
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


                        // Reached when the error string is not JSON, or is JSON with neither a
                        // handled code nor a message. For example, {"error":"Session expired"}
                        // shows Session expired as a toast whether or not the flag is armed.
                        BaseMarketplace.showToastMessage(context, errorObject)
                        return
                    }


                } catch (e: Exception) {

                }
            }

            // Fallback for a missing body, a body that cannot be parsed, or a JSON body with no
            // handled code, message or error key. It shows at most once per arming of
            // showErrorMessage.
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
            // Only failed responses that carry an error body are handled. A null response or a
            // missing body does nothing here, not even a toast and not the 401 reconnect.
            if (responses?.errorBody() != null) {

                // The body is read once into a local, not into the shared errorJson field, so this
                // handler leaves onErrorResponseAPI's saved text unchanged.
                val errorJson = responses.errorBody()!!.string()

                try {

                    // A body that is not JSON throws JSONException. It is caught here so the 401
                    // check after the try still runs.
                    val jObject = JSONObject(errorJson)

                    if (jObject.has("message")) {

                        val message = jObject.getString("message")

                        // The parking message is shown every time. showErrorMessage is neither
                        // read nor changed anywhere in this handler.
                        BaseMarketplace.showToastMessage(context, message)
                    }

                    responses.code()

                } catch (jEx: JSONException) {

                }

                // The 401 check runs after parsing, so a JSON 401 body shows its message first.
                // A non-JSON 401 body still triggers reConnnectAPI.
                if (responses.code() == 401) {
                    // Reconnects with progress shown and the profile phone as the username. The
                    // same callBack is passed on, so the reconnect result comes back to this
                    // caller under the ReconnectPark tag.
                    reConnnectAPI(context, callBack, true, DHomeAccountController.profile.phone)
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

                // The FirebaseFile preferences hold firebase_uuid, which mpFirebaseAPI writes when
                // it registers a push token. That uuid is the path argument of the remove_token
                // call below.
                val prefs_token =
                    context.getSharedPreferences("FirebaseFile", Context.MODE_PRIVATE)
                // With no stored uuid the default is an empty string, so the !! below passes and
                // the path argument is empty rather than null.
                val token_uuid = prefs_token.getString("firebase_uuid", "")

                val data = JSONObject()
                // is_valid is sent as the string 0. It pairs with the string 1 that mpFirebaseAPI
                // sends when it registers the same uuid.
                data.put("is_valid", "0")

                val jsonParser = JsonParser()
                val jsonObject = jsonParser.parse(data.toString()).asJsonObject

                val ri = createService(context)
                val call = ri.remove_token(token_uuid!!, jsonObject)

                // Both calls share the caller's callback. The token call is tagged Logout and the
                // parking call is tagged LogoutParking, so the callback can tell the two results
                // apart.
                RetrofitCallAPI(context, callBack, call, "Logout", true)

                // Runs right after the token call is handed over, without waiting for its result.
                // It also deletes the stored parking token once its own call is built.
                logoutParkingAPI(context,callBack,true)

            } catch (ex: Exception) {
                throw(ex)
            }
        }

        /**
         * Sends the caller's old and new challenge values to the password endpoint for
         * userIdentityID, always with progress shown. The strings are put into the body exactly as
         * passed, and the result comes back tagged ChangePassword.
         */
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
            // Page 0 with a page size of 1 asks for only the first profile that matches filter.
            // related, sort and the third list argument are all left empty.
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

            // Example: uuid abc gives ((deleted_at is null) AND (uuid=abc)). A null uuid sends an
            // empty filter, so unlike unitsAPI no deleted_at condition is applied at all.
            val filter = if(uuid!=null) "((deleted_at is null) AND (uuid="+uuid+"))" else ""
            // Related tables joined into each residence row, passed as one comma-separated string:
            // cover photo files, application forms, assistance apps and the other listed
            // relations.
            val related = "files_by_cover_photo,application_forms_by_residence_uuid,residence_assistance_apps_by_residence_uuid,fr_server_types_by_residence_frs,fr_groups_by_residence_uuid,user_application_form_uuid"

            val call = ri.residences(filter, related)
            // Progress is never shown for this lookup, whatever the caller wants. The rows come
            // back under the Residences tag.
            RetrofitCallAPI(context, callBack, call, "Residences", false)
        }
/**
         * Get units
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun unitsAPI(context: Context,  callBack: RetrofitCallAPI.CallBack, uuid:String?) {
            val ri = createService(context)

            // A null uuid still removes deleted rows through ((deleted_at is null)). A given uuid
            // narrows the list to that one unit.
            val filter = if(uuid!=null) "((deleted_at is null) AND (uuid="+uuid+"))" else "((deleted_at is null))"
            val related = "files_by_cover_photo"

            val call = ri.units(filter, related)
            RetrofitCallAPI(context, callBack, call, "Units", false)
        }

        fun officeUnitAPI(context: Context, callBack: RetrofitCallAPI.CallBack,filter:String,progress:Boolean) {
            val ri = createService(context)

            val filterBy = filter
            // Rows are sorted by block, then owner name, with memberships joined. Page 0 with size
            // 10000 fetches the whole list in one request, and isArray is passed as the text true.
            val sortBy = "block ASC,owner_name ASC"
            val related = "residence_unit_memberships_by_unit_uuid"
            val isArray = "true"
            val page = "0"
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
            // fields limits each building row to uuid, name and type. This interface method takes
            // fields before perPage, unlike the other list calls here, which end with page and
            // perPage.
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
                // All eight arguments are copied into the body under their own names. They are
                // non-null Strings, so none of the keys is dropped by JSONObject.put.
                val data = JSONObject()
                data.put("residence_uuid", residence_uuid)
                data.put("user_profile_uuid", user_profile_uuid)
                data.put("staff_id", staff_id)
                data.put("work_email", work_email)
                data.put("office_number", office_number)
                data.put("block_uuid", block_uuid)
                data.put("block_name", block_name)
                data.put("job_title", job_title)

                // Set before the call is built, so the flag is already true when RetrofitCallAPI
                // receives the call.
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

            // The current profile uuid is used as parent_uuid, so only schools whose parent_uuid
            // equals the signed-in profile are listed. Deleted rows are excluded.
            val uuid = DHomeAccountController.profile.uuid.toString()
            val filter = "((deleted_at is null) AND (parent_uuid="+uuid+"))"

            val related = "files_by_cover_photo"

            val call = ri.schools(filter, related)
            RetrofitCallAPI(context, callBack, call, "Schools", false)
        }

        fun allUnitAPI(context: Context, callBack: RetrofitCallAPI.CallBack,uuid:String?) {
            val ri = createService(context)

            // Example: uuid X gives ((deleted_at is null) AND ((uuid=X) OR (membership_uuid=X))),
            // which matches either the unit id or the membership id. A null uuid keeps only the
            // deleted_at check.
            val filter = if(uuid!=null) "((deleted_at is null) AND ((uuid="+uuid+") OR (membership_uuid="+uuid+")))" else "((deleted_at is null))"

            val call = ri.all_units(filter)
            RetrofitCallAPI(context, callBack, call, "AllUnits", false)
        }

        fun yearListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,progress:Boolean,uuid:String) {
            val ri = createService(context)

            // uuid goes straight into year_list unchanged. The caller decides whether progress is
            // shown, and the result is tagged YearList.
            val call = ri.year_list(uuid)
            RetrofitCallAPI(context, callBack, call, "YearList", progress)
        }

        fun classListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,progress:Boolean,uuid:String) {
            val ri = createService(context)

            // Same shape as yearListAPI, but on class_list with the ClassList tag.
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
            // The unit is read from HomeFragment without calling refreshUUID first. A null
            // selection leaves unit_uuid out of the body, because JSONObject.put removes a key
            // when given null.
            data.put("unit_uuid", HomeFragment.selectedUnitUUID)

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
            // Newest start_time first, ten rows per page, at the page index the caller passes.
            // Visitor profile, residence, unit, photo and pass scans are joined.
            val sortBy = "start_time DESC"
            val related = "user_profiles_by_user_profile_uuid,residences_by_residence_uuid,residence_units_by_unit_uuid,files_by_photo,visitor_pass_scans_by_visitor_uuid"
            val isArray = "true"
            val page = page.toString()
            val perPage = "10"

            val call = ri.visitors(filterBy,sortBy,related,isArray,page,perPage)
            // The tag is the caller's totalString, not a fixed name, so different screens can send
            // the same query and handle the results in different callback branches.
            RetrofitCallAPI(context, callBack, call, totalString,progress)
        }

        /**
         * Subscribe to a notification channel
         * @param context context from the main activity
         * @param callBack Call back to the main activity
         * */
        fun subscribeChannelAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String, interest_type:String, interest_uuid:String,progress:Boolean) {
            val data = JSONObject()
            // type holds the literal word string, not a value taken from the arguments.
            data.put("type", "string")
            // Putting null removes the related key, so the body ends up with only type,
            // interest_type and interest_uuid.
            data.put("related", null)
            data.put("interest_type", interest_type)
            data.put("interest_uuid", interest_uuid)

            val jsonParser = JsonParser()
            val jsonObject = jsonParser.parse(data.toString()).asJsonObject

            val ri = createService(context)
            val call = ri.subscribe_channel(uuid, jsonObject)
            RetrofitCallAPI(context, callBack, call, "SubscribeChannel",progress)
        }

        // Visitor and message calls of the companion object: each builds a JSON request body
        // and sends it through Retrofit.

        fun visitorRevokeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String?) {

                val body = JSONObject()
                // Only status REVOKED is sent, and the visitor is chosen by the uuid path
                // argument. A null uuid makes the !! below throw before any call is built.
                body.put("status", "REVOKED")

                // Type to JSonObject
                val jsonParser = JsonParser()
                // The cast to JsonObject always succeeds here, because the parsed text comes from
                // a JSONObject.
                val jo = jsonParser.parse(body.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.visitorRevoke(uuid!!,jo)
                RetrofitCallAPI(context, callBack, call, "VisitorRevoked", false)

        }

        fun visitorCategoryList(context: Context, callBack: RetrofitCallAPI.CallBack) {
                // The selections are read without refreshUUID. A null residence or unit drops that
                // key from the body.
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID

                val body = JSONObject()
                body.put("unitUuid", unitUUID)
                body.put("residenceUuid", residenceUUID)

                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.category_visitor(jo)
                // Progress is always shown for the category list, and the result is tagged
                // VisitorCategory.
                RetrofitCallAPI(context, callBack, call, "VisitorCategory", true)

        }

        fun createVisitor(context: Context, callBack: RetrofitCallAPI.CallBack, json: JsonObject, progress:Boolean) {

                // The caller's Gson object is sent unchanged. This builder adds no fields of its
                // own.
                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.create_visitor(json)
                RetrofitCallAPI(context, callBack, call, "CreateVisitor", progress)

        }

        fun visitorDetailsAPI(context: Context, callBack: RetrofitCallAPI.CallBack, getID:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)
                // Example: getID v1 gives ((deleted_at is null) AND (uuid = v1)), with spaces
                // around the equals sign. The request asks for page 0 with size 10000 and joins
                // pass scans and the unit.
                val filter = "((deleted_at is null) AND (uuid = "+getID+"))"

                val call= retrofitInterface.visitors_details(filter,"","visitor_pass_scans_by_visitor_uuid,residence_units_by_unit_uuid","true", "0", "10000")
                RetrofitCallAPI(context, callBack, call, "VisitorDetails", progress)

        }

        fun visitoruploadFileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,filePart: MultipartBody.Part, progress:Boolean) {

                val retrofitInterface = this.createService(context)

                // The same uuid fills both of the interface's first two arguments. filePart is the
                // multipart file the caller has already built.
                val call = retrofitInterface.visitor_upload_file(uuid,uuid,filePart)
                RetrofitCallAPI(context, callBack, call, "UploadFile", progress)

        }

        fun revokeVisitorQRCodeAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack, visitor_uuid: String
        ) {

                val body = JSONObject()
                body.put("visitor_uuid", visitor_uuid)

                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.revoke_visitor_qr(jo)
                // Tagged RevokeQR, the same tag revokeBookingQRCodeAPI uses. A callback shared by
                // both screens therefore cannot tell them apart by tag alone.
                RetrofitCallAPI(context, callBack, call, "RevokeQR", false)

        }

        fun visitorDetailsUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,startTime:String,endTime:String, typeUuid:String, category:String, repeatType:String,repeatEndDate:String,walkingPhoto:String,remarks:String,attach_image_enabled:Boolean?,add_visitor_allowed:Boolean?) {
                val body = JSONObject()



                // date and start_time both carry startTime, so the server receives the same value
                // under two keys.
                body.put("date", startTime)
                body.put("start_time", startTime)
                body.put("end_time", endTime)
                body.put("visitor_type_uuid", typeUuid)
                body.put("category", category)
                body.put("repeat_type", repeatType)
                body.put("end_repeat_pass_date", repeatEndDate)
                body.put("remarks", remarks)

                // Each null visitor detail in the shared CreateVisitorDetailsActivity fields is
                // replaced with an empty string. These lines write back to those fields, so any
                // later reader also sees empty strings instead of null.
                if (CreateVisitorDetailsActivity.visitorName == null) CreateVisitorDetailsActivity.visitorName = ""
                if (CreateVisitorDetailsActivity.visitorMobile == null) CreateVisitorDetailsActivity.visitorMobile = ""
                if (CreateVisitorDetailsActivity.visitorCarPlate == null) CreateVisitorDetailsActivity.visitorCarPlate = ""
                if (CreateVisitorDetailsActivity.visitorCompany == null) CreateVisitorDetailsActivity.visitorCompany = ""
                if (CreateVisitorDetailsActivity.visitorEmail == null) CreateVisitorDetailsActivity.visitorEmail = ""
                if (CreateVisitorDetailsActivity.visitorICPassort == null) CreateVisitorDetailsActivity.visitorICPassort = ""
                if (CreateVisitorDetailsActivity.visitorFaceURL == null) CreateVisitorDetailsActivity.visitorFaceURL = ""
                if (CreateVisitorDetailsActivity.visitorFaceID == null) CreateVisitorDetailsActivity.visitorFaceID = ""

                // Full visitor details are sent only when add_visitor_allowed is true and a
                // visitor name exists. After the defaults above the name is never null, so the
                // test comes down to the flag and a non-empty name.
                if(add_visitor_allowed!=null && add_visitor_allowed && CreateVisitorDetailsActivity.visitorName!=null && CreateVisitorDetailsActivity.visitorName!!.isNotEmpty()){

                    // refreshUUID runs before the residence is read, because the passport step
                    // below derives its encryption arguments from that residence uuid.
                    SetupActivity.refreshUUID(context)
                    val residenceUUID = HomeFragment.selectedResidenceUUID
                    val unitUUID = HomeFragment.selectedUnitUUID
                    // Salt = residenceUUID
                    var passportToSend = ""
                    if(CreateVisitorDetailsActivity.visitorICPassort!=null && CreateVisitorDetailsActivity.visitorICPassort!!.isNotEmpty()) {
                        // Example: for residence uuid R, saltInput is R+R and salt is R+R+R+R. The
                        // two arguments below are the first 16 and the first 32 characters of
                        // those strings. A uuid shorter than 8 characters makes substring throw.
                        val saltInput = residenceUUID + residenceUUID
                        val salt = saltInput + saltInput
                        passportToSend = AESUtil.encrypt(CreateVisitorDetailsActivity.visitorICPassort, saltInput.substring(0,16), salt.substring(0,32))
                    }
                    body.put("name", CreateVisitorDetailsActivity.visitorName)
                    body.put("car_plate_number", CreateVisitorDetailsActivity.visitorCarPlate)
                    body.put("phone_number", CreateVisitorDetailsActivity.visitorMobile)
                    body.put("email", CreateVisitorDetailsActivity.visitorEmail)
                    // ic_passport carries the encrypted text, or an empty string when no passport
                    // was entered.
                    body.put("ic_passport", passportToSend)
                    body.put("visitor_fr_id", CreateVisitorDetailsActivity.visitorFaceID)
                    body.put("visitor_url", CreateVisitorDetailsActivity.visitorFaceURL)

                }else{
                    // Without full details, the category string is sent as the name and the
                    // contact fields are blanked. The stored face id and URL are still sent from
                    // the shared fields.
                    body.put("name", category)
                    body.put("car_plate_number", "")
                    body.put("phone_number", "")
                    body.put("email", "")
                    body.put("ic_passport", "")
                    body.put("visitor_fr_id", CreateVisitorDetailsActivity.visitorFaceID)
                    body.put("visitor_url", CreateVisitorDetailsActivity.visitorFaceURL)
                }

                // walkin_photo is added only when attach_image_enabled is true. A null or false
                // value leaves the key out of the body entirely.
                if(attach_image_enabled!=null && attach_image_enabled){
                    body.put("walkin_photo", walkingPhoto)
                }


                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject


                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.visitors_details_update(uuid,jo)

                // Progress is always shown for this update, and the caller has no say in it.
                RetrofitCallAPI(context, callBack, call, "VisitorUpdate", true)

        }

        @Throws(JSONException::class)
        fun visitorFalcoRefreshQR(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            visitor_uuid: String,
            visitor_type_uuid: String,
            startTime: Long?,
            endTime: Long?,
            access_group_id: Long
        ) {
            // The residence is read without refreshUUID. A null selection leaves residence_uuid
            // out of the body.
            val residenceUUID = HomeFragment.selectedResidenceUUID


            val body = JSONObject()
            body.put("visitor_uuid", visitor_uuid)
            body.put("visitor_type_uuid", visitor_type_uuid)
            body.put("residence_uuid", residenceUUID)
            // startTime and endTime are optional: a null bound is left out rather than sent.
            // access_group_id is always included.
            if (startTime != null) {
                body.put("startTime", startTime)
            }
            if (endTime != null) {
                body.put("endTime", endTime)
            }
            body.put("access_group_id", access_group_id)

            // Type to JSonObject
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(body.toString()) as JsonObject

            val retrofitInterface = this.createService(context)

            val call = retrofitInterface.falco_refresh_qr_visitor(jo)
            // Shares its tag with the booking refresh-QR builder further down, so a callback
            // handling both sees the same name.
            RetrofitCallAPI(context, callBack, call, "FalcoRefreshQR", true)
        }

        fun messageListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)
                // Most recently updated messages come first, with message files, comments and the
                // initiating profile joined. isArray is passed as an empty string, and all rows
                // come back on page 0 with size 10000.
                val sortBy="updated_at DESC"
                val call= retrofitInterface.messages(filter,sortBy,"files_by_message_files,message_comments_by_message_uuid,user_profiles_by_initiated_by","","0", "10000")
                RetrofitCallAPI(context, callBack, call, "MessageList", progress)

        }

        fun messageMarkSeenAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack, uuid: String?
        ) {

                // The update is wrapped as resource holding uuid and is_seen_landlord set to true.
                // A null uuid drops the uuid key, leaving only the flag inside resource.
                val bodyResource = JSONObject()
                bodyResource.put("uuid", uuid)
                bodyResource.put("is_seen_landlord", true)

                val body = JSONObject()
                body.put("resource", bodyResource)

                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.messageMarkSeen(jo)
                RetrofitCallAPI(context, callBack, call, "MarkSeen", false)

        }

        fun messageCategoryListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)

                // Categories come with their files joined, page 0 with size 10000, in no set
                // order.
                val call= retrofitInterface.message_categories(filter,"","files_by_file_uuid","true","0", "10000")
                RetrofitCallAPI(context, callBack, call, "CategoryList", progress)

        }

        fun messageuploadFileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,filePart: MultipartBody.Part, progress:Boolean) {

                val retrofitInterface = this.createService(context)

                // Tagged UploadFile like the visitor upload and the marketplace file upload, so
                // the tag alone does not say which upload finished.
                val call = retrofitInterface.message_upload_file(uuid,uuid,filePart)
                RetrofitCallAPI(context, callBack, call, "UploadFile", progress)

        }

        fun createMessageAPI(context: Context, callBack: RetrofitCallAPI.CallBack, id:Long,title:String,desc:String,attachment:JSONArray,progress:Boolean) {
                SetupActivity.refreshUUID(context)
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                // The current profile uuid fills both creator_uuid and initiated_by in the body
                // below.
                val userUUID = DHomeAccountController.profile.uuid.toString()

                val body = JSONObject()
                body.put("residence_uuid",residenceUUID)
                body.put("category_id",id)
                body.put("title",title)
                body.put("details",desc)
                // A new message starts in state Pending with is_seen false and is_seen_landlord
                // true.
                body.put("state","Pending")
                body.put("is_seen",false)
                body.put("creator_uuid", userUUID)
                // attachment is the caller's JSONArray of file uuids, nested as it is. An empty
                // array is still sent as an empty list.
                body.put("file_uuids", attachment)
                body.put("is_seen_landlord", true)
                body.put("initiated_by",userUUID )

            // The no_unit_uuid marker means no unit is selected. put with null then removes
            // unit_uuid, so the body carries no unit key rather than a JSON null.
            if (unitUUID == "no_unit_uuid") {
                body.put("unit_uuid", null)
            } else {
                body.put("unit_uuid", unitUUID)
            }

                val bodyConfig = JSONObject()
                // The record is nested under resource, so the final body is {"resource": {...}},
                // the same wrapper the comment and mark-seen bodies use.
                bodyConfig.put("resource", body)

                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(bodyConfig.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.create_message(jo)
                RetrofitCallAPI(context, callBack, call, "CreateMessage", progress)

        }

        fun commentListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)
                val sortBy="created_at DESC"
                // Newest comments first, with the attached file, the creator profile and the photo
                // joined.
                val call= retrofitInterface.comments(filter,sortBy,"files_by_file_uuid,user_profiles_by_creator_uuid,files_by_photo","true","0", "10000")
                RetrofitCallAPI(context, callBack, call, "CommentList", progress)

        }


        /** Create Comment **/

        fun createCommentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, content: String, attachment : String, progress: Boolean) {
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val resource = JSONObject()
            resource.put("message_uuid", uuid)
            resource.put("content", content)

            // An empty attachment string leaves file_uuid out. A text-only comment then sends just
            // message_uuid, content and creator_uuid.
            if(attachment.isNotEmpty()) {
                resource.put("file_uuid", attachment)
            }

            resource.put("creator_uuid", profile_uuid)
            val post = JSONObject()
            post.put("resource", resource)

            val gsonObject = JsonParser().parse(post.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.create_comment(gsonObject)
            RetrofitCallAPI(context, callBack, call, "CreateComment", progress)
        }

        /** Message Resolve **/

        fun messageResolveAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, progress: Boolean) {
            val cal: Calendar = Calendar.getInstance()
            // The timestamp is formatted in UTC with a US locale, so its digits and layout do not
            // follow the device's language or time zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

            val date: String = simpleDateFormat.format(cal.getTime())
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            // The resolver and time are stored on CreateMessageDiscussionActivity before the
            // request is handed over. Those fields therefore hold these values even if the request
            // later fails.
            CreateMessageDiscussionActivity.messageResolvedUUID = profile_uuid
            CreateMessageDiscussionActivity.messageResolvedDate = date

            val resource = JSONObject()
            resource.put("uuid", uuid)
            resource.put("state", "Resolved")
            resource.put("resolver_uuid", profile_uuid)
            resource.put("resolved_at", date)

            val post = JSONObject()
            post.put("resource", resource)

            val gsonObject = JsonParser().parse(post.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.message_resolve(gsonObject)
            RetrofitCallAPI(context, callBack, call, "MessageResolve", progress)
        }

        /** Form List **/

        fun formListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Newest forms first, with application type and form joined, page 0 with size 10000.
            val call = ri.forms(filter, "created_at DESC","application_types_by_application_type_uuid,application_forms_by_application_form_uuid","", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "FormList", progress)
        }

        /** Form List 2 **/

        fun formListAPI2(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Same query as formListAPI, but with page size 1, so only the newest matching form
            // comes back, under the FormList2 tag.
            val call = ri.forms(filter, "created_at DESC","application_types_by_application_type_uuid,application_forms_by_application_form_uuid","", "0", "1")
            RetrofitCallAPI(context, callBack, call, "FormList2", progress)
        }

        /** Upload Form Attachment **/

        fun uploadFormAttachmentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, filePart: MultipartBody.Part, progress: Boolean) {
            val ri = createService(context)
            // The same uuid fills both leading arguments, as in the other upload builders, and the
            // result is tagged UploadAttachment.
            val call = ri.upload_document(uuid, uuid, filePart)
            RetrofitCallAPI(context, callBack, call, "UploadAttachment", progress)
        }

        /** Submit Form **/

        @Throws(JSONException::class)
        fun submitFormAPI(context: Context, callBack: RetrofitCallAPI.CallBack, getApplicationUUID: String?, getTypeUUID: String?, formDetails: String?, progress: Boolean) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val resource = JSONObject()
            resource.put("creator_uuid", profile_uuid)
            resource.put("residence_uuid", residence_uuid)
            resource.put("application_form_uuid", getApplicationUUID)
            resource.put("application_type_uuid", getTypeUUID)
            // A new submission starts with status PENDING. form_data is put as a Java String, so
            // even JSON text arrives as one quoted string value, not as a nested object.
            resource.put("status", "PENDING")
            resource.put("form_data", formDetails)

            // With no unit selected, the null put removes unit_uuid. Otherwise the selected unit
            // is sent.
            if(unit_uuid == "no_unit_uuid")
                resource.put("unit_uuid", null)
            else
                resource.put("unit_uuid", unit_uuid)

            // This body is the bare record and is not wrapped in resource, unlike the message and
            // comment bodies.
            val gsonObject = JsonParser().parse(resource.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.submit_form(gsonObject)
            RetrofitCallAPI(context, callBack, call, "SubmitForm", progress)
        }

        /** Submit Form Files **/

        fun submitFormFilesAPI(context: Context, callBack: RetrofitCallAPI.CallBack, jsonArray: JSONArray?, progress: Boolean) {
            // A null jsonArray becomes the text null, and asJsonArray then throws. A real array
            // must be passed for a call to be built.
            val gsonObject = JsonParser().parse(jsonArray.toString()).asJsonArray
            val ri = createService(context)
            val call = ri.submit_form_files(gsonObject)
            RetrofitCallAPI(context, callBack, call, "SubmitFormFiles", progress)
        }

        /** Form Submitted List **/

        fun submittedListFormAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // No sort is given. Application type and form are joined, and isArray is passed as
            // true.
            val call = ri.submitted_list_form(filter, "","application_types_by_application_type_uuid,application_forms_by_application_form_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "SubmittedListForm", progress)
        }

        /** Bill List **/

        fun billListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Latest billing_date first, with unit, residence, transaction and attachment file
            // joined.
            val call = ri.bills(filter, "billing_date DESC","residence_units_by_unit_uuid,residences_by_residence_uuid,transactions_by_transaction_uuid,files_by_attachment_file_uuid", "", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "BillList", progress)
        }

        /** Bill List Receipt **/

        fun billListReceiptAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // No sort and no joins, so only the filtered bill rows come back, under the
            // BillReceipt tag.
            val call = ri.bills_receipt(filter, "", "","", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "BillReceipt", progress)
        }

        /** Bill Mark Seen **/

        fun billMarkSeenAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?) {
            val resource = JSONObject()
            resource.put("uuid", uuid)
            // Here the landlord flag is the number 1, while messageMarkSeenAPI sends boolean true
            // under the same key name.
            resource.put("is_seen_landlord", 1)

            val post = JSONObject()
            post.put("resource", resource)

            val gsonObject = JsonParser().parse(post.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.billMarkSeen(gsonObject)
            RetrofitCallAPI(context, callBack, call, "BillMarkSeen", false)
        }

        /** Booking Current **/

        fun bookingCurrentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean, page : Int, type : String) {
            val ri = createService(context)
            // Earliest start time first, ten per page, at the caller's page index. The tag is the
            // caller's type string, so different booking lists can use different tags.
            val call = ri.bookings(filter,"start_time ASC", "visitors_by_booking_uuid,rooms_by_room_uuid,user_profiles_by_user_profile_uuid,types_by_type_uuid", "true", page.toString(), "10")
            RetrofitCallAPI(context, callBack, call, type, progress)
        }

        /** Facility List **/

        fun facilityListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Facilities come with their files joined, page 0 with size 10000, no sort.
            val call = ri.facilities(filter,"", "files_by_file_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "FacilityList", progress)
        }

        /** Old Room List **/

        fun roomListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, date: String, progress : Boolean) {
            // refreshUUID runs first. The body then carries date, profile, type uuid and
            // residence, with unit_uuid left out when no unit is selected.
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val bookgsonObject = JSONObject()
            bookgsonObject.put("date", date)
            bookgsonObject.put("user_profile_uuid", profile_uuid)
            bookgsonObject.put("type_uuid", uuid)
            bookgsonObject.put("residence_uuid", residence_uuid)

            if(unit_uuid == "no_unit_uuid")
                bookgsonObject.put("unit_uuid", null)
            else
                bookgsonObject.put("unit_uuid", unit_uuid)

            val gsonObject = JsonParser().parse(bookgsonObject.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.old_rooms(gsonObject)
            RetrofitCallAPI(context, callBack, call, "OldRoomList", progress)
        }

        /** Booking Limit **/

        fun bookingLimitAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, date: String, room : String, progress : Boolean) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val bookgsonObject = JSONObject()
            bookgsonObject.put("date", date)
            bookgsonObject.put("user_profile_uuid", profile_uuid)
            bookgsonObject.put("type_uuid", uuid)
            bookgsonObject.put("residence_uuid", residence_uuid)
            // The body is the same as roomListAPI's plus room_uuid, and it goes to the
            // booking-limit endpoint.
            bookgsonObject.put("room_uuid", room)

            if(unit_uuid == "no_unit_uuid")
                bookgsonObject.put("unit_uuid", null)
            else
                bookgsonObject.put("unit_uuid", unit_uuid)

            val gsonObject = JsonParser().parse(bookgsonObject.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.booking_limit(gsonObject)
            RetrofitCallAPI(context, callBack, call, "BookingLimit", progress)
        }

        /** Room Details **/

        fun roomDetailsAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Each room comes with its facilities, images, off days, operating hours and room
            // types joined.
            val call = ri.room_details(filter, "", "facilities_by_room_facilities,room_facilities_by_room_uuid,room_images_by_room_uuid,room_offdays_by_room_uuid,room_operating_hours_by_room_uuid,room_images_by_room_uuid,room_types_by_room_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "RoomDetails", progress)
        }

        /** Booking **/

        @Throws(JSONException::class)
        fun bookingAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, date: String, startTime: String, endTime: String,
                       rooms: String, attendee: JSONArray, qr_code: String, auth_person_name : String, auth_person_ic : String, auth_contact_number : String,
                       progress: Boolean) {
            // refreshUUID runs before the residence and unit are read for the booking body.
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val bookgsonObject = JSONObject()
            bookgsonObject.put("date", date)
            bookgsonObject.put("start_time", startTime)
            bookgsonObject.put("end_time", endTime)
            bookgsonObject.put("user_profile_uuid", profile_uuid)
            bookgsonObject.put("type_uuid", uuid)
            bookgsonObject.put("residence_uuid", residence_uuid)
            bookgsonObject.put("room_uuid", rooms)
            // The attendee JSONArray is nested as visitors_by_booking_uuid, and its length becomes
            // total_attendee. Three attendees give total_attendee 3; an empty array gives 0.
            bookgsonObject.put("visitors_by_booking_uuid", attendee)
            bookgsonObject.put("auth_person_name", auth_person_name)
            bookgsonObject.put("auth_person_ic", auth_person_ic)
            bookgsonObject.put("auth_contact_number", auth_contact_number)
            bookgsonObject.put("total_attendee", attendee.length())

            if(unit_uuid == "no_unit_uuid")
                bookgsonObject.put("unit_uuid", null)
            else
                bookgsonObject.put("unit_uuid", unit_uuid)

            // The QR code is only sent when access is not controlled by card
            if(!HomeFragment.access_card_control)
                bookgsonObject.put("qr_code", qr_code)

            val gsonObject = JsonParser().parse(bookgsonObject.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.booking(gsonObject)
            RetrofitCallAPI(context, callBack, call, "CreateBooking", progress)
        }


        // Companion methods that build JSON bodies and start list, booking, student and household calls.

        fun editbookingAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            uuid: String,
            date: String,
            startTime: String,
            endTime: String,
            attendee: JSONArray,
            auth_person_name: String,
            auth_person_ic: String,
            auth_contact_number: String,
            progress: Boolean
        ) {
            // Only the time, attendee and authorised-person fields are sent. Residence, unit and
            // room are not resent, and the booking is chosen by uuid in the path.
            val `object` = JSONObject()
            `object`.put("date", date)
            `object`.put("start_time", startTime)
            `object`.put("end_time", endTime)
            `object`.put("visitors_by_booking_uuid", attendee)
            // total_attendee is recounted from the array here, as bookingAPI does.
            `object`.put("total_attendee", attendee.length())
            `object`.put("auth_person_name", auth_person_name)
            `object`.put("auth_person_ic", auth_person_ic)
            `object`.put("auth_contact_number", auth_contact_number)
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.edit_booking(uuid, asJsonObject)
            RetrofitCallAPI(context, callBack, call, "EditBooking", progress)
        }

        fun checkBookingAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            // Booking rows come with their files joined, page 0 with size 10000, tagged
            // CheckBooking.
            val call: Call<ResponseBody> =
                ri.check_booking(filter, "", "files_by_file_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "CheckBooking", progress)

        }

        fun bookingRevokeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?) {
            val `object` = JSONObject()
            // is_cancelled and is_active are both sent as 1. A null uuid makes the !! below throw
            // before any call is built.
            `object`.put("is_cancelled", 1)
            `object`.put("is_active", 1)
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.bookingRevoke(uuid!!, asJsonObject)
            RetrofitCallAPI(context, callBack, call, "BookingRevoked", false)
        }


        fun revokeBookingQRCodeAPI(
            context: Context, callBack: RetrofitCallAPI.CallBack, booking_uuid: String,
        ) {
            val `object` = JSONObject()
            `object`.put("booking_uuid", booking_uuid)
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            // Tagged RevokeQR, the same tag the visitor QR revoke uses, and shown without
            // progress.
            val call: Call<ResponseBody> = ri.revoke_booking_qr(asJsonObject)
            RetrofitCallAPI(context, callBack, call, "RevokeQR", false)
        }


        fun bookingFalcoRefreshQR(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            booking_uuid: String,
            room_uuid: String,
            startTime: Long?,
            endTime: Long?
        ) {
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val `object` = JSONObject()
            `object`.put("booking_uuid", booking_uuid)
            `object`.put("room_uuid", room_uuid)
            `object`.put("residence_uuid", residence_uuid)
            // Null bounds are left out, as in the visitor refresh. Unlike that builder, room_uuid
            // is sent and no access group is included.
            if (startTime != null) {
                `object`.put("startTime", startTime)
            }
            if (endTime != null) {
                `object`.put("endTime", endTime)
            }
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.falco_refresh_qr_booking(asJsonObject)
            RetrofitCallAPI(context, callBack, call, "FalcoRefreshQR", true)
        }

        fun parcelListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            // Photo, owner profile, unit and the collecting profile are joined. Newest arrivals
            // come first.
            val joinT =
                "files_by_photo,user_profiles_by_user_profile_uuid,residence_units_by_unit_uuid,user_profiles_by_collected_by_uuid"
            val call: Call<ResponseBody> =
                ri.parcels(filter, "arrived_at DESC", joinT, "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "ParcelList", progress)
        }

        fun assistanceListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            // Residence and assistance app are joined, with no sort.
            val joinT = "residences_by_residence_uuid,assistance_apps_by_assistance_app_uuid"

            val call: Call<ResponseBody> =
                ri.assistances(filter, "", joinT, "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "AssistanceList", progress)
        }

        fun announcementListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean,
            getLimit: String
        ) {
            val ri = createService(context)
            val joinT =
                "files_by_attachment1,files_by_attachment2,files_by_attachment3,files_by_attachment4,files_by_attachment5,residence_units_by_unit_uuid,residences_by_residence_uuid"
            // getLimit is the page size, so the caller decides how many of the newest
            // announcements come back on page 0.
            val call: Call<ResponseBody> =
                ri.announcements(filter, "created_at DESC", joinT, "", "0", getLimit)
            RetrofitCallAPI(context, callBack, call, "AnnouncementList", progress)
        }


        fun announcementDetailsAPI(
            context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, progress: Boolean
        ) {
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            val ri = createService(context)
            val call: Call<ResponseBody> =
                ri.announcements_details(residence_uuid!!, uuid, user_profile_uuid)
            RetrofitCallAPI(context, callBack, call, "AnnouncementDetails", progress)
        }

        fun guideListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            val joinT = "files_by_file,residences_by_residence_uuid"
            // Guides come with their file and residence joined, with no sort.
            val call: Call<ResponseBody> =
                ri.guides(filter, "", joinT, "", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "GuideList", progress)
        }

        fun checkIdentity(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            val joinT =
                "residence_units_by_unit_uuid,residences_by_residence_uuid,user_profiles_by_user_profile_uuid"

            val call: Call<ResponseBody> =
                ri.check_identity(filter, "", joinT, "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "CheckIdentity", progress)
        }

        fun addIdentity(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            name: String,
            mobile: String,
            email: String,
            residenceUuid: String,
            progress: Boolean
        ) {
            val `object` = JSONObject()
            // The email is used as the login identifier with type userpass, and the country is
            // always MY. The phone and residence are sent alongside.
            `object`.put("identifier", email)
            `object`.put("type", "userpass")
            `object`.put("name", name)
            `object`.put("email", email)
            `object`.put("country", "MY")
            `object`.put("phone", mobile)
            `object`.put("residenceUuid", residenceUuid)
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> =
                ri.identity(asJsonObject)
            RetrofitCallAPI(context, callBack, call, "AddIdentity", progress)
        }

        fun residencehouseholdAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            val joinT = "user_profiles_by_user_profile_uuid"

            val call: Call<ResponseBody> =
                ri.unit_household(filter, "membership_type DESC", joinT, "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "HouseHold", progress)
        }


        fun getStudentAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
            val call: Call<ResponseBody> =
                ri.get_student(filter, "", "", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "GetStudent", progress)
        }


        fun updateStudentHouseHold(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            uuid: String,
            name: String?,
            school_uuid: String?,
            year_id: String?,
            class_uuid: String?,
            student_id: String?,
            photo_url: String?,
            file_uuid: String?,
            student_fr_id: String?,
            progress: Boolean
        ) {
            val `object` = JSONObject()
            // Each nullable argument that is null is left out of the body, because JSONObject.put
            // drops a key given null. The update then carries only the fields the caller supplied.
            `object`.put("name", name)
            `object`.put("school_uuid", school_uuid)
            `object`.put("year_id", year_id)
            `object`.put("class_uuid", class_uuid)
            `object`.put("student_id", student_id)
            `object`.put("photo_url", photo_url)
            `object`.put("file_uuid", file_uuid)
            `object`.put("student_fr_id", student_fr_id)
            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            // The student is chosen by uuid in the path, and the result is tagged UpdateStudent.
            val call: Call<ResponseBody> = ri.update_student(uuid, asJsonObject)
            RetrofitCallAPI(context, callBack, call, "UpdateStudent", progress)
        }

        fun addStudentHouseHold(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            parent_uuid: String?,
            name: String?,
            school_uuid: String?,
            year_id: String?,
            class_uuid: String?,
            student_id: String?,
            photo_url: String?,
            file_uuid: String?,
            student_fr_id: String?,
            progress: Boolean
        ) {
            val `object` = JSONObject()
            // Same fields as updateStudentHouseHold plus parent_uuid. Null arguments are left out
            // here too.
            `object`.put("name", name)
            `object`.put("parent_uuid", parent_uuid)
            `object`.put("school_uuid", school_uuid)
            `object`.put("year_id", year_id)
            `object`.put("class_uuid", class_uuid)
            `object`.put("student_id", student_id)
            `object`.put("photo_url", photo_url)
            `object`.put("file_uuid", file_uuid)
            `object`.put("student_fr_id", student_fr_id)

            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.add_student(asJsonObject)
            RetrofitCallAPI(context, callBack, call, "AddStudent", progress)
        }

        fun deleteStudentAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            student_id: String?,
            progress: Boolean
        ) {
            val `object` = JSONObject()
            // The student id is sent both in the body, as student_uuid, and in the path. A null id
            // drops the body key and then makes the !! below throw.
            `object`.put("student_uuid", student_id)

            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.delete_student(student_id!!, asJsonObject)
            RetrofitCallAPI(context, callBack, call, "DeleteStudent", progress)
        }

        fun addMemberHouseHold(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            user_profile_uuid: String,
            manage_management_bills: Boolean,
            manage_utility_bills: Boolean,
            manage_visitors: Boolean,
            progress: Boolean
        ) {
            // refreshUUID runs before the residence and unit are read for the new member body.
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val `object` = JSONObject()
            `object`.put("residence_uuid", residence_uuid)
            `object`.put("user_profile_uuid", user_profile_uuid)
            // The three permission flags come from the caller. book_facilities, is_active and
            // is_resident are fixed to true, and membership_type is fixed to member.
            `object`.put("manage_management_bills", manage_management_bills)
            `object`.put("manage_utility_bills", manage_utility_bills)
            `object`.put("manage_visitors", manage_visitors)
            `object`.put("book_facilities", true)
            `object`.put("membership_type", "member")
            `object`.put("is_active", true)
            `object`.put("is_resident", true)
            // Households without a unit are sent with a null unit_uuid
            if (unit_uuid == "no_unit_uuid") {
                // put with null removes the key, so this body carries no unit_uuid at all.
                `object`.put("unit_uuid", null)
            } else {
                `object`.put("unit_uuid", unit_uuid)
            }

            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> =
                ri.add_household(asJsonObject)
            RetrofitCallAPI(context, callBack, call, "AddMemberHouseHold", progress)
        }



        /*
         * Builds and sends list, profile, verification, household, QR and marketplace requests.
         */

        fun UMSStatusAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_UMSStatus
            val jsonBody = JSONObject()
            // Only the phone is sent, with progress hidden. The next method sends the same body to
            // the same endpoint under the same tag, but with progress shown.
            jsonBody.put("phone", phone)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_status(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSStatus",progress = false)
        }
        /**
         * Identical to the method above except that progress is shown.
         */
        fun KBStatusAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_UMSStatus
            val jsonBody = JSONObject()
            jsonBody.put("phone", phone)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_status(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSStatus",progress = true)
        }
        @Throws(JSONException::class)
        fun KBForgotPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_kb_forgot_password
            val jsonBody = JSONObject()
            // The phone is the identifier, with type userpass. forgotPasswordAPI below builds the
            // same body but calls forgot_password instead.
            jsonBody.put("identifier", phone)
            jsonBody.put("type", "userpass")
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.kb_forgot_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"KBForgotPassword",progress = true)
        }
        @Throws(JSONException::class)
        fun forgotPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, phone: String?){
            //api_ForgotPassword
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            jsonBody.put("type", "userpass")
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.forgot_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"ForgotPassword",progress = true)
        }
        fun UMSPasswordAPI(context: Context, callBack: RetrofitCallAPI.CallBack, challenge: String?){
            //api_UMSPassword
            val name = DHomeAccountController.profile.name
            val phone = DHomeAccountController.profile.phone
            val uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            // The profile phone is the identifier, and the same challenge fills both challenge and
            // verifyChallenge, so no separate confirmation value is taken. fullName comes from the
            // profile name, and type is the literal word string.
            jsonBody.put("identifier", phone)
            jsonBody.put("challenge", challenge)
            jsonBody.put("fullName", name)
            jsonBody.put("verifyChallenge", challenge)
            jsonBody.put("user_profile_uuid", uuid)
            jsonBody.put("type", "string")
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_password(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSPassword",progress = true)
        }
        fun UMSVerifyAPI(context: Context, callBack: RetrofitCallAPI.CallBack, otp: String?, token: String?){
            //api_UMSVerify
            val phone = DHomeAccountController.profile.phone
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            jsonBody.put("otp", otp)
            jsonBody.put("token", token)
            // flag is always true. otp and token come from the caller, and the identifier comes
            // from the profile phone.
            jsonBody.put("flag", true)

            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_verify(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSVerify",progress = true)
        }
        fun UMSVerifyAgainAPI(context: Context, callBack: RetrofitCallAPI.CallBack, token: String?){
            //api_UMSVerify_Again
            val phone = DHomeAccountController.profile.phone
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            // Like the verify call above but without otp and flag, sent to the verify-again
            // endpoint.
            jsonBody.put("token", token)
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_verify_again(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSVerifyAgain",progress = true)
        }
        fun UMSMergeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, challenge: String?){
            //api_UMSMerge
            val phone = DHomeAccountController.profile.phone
            val uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            jsonBody.put("identifier", phone)
            // Sends the profile phone, the caller's challenge, the profile uuid and the literal
            // type string to the merge endpoint.
            jsonBody.put("challenge", challenge)
            jsonBody.put("user_profile_uuid", uuid)
            jsonBody.put("type", "string")
            errorMessage = true
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.ums_merge(gsonObject)
            RetrofitCallAPI(context,callBack,call,"UMSMerge",progress = true)
        }
        fun homeQR(context: Context, callBack: RetrofitCallAPI.CallBack, progress : Boolean) {
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            //api_HOME_QR_code
            val jsonBody = JSONObject()
            jsonBody.put("residenceUuid", residence_uuid)
            // This body uses camelCase keys, residenceUuid and unitUuid, where most bodies here
            // use snake_case. With no unit, unitUuid is left out.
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
            jsonBody.put("visitor_uuid", visitor_uuid)
            jsonBody.put("visitor_type_uuid", visitor_type_uuid)
            jsonBody.put("start_time", startTime)
            // end_time is sent only when endTime is positive, so 0 or a negative value leaves the
            // end bound out. start_time is always sent.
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
            // As in the other builders, no unit selected means unit_uuid is left out. Visitor and
            // type uuids come from the caller.
            if (unit_uuid == "no_unit_uuid") jsonBody.put("unit_uuid", null) else jsonBody.put("unit_uuid", unit_uuid)
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.add_visitor_access_card(gsonObject)
            RetrofitCallAPI(context,callBack,call,"AddAccessCard",progress)
        }

        fun deletememberHouseHold(context: Context, callBack: RetrofitCallAPI.CallBack, user_profile_uuid: String, progress: Boolean){
            //api_deleteMemberHouseHold
            val service = createService(context)
            // No body is sent: the profile uuid alone chooses the membership to delete.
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
            // Only the three permission flags are sent. Residence and unit are not part of this
            // update.
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.update_household(user_profile_uuid, gsonObject)
            RetrofitCallAPI(context, callBack, call, "UpdateMemberHouseHold", progress)
        }
        fun residentHouseHold(context: Context, callBack: RetrofitCallAPI.CallBack, user_profile_uuid: String, resident: Boolean, progress: Boolean){
            //api_ResidentHouseHold
            val jsonBody = JSONObject()
            // Both branches store the flag's own value, so the body is {"is_resident": resident}.
            // It goes to the same update_household endpoint as updateMemberHouseHold.
            when {
                resident -> jsonBody.put("is_resident", true)
                else -> jsonBody.put("is_resident", false)
            }
            val gsonObject = JsonParser().parse(jsonBody.toString()).asJsonObject
            val service = createService(context)
            val call = service.update_household(user_profile_uuid, gsonObject)
            RetrofitCallAPI(context,callBack,call,"ResidentHouseHold",progress)
        }
        fun phoneListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter : String, progress: Boolean){
            //api_PhoneList
            val service = createService(context)
            // Contacts are sorted by category, then name, with residence joined.
            val call = service.contacts(filter,"category ASC,name ASC","residences_by_residence_uuid","","0","10000")
            RetrofitCallAPI(context,callBack,call,"PhoneList", progress)
        }
        fun editProfileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, name: String, email: String,phone: String, progress: Boolean) {
            //api_EditProfile
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()
            val jsonBody = JSONObject()
            // The current profile uuid goes in the body, not the path, together with the new name,
            // email and phone.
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
            // Categories are sorted by name, with icon files joined.
            val call = service.mp_categories(filter,"name ASC","files_by_icon_file_uuid","true","0","10000")
            RetrofitCallAPI(context, callBack, call, "MPCategories", progress)
        }

        fun mpProductAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            //api_MPProduct
            val service = createService(context)
            // Products come with thumbnail, options, option files, group-buy orders and stores
            // joined.
            val call = service.mp_products(filter,"","files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options,mp_group_buy_orders_by_product_uuid,mp_stores_by_store_uuid,mp_stores","true","0","10000")
            RetrofitCallAPI(context, callBack, call, "MPProduct", progress)
        }


        //----------------- Products --------------------

        fun mpSellProductAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            // Sell listings come with thumbnails, options and option files joined, page 0 with
            // size 10000.
            val call = createService(context).mp_sell_products(filter, "", "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options",
                                                                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPSellProduct", progress)
        }

        fun mpDetailsAPI (context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?, progress: Boolean){
            // uuid must be non-null, or the !! throws before the call is built.
            val call = createService(context).mp_details(uuid!!,
                                                         "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options,mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images")
            RetrofitCallAPI(context, callBack, call, "MPDetails", progress)
        }

        //----------------- Shopping Cart --------------------

        fun mpShoppingCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, progress: Boolean){

            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            // Example: profile P, residence R and unit U give ((user_profile_uuid=P) AND
            // (residence_uuid=R) AND (unit_uuid=U) AND (status=open) AND (deleted_at is null)).
            var filter = "((user_profile_uuid=" + user_profile_uuid
            filter += ") AND (residence_uuid=" + residence_uuid
            filter += ") AND (unit_uuid=" + unit_uuid
            filter += ") AND (status=open"
            filter += ") AND (deleted_at is null))"

            // With unit no_unit_uuid, the text " AND (unit_uuid=no_unit_uuid)" is cut out, leaving
            // ((user_profile_uuid=P) AND (residence_uuid=R) AND (status=open) AND (deleted_at is
            // null)).
            if(unit_uuid == "no_unit_uuid") {
                filter = filter.replace(" AND (unit_uuid=" + unit_uuid + ")", "")
            }

            val call = createService(context).mp_shopping_cart(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPShoppingCart", progress)

        }

        fun mpAddCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val items = JSONObject()
            items.put("uuid", productUUID)
            items.put("option_uuid", optionUUID)
            // Adding always asks for quantity 1. A null productUUID or optionUUID drops that key
            // from the item.
            items.put("quantity", 1)

            val jsonObject = JSONObject()
            jsonObject.put("item", items)
            jsonObject.put("residence_uuid", residence_uuid)
            // currency is the fixed code RM, not taken from the product.
            jsonObject.put("currency", "RM")

            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_add_cart(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPAddCart", progress)

        }

        fun mpEditCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, quantity: Int?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val items = JSONObject()
            items.put("uuid", productUUID)
            items.put("option_uuid", optionUUID)
            // quantity is a boxed Int?, so it goes through put(String, Object), and a null
            // quantity is left out. Unlike the add body, no currency is sent.
            items.put("quantity", quantity)

            val jsonObject = JSONObject()
            jsonObject.put("item", items)
            jsonObject.put("residence_uuid", residence_uuid)

            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_edit_cart(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPEditCart", progress)

        }

        fun mpRemoveCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val jsonArrayItems = JSONArray()

            val items = JSONObject()
            items.put("uuid", productUUID)
            // An empty optionUUID leaves option_uuid out. A null one passes this check but is then
            // dropped by put, so both cases send only uuid.
            if (optionUUID != "") {
                items.put("option_uuid", optionUUID)
            }
            jsonArrayItems.put(items)


            // The array was just given one item, so this branch runs on every call and the request
            // is always built.
            if (jsonArrayItems.length() > 0) {
                val jsonObject = JSONObject()
                jsonObject.put("items", jsonArrayItems)
                jsonObject.put("residence_uuid", residence_uuid)

                if (unit_uuid == "no_unit_uuid") {
                    jsonObject.put("unit_uuid", null)
                } else {
                    jsonObject.put("unit_uuid", unit_uuid)
                }

                val jsonParse = JsonParser()
                val inputObject = jsonParse.parse(jsonObject.toString())
                val finalObject = inputObject.asJsonObject

                val call = createService(context).mp_remove_cart(finalObject)
                RetrofitCallAPI(context, callBack, call, "MPRemoveCart", progress)
            }
        }

        //----------------- Upload File --------------------

        fun mpUploadAttachmentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, filePart: MultipartBody.Part, progress: Boolean){
            // The same uuid fills both leading arguments; the result is tagged MPUploadFile.
            val call = createService(context).mp_upload_attachment(uuid, uuid, filePart)
            RetrofitCallAPI(context, callBack, call, "MPUploadFile", progress)
        }

        //----------------- Sell Product --------------------

        fun mpSubmitSellProductrAPI(context: Context, callBack: RetrofitCallAPI.CallBack, jsonObject : JSONObject?, progress: Boolean){

            val jsonParse = JsonParser()
            // A null jsonObject becomes the text null, and asJsonObject then throws, so an object
            // must be passed for a call to be built.
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_submit_sell_product(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPSubmitSellProduct", progress)
        }

        fun mpUpdateSellProductrAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, jsonObject : JSONObject?, progress: Boolean){

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            // productUUID must be non-null, or the !! throws before the call is built.
            val call = createService(context).mp_update_sell_product(productUUID!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPUpdateSellProduct", progress)

        }

        fun mpMarkSoldAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String?, progress: Boolean){
            val jsonObject = JSONObject()
            // The body is {"resource":[{"quantity":0}]}, applied to the rows filter matches.
            // filter must be non-null for the !! below.
            jsonObject.put("quantity", 0)

            val jsonArrayItems = JSONArray()
            jsonArrayItems.put(jsonObject)

            val JsonObjectPost = JSONObject()
            JsonObjectPost.put("resource", jsonArrayItems)


            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(JsonObjectPost.toString())
            val finalObject = inputObject.asJsonObject


            val call = createService(context).mp_mark_as_sold(filter!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPMarkSold", progress)

        }

        fun mpRemoveSellProductAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, progress: Boolean){

            // The product gets a deleted_at time in UTC, formatted yyyy-MM-dd HH:mm:ss. Queries
            // here that require deleted_at is null then leave it out.
            val utcCalendar = Calendar.getInstance()
            val apiFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            apiFormat.timeZone = TimeZone.getTimeZone("UTC")
            val time = apiFormat.format(utcCalendar.getTime())

            val jsonObject = JSONObject()
            jsonObject.put("deleted_at", time)


            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject


            val call = createService(context).mp_remove_sell_product(productUUID!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPRemoveProduct", progress)

        }

        //----------------- Checkout --------------------

        fun mpCheckOutAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productArray: JSONArray?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val jsonObject = JSONObject()
            // product_uuids is the caller's array, nested as it is. A null array drops the key.
            jsonObject.put("residence_uuid", residence_uuid)
            jsonObject.put("product_uuids", productArray)

            // Without a unit, the address is only the residence name. Otherwise it is unit name,
            // comma, space, residence name; for example, unit A-1 in residence Tower gives A-1,
            // Tower.
            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
                jsonObject.put("address", HomeFragment.selectedResidenceName)

            } else{
                jsonObject.put("unit_uuid", unit_uuid)
                jsonObject.put("address", HomeFragment.selectedUnitName + ", " +  HomeFragment.selectedResidenceName)

            }

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_checkout(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPCheckOut", progress)

        }

        //----------------- My Orders --------------------

        fun mpPurchasesOrderAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            // Orders come with their products and options joined, page 0 with size 10000.
            val call = createService(context).
            mp_purchases_order(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPOrder", progress)
        }

        fun mpSellOrderAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            val call = createService(context).
            mp_sell_order(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            // Shares the MPOrder tag with the purchases call above, so a callback handling both
            // sees the same tag.
            RetrofitCallAPI(context, callBack, call, "MPOrder", progress)
        }

        //----------------- Country List --------------------

        fun countryListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter : String, progress: Boolean){
            // The related list joins residence and assistance app, and the caller's filter is
            // passed through.
            val call = createService(context).country(filter, "", "residences_by_residence_uuid,assistance_apps_by_assistance_app_uuid",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "CountryList", progress)
        }

        //----------------- User Create Account --------------------

        fun userCreateAccountAPI(context: Context, callBack: RetrofitCallAPI.CallBack,identifier: String,challenge: String,name: String
            ,phone: String,ic_number: String,passport: String, unit_uuid : String){

            val jsonObject = JSONObject()
            // identifier and phone are separate arguments. type userpass and country MY are fixed.
            jsonObject.put("identifier", identifier)
            jsonObject.put("challenge", challenge)
            jsonObject.put("type", "userpass")
            jsonObject.put("name", name)
            jsonObject.put("country", "MY")
            jsonObject.put("phone", phone)
            jsonObject.put("ic_number", ic_number)
            jsonObject.put("passport_number", passport)
            // The unit comes from the unit_uuid argument, not from HomeFragment. no_unit_uuid
            // still leaves the key out.
            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            errorMessage = true

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).user_create_account(finalObject)
            RetrofitCallAPI(context, callBack, call, "UserCreateAccount", true)
        }

        //----------------- User Create OTP --------------------

        fun userCreateotpAPI(context: Context, callBack: RetrofitCallAPI.CallBack,phone: String){

            val jsonObject = JSONObject()
            // Only the phone is sent. errorMessage is armed just below, and progress is always
            // shown.
            jsonObject.put("phone", phone)

            errorMessage = true

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).user_create_otp(finalObject)
            RetrofitCallAPI(context, callBack, call, "UserCreateOTP", true)
        }



        fun userCreateVerifyAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                phone: String, code: String) {
                // apply fills the object and toString turns it into text in one step, giving a
                // body with just phone and code.
                val body = JSONObject().apply {
                        put("phone", phone)
                        put("code", code)
                }.toString()
                errorMessage = true
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(context, callBack, createService(context).user_create_verify(gsonObject), "UserCreateVerify", true)
        }

        fun notificationListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                filter: String, progress: Boolean, page: Int,
        ) {
                // Ten per page, newest first, at the caller's page index, which is turned into
                // text by the string template.
                RetrofitCallAPI(
                        context,
                        callBack,
                        createService(context).notifications(filter, "created_at DESC", "", "true", "$page", "10"),
                        "NotificationList",
                        progress
                )
        }

        fun notificationUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                  uuid: String,) {
                val body = JSONObject().apply {
                        // Marks one notification seen with is_seen 1, chosen by uuid in the path,
                        // with no progress shown.
                        put("is_seen", 1)
                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(
                        context,
                        callBack,
                        createService(context).notification_update(uuid, gsonObject),
                        "NotificationUpdate",
                        false
                )
        }

        fun unreadNotificationListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                      progress: Boolean) {
                SetupActivity.refreshUUID(context)
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                val userProfileUUID = DHomeAccountController.profile.uuid.toString()
                // unitUuid is sent as selected, including the no_unit_uuid marker, because this
                // body has no no-unit check. The result uses the same NotificationList tag as the
                // paged list.
                val body = JSONObject().apply {
                        put("residenceUuid", residenceUUID)
                        put("userProfileUuid", userProfileUUID)
                        put("unitUuid", unitUUID)
                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(
                        context,
                        callBack,
                        createService(context).unread_notifications(gsonObject),
                        "NotificationList",
                        progress
                )
        }

        //============================================================      Made4U      ===============================================================

        fun made4uListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                          phoneNumber: String, progress: Boolean) {
                // Sent as a multipart form rather than JSON, with the phone number as its only
                // field.
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("phoneNumber", phoneNumber)
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).made4u_list(requestBody), "Made4UList", progress)
        }

        fun made4uDetailsAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                             myID: String, progress: Boolean) {
                // Also a multipart form, carrying only myID.
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("myID", myID)
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).made4u_details(requestBody), "Made4UDetails", progress)
        }

        //============================================================      Resident      ============================================================

        fun residenceUnitUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                   uuid: String, staff_fr_id: String, file_uuid: String, photo_url: String) {
                // snake_case keys for photo, id and file. The record is chosen by uuid in the
                // path, and progress is always shown.
                val body = JSONObject().apply {
                        put("photo_url", photo_url)
                        put("staff_fr_id", staff_fr_id)
                        put("file_uuid", file_uuid)

                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(context, callBack, createService(context).residence_unit_update(uuid, gsonObject), "ResidentUnitUpdate", true)
        }

        fun memberUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                   uuid: String, staff_fr_id: String, file_uuid: String, photo_url: String, membershiptype: String) {
                SetupActivity.refreshUUID(context)
                val unitUUID = HomeFragment.selectedUnitUUID
                val userProfileUUID = DHomeAccountController.profile.uuid.toString()
                // camelCase keys. The unit comes from HomeFragment after refreshUUID, the profile
                // from the account controller, and membershipType and frId from the caller.
                val body = JSONObject().apply {
                        put("photoUrl", photo_url)
                        put("userProfileUuid", userProfileUUID)
                        put("unitUuid", unitUUID)
                        put("membershipType", membershiptype)
                        put("frId", staff_fr_id)

                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(context, callBack, createService(context).update_member(gsonObject), "MemberUpdate", true)
        }

        fun singleFaceUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                   uuid: String, staff_fr_id: String?, file_uuid: String, photo_url: String, fr_enabled: Boolean) {
                val body = JSONObject().apply {
                        // With fr_enabled, the face id is also sent as frUuid. A null staff_fr_id
                        // is still dropped by put, so the body then matches the disabled branch.
                        if (fr_enabled) {
                                put("photoUrl", photo_url)
                                put("frUuid", staff_fr_id)
                                put("photoUuid", file_uuid)
                        }else{
                                put("photoUrl", photo_url)
                                put("photoUuid", file_uuid)
                        }


                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(context, callBack, createService(context).single_face_update(uuid, gsonObject), "SingleFaceUpdate", true)
        }

        fun parentUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                uuid: String, parent_fr_id: String, file_uuid: String, photo_url: String) {
                // Sends photo_url, parent_fr_id and file_uuid for the parent record chosen by uuid
                // in the path.
                val body = JSONObject().apply {
                        put("photo_url", photo_url)
                        put("parent_fr_id", parent_fr_id)
                        put("file_uuid", file_uuid)

                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                RetrofitCallAPI(context, callBack, createService(context).parent_update(uuid, gsonObject), "ParentUpdate", true)
        }

        fun microServiceUserFaceAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                              staffName: String, phone: String, remark: String, email: String,
                              jobNumber: String, idNumber: String, icNumber: String, frServerTypeUuid: String,
                              residenceUuid: String, userProfileId: String, role: String, unique: String, faceFile: File,) {
                // The current session token is taken when the request is built and sent as a form
                // field of the multipart request.
                val id = AuthUser.current().session.token
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("role", role)
                        .addFormDataPart("uniqueUuid", unique)
                        .addFormDataPart("group", "[1]")
                        .addFormDataPart("staffName", staffName)
                        .addFormDataPart("phone", phone)
                        .addFormDataPart("remark", remark)
                        .addFormDataPart("email", email)
                        .addFormDataPart("jobNumber", jobNumber)
                        .addFormDataPart("idNumber", idNumber)
                        .addFormDataPart("icNumber", icNumber)
                        .addFormDataPart("frServerTypeUuid", frServerTypeUuid)
                        .addFormDataPart("residenceUuid", residenceUuid)
                        .addFormDataPart("gender", "2")
                        .addFormDataPart("userProfileId", userProfileId)
                        .addFormDataPart("dhometoken", id)
                        .addFormDataPart("image", faceFile.name, RequestBody.create(MediaType.parse("image/*"), faceFile))
                        .build()
                // Enrolment runs without progress, and the result is tagged UserEnrollFace.
                RetrofitCallAPI(context, callBack, createService(context).enroll_user(requestBody), "UserEnrollFace", false)
        }
        
        fun microServiceUserFaceAPIUpdate(context: Context, callBack: RetrofitCallAPI.CallBack,
                                    fr_id: String, staffName: String, phone: String, remark: String, email: String,
                                    jobNumber: String, idNumber: String, icNumber: String, frServerTypeUuid: String,
                                    residenceUuid: String, role: String, unique: String, faceFile: File,) {
                val id = AuthUser.current().session.token
                // Same fields as enrolment, without group and userProfileId, plus staffFrId to
                // name the record being updated.
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("role", role)
                        .addFormDataPart("uniqueUuid", unique)
                        .addFormDataPart("staffFrId", fr_id)
                        .addFormDataPart("staffName", staffName)
                        .addFormDataPart("phone", phone)
                        .addFormDataPart("remark", remark)
                        .addFormDataPart("email", email)
                        .addFormDataPart("jobNumber", jobNumber)
                        .addFormDataPart("idNumber", idNumber)
                        .addFormDataPart("icNumber", icNumber)
                        .addFormDataPart("frServerTypeUuid", frServerTypeUuid)
                        .addFormDataPart("residenceUuid", residenceUuid)
                        .addFormDataPart("gender", "2")
                        .addFormDataPart("dhometoken", id)
                        .addFormDataPart("image", faceFile.name, RequestBody.create(MediaType.parse("image/*"), faceFile))
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).update_face_user(requestBody), "UserUpdateFace", false)
        }

        fun microServiceUserFaceAPIUpdateData(context: Context, callBack: RetrofitCallAPI.CallBack,
                                          fr_id: String, staffName: String, phone: String, remark: String, email: String,
                                          jobNumber: String, idNumber: String, icNumber: String, frServerTypeUuid: String,
                                          residenceUuid: String,) {
                // Updates the same face record without image, role, unique uuid or session token.
                // It uses the same endpoint and UserUpdateFace tag as the image update above.
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("staffFrId", fr_id)
                        .addFormDataPart("staffName", staffName)
                        .addFormDataPart("phone", phone)
                        .addFormDataPart("remark", remark)
                        .addFormDataPart("email", email)
                        .addFormDataPart("jobNumber", jobNumber)
                        .addFormDataPart("idNumber", idNumber)
                        .addFormDataPart("icNumber", icNumber)
                        .addFormDataPart("frServerTypeUuid", frServerTypeUuid)
                        .addFormDataPart("residenceUuid", residenceUuid)
                        .addFormDataPart("gender", "2")
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).update_face_user(requestBody), "UserUpdateFace", false)
        }


        fun microServiceFaceAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            visitorName: String,
            phone: String,
            startTime: String,
            endTime: String?,
            frServerTypeUuid: String,
            residenceUuid: String,
            email: String,
            faceFile: File,
            car_plate: String,
            dhometoken: String,
            guestCompany: String,
            icNumber: String
        ): Unit {

            val startTimestr = startTime
            var endTimestr = endTime
            // No end time given: default to one year from now
            if (endTime == null) {

                // The default end time is formatted without setting a time zone, so it uses the
                // device's default zone, while the UTC timestamps elsewhere here set UTC
                // explicitly.
                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                c.add(Calendar.YEAR, 1)
                endTimestr = df.format(c.time)
            }


            val gender = "2"

            // remark carries the car plate, and the ic number is repeated as idNumber, icNumber
            // and position. level is fixed at 0, and group comes from
            // RetrofitClient.fr_group_id_visitor.
            val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "visitorName",
                    visitorName
                )
                .addFormDataPart("phone", phone)
                .addFormDataPart(
                    "remark",
                    car_plate
                )
                .addFormDataPart(
                    "startTime",
                    startTimestr
                )
                .addFormDataPart(
                    "endTime",
                    endTimestr!!
                )
                .addFormDataPart(
                    "frServerTypeUuid",
                    frServerTypeUuid
                )
                .addFormDataPart(
                    "residenceUuid",
                    residenceUuid
                )
                .addFormDataPart("gender", gender)
                .addFormDataPart("email", email)
                .addFormDataPart(
                    "group",
                    RetrofitClient.fr_group_id_visitor
                )
                .addFormDataPart(
                    "dhometoken",
                    dhometoken
                )
                .addFormDataPart(
                    "guestCompany",
                    guestCompany
                )
                .addFormDataPart("idNumber", icNumber)
                .addFormDataPart("icNumber", icNumber)
                .addFormDataPart("position", icNumber)
                .addFormDataPart("level", "0")
                .addFormDataPart(
                    "image", faceFile.name,
                    RequestBody.create(
                        MediaType.parse("image/*"),
                        faceFile
                    )
                )

            // The builder becomes a request body only here, after all parts have been added.
            val retrofit = createService(context)
            val apiCall = retrofit.enroll_visitor(requestBodyBuilder.build())

            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "EnrollFace",
                false
            )

        }

        fun microServiceUpdateFaceAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            visitor_id: String,
            visitorName: String,
            phone: String,
            startTime: String,
            endTime: String?,
            frServerTypeUuid: String,
            residenceUuid: String,
            email: String,
            faceFile: File,
            car_plate: String,
            dhometoken: String,
            guestCompany: String,
            icNumber: String
        ): Unit {

            val startTimestr = startTime
            var endTimestr = endTime
            // No end time given: default to one year from now
            if (endTime == null) {

                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                c.add(Calendar.YEAR, 1)
                // The same one-year default as enrolment, also in the device's zone.
                endTimestr = df.format(c.time)
            }


            val gender = "2"

            // Same form as enrolment plus visitorFrId to name the record, and without the group
            // field.
            val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "visitorFrId",
                    visitor_id.toString()
                )
                .addFormDataPart(
                    "visitorName",
                    visitorName
                )
                .addFormDataPart("phone", phone)
                .addFormDataPart(
                    "remark",
                    car_plate
                )
                .addFormDataPart(
                    "startTime",
                    startTimestr
                )
                .addFormDataPart(
                    "endTime",
                    endTimestr!!
                )
                .addFormDataPart(
                    "frServerTypeUuid",
                    frServerTypeUuid
                )
                .addFormDataPart(
                    "residenceUuid",
                    residenceUuid
                )
                .addFormDataPart("gender", gender)
                .addFormDataPart("email", email)
                .addFormDataPart(
                    "dhometoken",
                    dhometoken
                )
                .addFormDataPart(
                    "guestCompany",
                    guestCompany
                )
                .addFormDataPart("idNumber", icNumber)
                .addFormDataPart("icNumber", icNumber)
                .addFormDataPart("position", icNumber)
                .addFormDataPart("level", "0")
                .addFormDataPart(
                    "image", faceFile.name,
                    RequestBody.create(
                        MediaType.parse("image/*"),
                        faceFile
                    )
                )

            val retrofit = createService(context)
            // Sent to the visitor face upload endpoint without progress, tagged UpdateFace.
            val apiCall = retrofit.upload_face_visitor(requestBodyBuilder.build())

            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "UpdateFace",
                false
            )

        }

        @Throws(JSONException::class)
        fun microServiceFaceDetailsAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            id: String
        ): Unit {

            SetupActivity.refreshUUID(context)
            val selectedResidenceUUID =
                HomeFragment.selectedResidenceUUID
            val userId = id
            val frServerTypeUuid = RetrofitClient.fr_server_uuid
            val selectedUnitUUID =
                HomeFragment.selectedUnitUUID


            // Looks up the face record for userId on the server type stored in
            // RetrofitClient.fr_server_uuid and the selected residence.
            val jsonfilterA = JSONObject()
            jsonfilterA.put("userId", userId)
            jsonfilterA.put("frServerTypeUuid", frServerTypeUuid)
            jsonfilterA.put("residenceUuid", selectedResidenceUUID)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject


            val retrofit = createService(context)
            val apiCall = retrofit.details_face_visitor(filterStringA)

            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "FaceDetails",
                false
            )

        }

        @Throws(JSONException::class)
        fun microServiceRevokeFaceIDAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            student_id: String?,
            progress: Boolean
        ): Unit {

            SetupActivity.refreshUUID(context)
            val selectedResidenceUUID =
                HomeFragment.selectedResidenceUUID
            val frServerTypeUuid = RetrofitClient.fr_server_uuid

            val jsonfilterA = JSONObject()
            // The student id is sent as staffFrId; a null id drops that key from the body.
            jsonfilterA.put("frServerTypeUuid", frServerTypeUuid)
            jsonfilterA.put("residenceUuid", selectedResidenceUUID)
            jsonfilterA.put("staffFrId", student_id)
            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject


            val retrofit = createService(context)
            val apiCall = retrofit.revoke_faceid(filterStringA)

            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "RevokeFaceID",
                progress
            )

        }

        fun licensePlateListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ): Unit {
            var retrofit = createService(context)
            // Main client, not the parking one. Plates are sorted by plate number, page 0 with
            // size 10000.
            val apiCall =
                retrofit.license_plate(
                    filter, "car_plate_no ASC",
                    "", "true", "0", "10000"
                )
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "LicensePlateList",
                progress
            )
        }

        fun carPlateListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean
        ): Unit {
            var retrofit = createParkingService(context)
            // Parking client with no query arguments; the result is tagged CarPlateList.
            val apiCall = retrofit.carPlate()
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "CarPlateList",
                progress
            )
        }

        fun lockUnlockAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            ticketdata: String
        ): Unit {
            val jsonfilterA = JSONObject()
            // ticketdata is passed through unchanged in a body with one key.
            jsonfilterA.put("ticketdata", ticketdata)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createParkingService(context)
            val apiCall = retrofit.lock(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "LockUnlock",
                progress
            )
        }

        fun otpAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            phone: String
        ): Unit {
            val jsonfilterA = JSONObject()
            // Sends only phone_number to the parking OTP endpoint, without arming errorMessage.
            jsonfilterA.put("phone_number", phone)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createParkingService(context)
            val apiCall = retrofit.otp(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "OTP",
                progress
            )
        }

        fun bindCarPlateAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            code: String,
            phone: String,
            plate_number: String
        ): Unit {
            val jsonfilterA = JSONObject()
            // The caller's code is sent as otp_code, alongside the phone and plate.
            jsonfilterA.put("plate_number", plate_number)
            jsonfilterA.put("otp_code", code)
            jsonfilterA.put("phone_number", phone)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createParkingService(context)
            val apiCall = retrofit.bindCarPlate(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "BindCarPlate",
                progress
            )
        }

        fun updateCarPlateAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            locked_flag: Boolean,
            plate_number: String
        ): Unit {
            val jsonfilterA = JSONObject()
            jsonfilterA.put("plate_number", plate_number)
            // Sends the plate number with locked_flag as a JSON boolean.
            jsonfilterA.put("locked_flag", locked_flag)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createParkingService(context)
            val apiCall = retrofit.updateCarPlate(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "UpdateCarPlate",
                progress
            )
        }

        fun deleteCarPlateAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            plate_number: String
        ): Unit {
            val jsonfilterA = JSONObject()
            // Only plate_number is sent; the parking client picks the plate to delete from it.
            jsonfilterA.put("plate_number", plate_number)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createParkingService(context)
            val apiCall = retrofit.deleteCarPlate(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "DeleteCarPlate",
                progress
            )
        }

        @Throws(JSONException::class)
        fun reConnnectAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean,
            username: String?
        ): Unit {
            var token = ""
            // FirebaseInstanceId returns null until a token exists; in that case an empty
            // device_token is sent instead.
            if (FirebaseInstanceId.getInstance().token != null) {
                token = FirebaseInstanceId.getInstance().token.toString()
            }
            val jsonfilterA = JSONObject()
            // The parking token stored by ParkingUtil is sent with the username and device token
            // to the reConnect endpoint on the login client.
            jsonfilterA.put("token", ParkingUtil.getKBToken(context))
            jsonfilterA.put("username", username)
            jsonfilterA.put("device_token", token)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createLoginParkingService(context)
            val apiCall = retrofit.reConnect(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "ReconnectPark",
                progress
            )
        }

        @Throws(JSONException::class)
        fun logoutParkingAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            progress: Boolean
        ): Unit {
            var token = ""
            if (FirebaseInstanceId.getInstance().token != null) {
                token = FirebaseInstanceId.getInstance().token.toString()
            }
            val jsonfilterA = JSONObject()
            jsonfilterA.put("token", ParkingUtil.getKBToken(context))
            // The username here is always the profile phone, while reConnnectAPI takes it as an
            // argument.
            jsonfilterA.put("username", DHomeAccountController.profile.phone)
            jsonfilterA.put("device_token", token)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            var retrofit = createLoginParkingService(context)
            val apiCall = retrofit.logoutParking(filterStringA)
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "LogoutParking",
                progress
            )
            // The stored parking token is removed after the call is handed over. The body above
            // already holds its text, so this request still carries it.
            ParkingUtil.rmoveKBToken(context)
        }

        fun parkingListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ): Unit {
            var retrofit = createService(context)
            // Parkings come with units joined, page 0 with size 10000.
            val apiCall =
                retrofit.parkings(
                    filter, "",
                    "residence_units_by_residence_uuid", "true", "0", "10000"
                )
            RetrofitCallAPI(
                context,
                callBack,
                apiCall,
                "ParkingList",
                progress
            )
        }


    // WIRE CALL API --------------------------------------------------------------------------------------------------------

        fun editLicensePlateAPI(
                context: Context,
                callBack: RetrofitCallAPI.CallBack,
                car_plate_number_uuid: String,
                car_plate_no: String,
                valid_from: String,
                valid_until: String,
                lpr_inserted_id: Long,
                active_flag: Boolean,
                valid_type: Int,
                lpr_auto_lock: Boolean,
                progress: Boolean
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val postData = JSONObject()
            // Each plate record bundles the caller's fields with the selected residence, and
            // HomeFragment.kliveParkLimit as max_car_park_bay.
            postData.put("car_plate_number_uuid", car_plate_number_uuid)
            postData.put("car_plate_no", car_plate_no)
            postData.put("residence_uuid", residence_uuid)
            postData.put("valid_type", valid_type)
            postData.put("max_car_park_bay", HomeFragment.kliveParkLimit)
            postData.put("valid_from", valid_from)
            postData.put("valid_until", valid_until)
            postData.put("lpr_inserted_id", lpr_inserted_id)
            postData.put("active_flag", active_flag)
            postData.put("lpr_auto_lock", lpr_auto_lock)

            if (unit_uuid == "no_unit_uuid") {
                postData.put("unit_uuid", null)
            } else {
                postData.put("unit_uuid", unit_uuid)
            }

            val jsonList = JSONArray()
            // The single record is wrapped in a one-element carPlateNumbers array, the same shape
            // addLicensePlateAPI sends.
            jsonList.put(postData)

            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumbers", jsonList)

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createService(context)
            val call = service.edit_license_plate(loginData)

            RetrofitCallAPI(context, callBack, call, "EditLicensePlate", progress)
        }

        fun editLicensePlateAPIKPark(
                context: Context,
                callBack: RetrofitCallAPI.CallBack,
                car_plate_number_uuid: String,
                car_plate_no: String,
                valid_from: String,
                valid_until: String,
                lpr_inserted_id: Long,
                active_flag: Boolean,
                valid_type: Int,
                lpr_auto_lock: Boolean,
                progress: Boolean
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val postData = JSONObject()
            postData.put("car_plate_number_uuid", car_plate_number_uuid)
            postData.put("car_plate_no", car_plate_no)
            postData.put("residence_uuid", residence_uuid)
            postData.put("valid_type", valid_type)
            postData.put("max_car_park_bay", HomeFragment.kliveParkLimit)
            postData.put("valid_from", valid_from)
            postData.put("valid_until", valid_until)
            postData.put("lpr_inserted_id", lpr_inserted_id)
            postData.put("active_flag", active_flag)
            postData.put("lpr_auto_lock", lpr_auto_lock)
            if (unit_uuid == "no_unit_uuid") {
                postData.put("unit_uuid", null)
            } else {
                postData.put("unit_uuid", unit_uuid)
            }

            // For the parking client the record also gets locked_flag, copied from lpr_auto_lock,
            // and plate_number, copied from car_plate_no.
            postData.put("locked_flag", lpr_auto_lock)
            postData.put("plate_number", car_plate_no)

            val jsonList = JSONArray()
            jsonList.put(postData)

            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumbers", jsonList)

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            // Same body shape as editLicensePlateAPI, but sent on the parking client with its own
            // tag.
            val service = createParkingService(context)
            val call = service.kpark_edit_license_plate(loginData)

            RetrofitCallAPI(context, callBack, call, "KParkEditLicensePlate", progress)
        }

        fun licensePlateRemoveAPI(
                context: Context,
                callBack: RetrofitCallAPI.CallBack,
                car_plate_number_uuid: String?,
                car_plate_no: String?,
                lpr_inserted_id: Long?
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val postData = JSONObject()
            // Null ids or plate text drop their keys. The record goes under the singular
            // carPlateNumber key as an object, not inside an array.
            postData.put("car_plate_number_uuid", car_plate_number_uuid)
            postData.put("lpr_inserted_id", lpr_inserted_id)
            postData.put("residence_uuid", residence_uuid)
            postData.put("car_plate_no", car_plate_no)

            if (unit_uuid == "no_unit_uuid") {
                postData.put("unit_uuid", null)
            } else {
                postData.put("unit_uuid", unit_uuid)
            }

            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumber", postData)

            val postingData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createService(context)
            val call = service.parkingRemove(postingData)

            // Removal runs without progress, tagged ParkingRemove.
            RetrofitCallAPI(context, callBack, call, "ParkingRemove", false)
        }

        // FOR : TICKET SECTION
    fun ticketListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, progress: Boolean) {
        // Parking client with no arguments, tagged TicketList.
        val service = createParkingService(context)
        val call = service.ticket()

        RetrofitCallAPI(context, callBack, call, "TicketList", progress)
    }

        // FOR : PARKING OTP REQUEST
        fun kparkotpAPI(
                context: Context,
                callBack: RetrofitCallAPI.CallBack,
                phone: String
        ) {
            val jsonStr = JSONObject()
            // Unlike otpAPI, this arms errorMessage and always shows progress.
            jsonStr.put("phone_number", phone)

            errorMessage = true

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createParkingService(context)
            val call = service.kpark_create_otp(loginData)

            RetrofitCallAPI(context, callBack, call, "ParkCreateOTP", true)
        }

        // FOR : USER TEMPERATURE POST
        fun getUserTempAPI(
                context: Context,
                callBack: RetrofitCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            val jsonStr = JSONObject()
            jsonStr.put("residence_uuid", residence_uuid)
            jsonStr.put("user_profile_uuid", user_profile_uuid)
            // staff_fr_id comes from SettingUpActivity.settingFRID; a null value drops the key.
            jsonStr.put("staff_fr_id", SettingUpActivity.settingFRID)

            if (unit_uuid == "no_unit_uuid") {
                jsonStr.put("unit_uuid", null)
            } else {
                jsonStr.put("unit_uuid", unit_uuid)
            }

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createService(context)
            val call = service.get_temp(loginData)

            RetrofitCallAPI(context, callBack, call, "GetUserTemp", true)
        }

        // FOR : STUDENT TEMPERATURE POST
    fun getStudentTempAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            student_uuid: String,
            staff_fr_id: String
    ) {
        val jsonStr = JSONObject()
        jsonStr.put("student_uuid", student_uuid)
        jsonStr.put("staff_fr_id", staff_fr_id)

        val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

        val service = createService(context)
        // Uses the same get_temp endpoint as getUserTempAPI, but sends only student_uuid and
        // staff_fr_id.
        val call = service.get_temp(loginData)

        RetrofitCallAPI(context, callBack, call, "GetStudentTemp", true)
    }

        // FOR : ADD TEMPERATURE POST
        fun addUserTempAPI(
                context: Context,
                callBack: RetrofitCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            val jsonStr = JSONObject()
            // Each call generates a fresh random uuid for the new record. body_temperature is the
            // fixed value 36.3, not a caller argument.
            jsonStr.put("uuid", UUID.randomUUID().toString())
            jsonStr.put("residence_uuid", residence_uuid)
            jsonStr.put("user_profile_uuid", user_profile_uuid)
            jsonStr.put("body_temperature", 36.3)

            if (unit_uuid == "no_unit_uuid") {
                jsonStr.put("unit_uuid", null)
            } else {
                jsonStr.put("unit_uuid", unit_uuid)
            }

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createService(context)
            val call = service.add_temp(loginData)

            RetrofitCallAPI(context, callBack, call, "AddUserTemp", true)
        }

        // FOR : MARKETPLACE - FIREBASE SECTION
        fun mpFirebaseAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            token: String
        ) {
            val userProfile = DHomeAccountController.profile.uuid.toString()
            // The profile uuid is upper-cased before sending; for example, ab12-cd becomes
            // AB12-CD.
            val userProfileUpper = userProfile.toUpperCase()

            // A fresh uuid names this registration. It is saved below so signoutAPI can later
            // invalidate the same record.
            val firebaseUUID = UUID.randomUUID().toString()

            val jsonStr = JSONObject()
            jsonStr.put("uuid", firebaseUUID)
            jsonStr.put("firebase_token", token)
            jsonStr.put("user_profile_uuid", userProfileUpper)
            jsonStr.put("is_valid", "1")

            val preferenceFile = context.getSharedPreferences("FirebaseFile", Context.MODE_PRIVATE)
            val editorFirebase = preferenceFile.edit()
            // clear removes every key in FirebaseFile before the new uuid is written, so only the
            // latest firebase_uuid remains. apply updates the in-memory preferences at once and
            // writes to disk in the background.
            editorFirebase.clear()
            editorFirebase.putString("firebase_uuid", firebaseUUID)
            editorFirebase.apply()

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = service.firebase_token(loginData)

            // MarketPlaceCallAPI gets null as its second argument and the callback as its third.
            MarketPlaceCallAPI(context, null, callBack, call, "SendToken")
        }

        // FOR : MARKETPLACE - CATEGORY SECTION
        fun mpCategoryAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            // Example: residence R gives ((deleted_at is null) AND (residence_uuid=R)). The unit
            // plays no part in the filter.
            val filter = "((deleted_at is null) AND (residence_uuid=$residence_uuid))"

            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            // The arguments here are filter, related and order, in a different order from the list
            // calls above.
            val call =
                service.get_category(filter, "files_by_icon_file_uuid", "name ASC")

            MarketPlaceCallAPI(context, null, callBack, call, "GetCategory")
        }

        // FOR : MARKETPLACE - RECENT PURCHASES SECTION
        fun mpRecentAPI(
                context: Context,
                callBack: MarketPlaceCallAPI.CallBack
        ) {
            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            // Both selections must be set, or the !! throws, and no refreshUUID runs first. The
            // fourth argument, a filter, is empty.
            val call = service.get_recent_purchases(
                    HomeFragment.selectedResidenceUUID!!,
                    HomeFragment.selectedUnitUUID!!,
                    "files_by_icon_file_uuid",
                    "",
                    "created_at DESC")

            MarketPlaceCallAPI(context, null, callBack, call, "RecentPurchases")
        }

        // FOR : MARKETPLACE - MY PRODUCT SECTION
        fun mpMyProductAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            // Same residence filter as mpCategoryAPI. Products come with thumbnails, options and
            // option files joined.
            val filter = "((deleted_at is null) AND (residence_uuid=$residence_uuid))"

            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = service.get_myproduct(
                    filter,
                    "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options")

            MarketPlaceCallAPI(context, null, callBack, call, "MyProduct")
        }

    fun addLicensePlateAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            car_plate_no: String,
            valid_from: String,
            valid_until: String,
            valid_type: Int,
            progress: Boolean
    ) {
        SetupActivity.refreshUUID(context)

        val residence_uuid = HomeFragment.selectedResidenceUUID
        val unit_uuid = HomeFragment.selectedUnitUUID

        val postData = JSONObject()
        // A random uuid made on the device names the new plate record. Unlike the edit builders,
        // no lpr or flag fields are sent.
        postData.put("uuid", UUID.randomUUID().toString())
        postData.put("car_plate_no", car_plate_no)
        postData.put("residence_uuid", residence_uuid)
        postData.put("valid_type", valid_type)
        postData.put("max_car_park_bay", HomeFragment.kliveParkLimit)
        postData.put("valid_from", valid_from)
        postData.put("valid_until", valid_until)

        if (unit_uuid == "no_unit_uuid") {
            postData.put("unit_uuid", null)
        } else {
            postData.put("unit_uuid", unit_uuid)
        }

        val jsonList = JSONArray()
        jsonList.put(postData)

        val jsonStr = JSONObject()
        jsonStr.put("carPlateNumbers", jsonList)

        val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

        val service = createService(context)
        val call = service.add_license_plate(loginData)

        RetrofitCallAPI(context, callBack, call, "AddLicensePlate", progress)
    }



        // MarketPlace
        fun mpShoppingCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=open)
            var condition = "((user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=open) AND (deleted_at is null))"
            // Same no-unit trimming as the other cart query: " AND (unit_uuid=no_unit_uuid)" is
            // removed from the condition.
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products"

            // Only condition and related go to get_shoppingcart, and the result is tagged
            // ShoppingCart.
            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartCheckOutAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            // Same profile, residence and unit matching as the open cart, but for status
            // checkedout and without the deleted_at check.
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartCheckOutDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((uuid=$uuid) AND (user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products," +
                    "mp_group_buy_orders,mp_group_buy_orders_by_product_uuid,students_by_student_uuid,school_years_by_school_year_id"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartSoldAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((status=checkedout) AND (residence_uuid=$residenceUUID))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products,mp_store_profiles"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "SellerOrder")
        }

        fun mpShoppingCartSoldDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((uuid=$uuid) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products," +
                    "mp_group_buy_orders,mp_group_buy_orders_by_product_uuid,user_profiles_by_user_profile_uuid,residences_by_residence_uuid,residence_units_by_unit_uuid"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "SellerOrder")
        }

        fun mpGroupBuyAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Group-buy orders where the current profile is the seller and the row has no
            // deleted_at.
            val condition = "((seller_uuid=$profileUUID) AND (deleted_at is null))"

            val description = "mp_group_buy_order_products_by_group_buy_order_uuid,mp_products_by_product_uuid," +
                    "mp_product_options_by_mp_group_buy_order_products,residence_units_by_mp_group_buy_order_products," +
                    "residences_by_mp_group_buy_order_products"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_group_buyorders(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "GroupBuy")
        }

        fun mpUpdateSoldAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            // Example: uuid p1 gives ((product_uuid=p1)). Each matching row gets quantity 0
            // through {"resource":[{"quantity":0}]}.
            val condition = "((product_uuid=$uuid))"

            val jsonObj = JSONObject()
            jsonObj.put("quantity", 0)

            val jsonArray = JSONArray()
            jsonArray.put(jsonObj)

            val jsonObj2 = JSONObject()
            jsonObj2.put("resource", jsonArray)

            val jsonParser = JsonParser().parse(jsonObj2.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.mark_sold(condition, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "MarkSold")
        }

        fun mpUpdateDeleteAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            val calendar = Calendar.getInstance()
            // Same UTC timestamp format as mpRemoveSellProductAPI; the product is marked deleted
            // through its deleted_at field.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val currentDate = sdf.format(calendar.time)

            val jsonObj2 = JSONObject()
            jsonObj2.put("deleted_at", currentDate)

            val jsonParser = JsonParser().parse(jsonObj2.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.delete_product(uuid, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "DeleteProduct")
        }

        fun mpAddProductAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            // The caller's JSONObject is re-parsed into Gson form and sent unchanged.
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject
            val call = api.add_product(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "AddProduct")
        }

        fun mpUpdateProductAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            // Same as the add call, but the product is chosen by uuid in the path.
            val paramObject = jsonParser.asJsonObject
            val call = api.update_product(uuid, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "UpdateProduct")
        }

        fun mpUploadFileAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            filePath: String
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            // The path is wrapped without checking that the file exists. OkHttp reads the file
            // when the body is written.
            val file = File(filePath)
            // A random uuid names the upload and fills both leading arguments. The part is named
            // file, with the file name <uuid>.jpg whatever the real extension is.
            val fileName = UUID.randomUUID().toString()
            // requestBody with Multipart Data Form
            val requestBody: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            // MultipartBody.Part carries the generated file name
            val body: MultipartBody.Part = MultipartBody.Part.createFormData("file", "$fileName.jpg", requestBody)

            val call = api.upload_file(fileName, fileName, body)
            MarketPlaceCallAPI(context, null, callBack, call, "UploadFile")
        }

        fun mpProductDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            val description = "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options," +
                    "mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images"

            // Details for one product uuid, with thumbnail, options, store, group buys and images
            // joined.
            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_productdetails(uuid, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ProductDetails")
        }

        fun mpProductDetailsDeeplinkAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            filter: String
        ) {
            val description = "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options," +
                    "mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images"

            // Takes a filter string instead of a product uuid, with the same joins as the details
            // call.
            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_productdetails_deeplink(filter, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ProductDetailsDeep")
        }

        fun mpProductListAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String,
            filter: String,
            related: String,
            order: String
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            // uuid chooses the source. recent reads purchases for the selected residence and unit,
            // with filter as the fourth argument. GroupBuy and any other value both call
            // get_product with the same arguments and tag.
            when (uuid) {
                "recent" -> {
                    val residenceUUID = HomeFragment.selectedResidenceUUID!!
                    val unitUUID = HomeFragment.selectedUnitUUID!!
                    val call = api.get_recent_purchases(residenceUUID, unitUUID, related, filter, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "RecentPurchases")
                }
                "GroupBuy" -> {
                    val call = api.get_product(filter, related, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "Product")
                }
                else -> {
                    val call = api.get_product(filter, related, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "Product")
                }
            }
        }

        fun mpAddCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject
            // The caller's body is sent unchanged, tagged AddToCart.
            val call = api.add_cart(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "AddToCart")
        }

        @Throws(JSONException::class)
        fun mpDeleteCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            arrayJson: JSONArray
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID

            val jsonObj = JSONObject()

            // items is the caller's array, nested as it is, and no-unit handling matches the other
            // cart bodies.
            jsonObj.put("items", arrayJson)
            jsonObj.put("residence_uuid", residenceUUID)
            if (unitUUID == "no_unit_uuid") {
                jsonObj.put("unit_uuid", null)
            }else {
                jsonObj.put("unit_uuid", unitUUID)
            }

            val jsonParser = JsonParser().parse(jsonObj.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.delete_cart(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "DeleteCart")
        }



        // Market place, cart, order and cashless request methods, each building a JSON
        // body and queuing a call.

        fun mpUpdateCartAPI(context: Context, callBack: MarketPlaceCallAPI.CallBack,uuid:String,option_uuid : String, quantity:Int) {
            SetupActivity.refreshUUID(context)

            val selectedResidenceUUID: String? = HomeFragment.selectedResidenceUUID
            val selectedUnitUUID: String? = HomeFragment.selectedUnitUUID

            val json = JSONObject()
            // JSONException from these puts is caught and printed. A partly built body is then
            // still sent below.
            try {
                val item = JSONObject()
                with(item){
                    put("uuid", uuid)
                    put("option_uuid",option_uuid)
                    put("quantity",quantity)
                }

                json.put("item",item)
                with(json){
                    // unit_uuid is first set from the selection and then set again below. For
                    // no_unit_uuid the second put, with null, removes it, so the body ends without
                    // unit_uuid.
                    put("unit_uuid",selectedUnitUUID)
                    put("residence_uuid",selectedResidenceUUID)

                    if (selectedUnitUUID == "no_unit_uuid") put("unit_uuid",null)
                    else put("unit_uuid",selectedUnitUUID)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val ri = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            val finale = JsonParser().parse(json.toString()).asJsonObject
            val call = ri.update_cart(finale)
            MarketPlaceCallAPI(context, null, callBack, call, "UpdateCart")

        }

        fun mpCheckOutAPI(context: Context, callBack: MarketPlaceCallAPI.CallBack) {
            SetupActivity.refreshUUID(context)

            val json = JSONObject()

            with(json){
                // The address is always just the residence name here, even when a unit is
                // selected, unlike the other checkout builder.
                put("residence_uuid",HomeFragment.selectedResidenceUUID)
                put("address",HomeFragment.selectedResidenceName)

                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") put("unit_uuid",null)
                else put("unit_uuid",HomeFragment.selectedUnitUUID)
            }


            val ri = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            val finale = JsonParser().parse(json.toString()).asJsonObject
            val call = ri.checkout_cart(finale)
            MarketPlaceCallAPI(context, null, callBack, call, "CheckOut")

        }


        fun mpCashlessTermListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,uuid:String?,progress:Boolean){
            // Uses the marketplace client. A null category uuid throws NullPointerException before
            // any call is built.
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = when(uuid){
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_get_school_terms_by_category_uuid(uuid, "true")
            }
            RetrofitCallAPI(context,callBack,call,"GetTermList",progress)

        }

        fun mpCashlessYearListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,uuid:String?,progress:Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Same null rule and client as the term list; the result is tagged GetYearList.
            val call = when (uuid) {
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_get_school_year_by_category_uuid(uuid, "true")
            }
            RetrofitCallAPI(context,callBack,call,"GetYearList",progress)


        }

        fun mpCashlessCategoryListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean,pageNo:Int){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // A residence must be selected. pageNo is sent as text, so page 2 becomes "2".
            val call = when(HomeFragment.selectedResidenceUUID){
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_category_list(HomeFragment.selectedResidenceUUID!!,pageNo.toString(),"true")
            }
            RetrofitCallAPI(context,callBack,call,"GetCategoryList",progress)

        }

        fun mpCashlessProductListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            category: String,
            yearID: String,
            type : String,
            startDate : String,
            endDate : String,
            term : String,
            progress : Boolean
        ){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // term and month share the term endpoint. Every other type uses mp_product_list, which
            // receives startDate in two argument positions, then endDate and term.
            if(type == "term" || type == "month"){
                val call = when(HomeFragment.selectedResidenceUUID){
                    null -> {
                        throw NullPointerException()
                    }
                    else -> ri.mp_product_list_term(HomeFragment.selectedResidenceUUID!!,category,yearID,type,startDate,endDate,term)
                }
                RetrofitCallAPI(context,callBack,call,"GetProductList",progress)

            }else{
                val call = when(HomeFragment.selectedResidenceUUID){
                    null -> {
                        throw NullPointerException()
                    }
                    else -> ri.mp_product_list(HomeFragment.selectedResidenceUUID!!,category,yearID,type,startDate,startDate,endDate,term)
                }
                RetrofitCallAPI(context,callBack,call,"GetProductList",progress)

            }


        }


        fun mpCashlessProductDetailsAPI(context: Context,callBack: RetrofitCallAPI.CallBack,id:String,progress: Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Product details by id on the marketplace client.
            val call = ri.mp_product_details(id)
            RetrofitCallAPI(context,callBack,call,"GetProductDetails",progress)

        }

        fun mpCashlessCreateOrderAPI(context: Context,callBack: RetrofitCallAPI.CallBack,body:JSONObject,progress: Boolean){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)
            // The caller's order body is sent unchanged, tagged CreateOrder.
            val bodyJsons = JsonParser().parse(body.toString()).asJsonObject
            val call = ri.mp_order_create(bodyJsons)
            RetrofitCallAPI(context,callBack,call,"CreateOrder",progress)

        }

        fun mpCheckCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Checks the caller's cart body, tagged CheckCart.
            val call = ri.mp_cart_check(finale)
            RetrofitCallAPI(context,callBack,call,"CheckCart",progress)

        }

        fun mpClearCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Clears the cart described by the caller's body, tagged ClearCart.
            val call = ri.mp_cart_clear(finale)
            RetrofitCallAPI(context,callBack,call,"ClearCart",progress)

        }

        /**
         * Third mpAddCartAPI overload: it takes a RetrofitCallAPI callback and a progress flag, so
         * Kotlin picks it by argument types, and it uses the marketplace client.
         */
        fun mpAddCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_cart_add(finale)
            RetrofitCallAPI(context,callBack,call,"AddCart",progress)

        }

        fun mpEditCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // The caller's body goes to mp_cart_edit, tagged EditCart.
            val call = ri.mp_cart_edit(finale)
            RetrofitCallAPI(context,callBack,call,"EditCart",progress)
        }

        fun mpDeleteCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // The body goes to the mp_delete_add endpoint, tagged DeleteProductCart.
            val call = ri.mp_delete_add(finale)
            RetrofitCallAPI(context,callBack,call,"DeleteProductCart",progress)
        }

        fun mpCartListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Both the residence and HomeFragment.selectedUUID must be set; either one being null
            // throws before the call is built.
            val residenceID = when(HomeFragment.selectedResidenceUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedResidenceUUID
            }

            val parentID = when(HomeFragment.selectedUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedUUID
            }

            val call = ri.mp_cart_list(residenceID!!,parentID!!,"true")
            RetrofitCallAPI(context,callBack,call,"ListCart",progress)

        }

        fun mpOrderCheckOutAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress:Boolean){

            val json = JSONObject()

            // parentUuid comes from HomeFragment.selectedUUID. Unlike mpCartListAPI, null
            // selections are dropped from the body instead of throwing.
            with(json){
                put("parentUuid",HomeFragment.selectedUUID)
                put("residenceUuid",HomeFragment.selectedResidenceUUID)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_order_checkout(finale)
            RetrofitCallAPI(context,callBack,call,"OrderCheckout",progress)

        }

        fun mpOrderDetailsAPI(context: Context,callBack: RetrofitCallAPI.CallBack,orderID:String,progress:Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Order details by id, tagged GetOrderDetails.
            val call = ri.mp_order_details(orderID)
            RetrofitCallAPI(context,callBack,call,"GetOrderDetails",progress)

        }

        fun mpExcludeDateAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)


            // Requires a selected residence and sends it as the only argument.
            val residenceID = when(HomeFragment.selectedResidenceUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedResidenceUUID
            }

            val call = ri.mp_exclude_days(residenceID!!)
            RetrofitCallAPI(context,callBack,call,"GetExcludeDate",progress)

        }




        fun cashlessInitAPI(context: Context,callBack: RetrofitCallAPI.CallBack,array:JSONArray,progress: Boolean){

            // orderUuids is the caller's array, and channel is the fixed text Android. The call
            // uses the main client, not the marketplace client.
            val json = JSONObject()

            with(json){
                put("orderUuids",array)
                put("channel","Android")
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = createService(context)

            val call = ri.cashless_init(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessInit",progress)

        }

        fun cashlessVerifyAPI(context: Context,callBack: RetrofitCallAPI.CallBack,ord_mercref:String,progress: Boolean){
            val json = JSONObject()

            with(json){
                // ord_mercref is the caller's reference string, sent on its own.
                put("ord_mercref",ord_mercref)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = createService(context)

            val call = ri.cashless_verify(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessVerify",progress)

        }

        fun cashlessUpdateAPI(context: Context,callBack: RetrofitCallAPI.CallBack,ord_mercref:String,status:String,progress: Boolean){
            val json = JSONObject()

            with(json){
                // Sends the same reference with the caller's status text to the update endpoint.
                put("ord_mercref",ord_mercref)
                put("status",status)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = createService(context)

            val call = ri.cashless_update(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessUpdate",progress)

        }

    }
}
