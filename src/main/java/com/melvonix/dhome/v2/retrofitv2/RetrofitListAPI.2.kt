package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.utils.AESUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Visitor and message calls of the companion object: each builds a JSON request body
// and sends it through Retrofit.
class RetrofitListAPI {

    companion object{

        fun visitorRevokeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String?) {

                val body = JSONObject()
                body.put("status", "REVOKED")

                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.visitorRevoke(uuid!!,jo)
                RetrofitCallAPI(context, callBack, call, "VisitorRevoked", false)

        }

        fun visitorCategoryList(context: Context, callBack: RetrofitCallAPI.CallBack) {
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
                RetrofitCallAPI(context, callBack, call, "VisitorCategory", true)

        }

        fun createVisitor(context: Context, callBack: RetrofitCallAPI.CallBack, json: JsonObject, progress:Boolean) {

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.create_visitor(json)
                RetrofitCallAPI(context, callBack, call, "CreateVisitor", progress)

        }

        fun visitorDetailsAPI(context: Context, callBack: RetrofitCallAPI.CallBack, getID:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)
                val filter = "((deleted_at is null) AND (uuid = "+getID+"))"

                val call= retrofitInterface.visitors_details(filter,"","visitor_pass_scans_by_visitor_uuid,residence_units_by_unit_uuid","true", "0", "10000")
                RetrofitCallAPI(context, callBack, call, "VisitorDetails", progress)

        }

        fun visitoruploadFileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,filePart: MultipartBody.Part, progress:Boolean) {

                val retrofitInterface = this.createService(context)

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
                RetrofitCallAPI(context, callBack, call, "RevokeQR", false)

        }

        fun visitorDetailsUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,startTime:String,endTime:String, typeUuid:String, category:String, repeatType:String,repeatEndDate:String,walkingPhoto:String,remarks:String,attach_image_enabled:Boolean?,add_visitor_allowed:Boolean?) {
                val body = JSONObject()



                body.put("date", startTime)
                body.put("start_time", startTime)
                body.put("end_time", endTime)
                body.put("visitor_type_uuid", typeUuid)
                body.put("category", category)
                body.put("repeat_type", repeatType)
                body.put("end_repeat_pass_date", repeatEndDate)
                body.put("remarks", remarks)

                if (CreateVisitorDetailsActivity.visitorName == null) CreateVisitorDetailsActivity.visitorName = ""
                if (CreateVisitorDetailsActivity.visitorMobile == null) CreateVisitorDetailsActivity.visitorMobile = ""
                if (CreateVisitorDetailsActivity.visitorCarPlate == null) CreateVisitorDetailsActivity.visitorCarPlate = ""
                if (CreateVisitorDetailsActivity.visitorCompany == null) CreateVisitorDetailsActivity.visitorCompany = ""
                if (CreateVisitorDetailsActivity.visitorEmail == null) CreateVisitorDetailsActivity.visitorEmail = ""
                if (CreateVisitorDetailsActivity.visitorICPassort == null) CreateVisitorDetailsActivity.visitorICPassort = ""
                if (CreateVisitorDetailsActivity.visitorFaceURL == null) CreateVisitorDetailsActivity.visitorFaceURL = ""
                if (CreateVisitorDetailsActivity.visitorFaceID == null) CreateVisitorDetailsActivity.visitorFaceID = ""

                if(add_visitor_allowed!=null && add_visitor_allowed && CreateVisitorDetailsActivity.visitorName!=null && CreateVisitorDetailsActivity.visitorName!!.isNotEmpty()){

                    SetupActivity.refreshUUID(context)
                    val residenceUUID = HomeFragment.selectedResidenceUUID
                    val unitUUID = HomeFragment.selectedUnitUUID
                    // Salt = residenceUUID
                    var passportToSend = ""
                    if(CreateVisitorDetailsActivity.visitorICPassort!=null && CreateVisitorDetailsActivity.visitorICPassort!!.isNotEmpty()) {
                        val saltInput = residenceUUID + residenceUUID
                        val salt = saltInput + saltInput
                        passportToSend = AESUtil.encrypt(CreateVisitorDetailsActivity.visitorICPassort, saltInput.substring(0,16), salt.substring(0,32))
                    }
                    body.put("name", CreateVisitorDetailsActivity.visitorName)
                    body.put("car_plate_number", CreateVisitorDetailsActivity.visitorCarPlate)
                    body.put("phone_number", CreateVisitorDetailsActivity.visitorMobile)
                    body.put("email", CreateVisitorDetailsActivity.visitorEmail)
                    body.put("ic_passport", passportToSend)
                    body.put("visitor_fr_id", CreateVisitorDetailsActivity.visitorFaceID)
                    body.put("visitor_url", CreateVisitorDetailsActivity.visitorFaceURL)

                }else{
                    body.put("name", category)
                    body.put("car_plate_number", "")
                    body.put("phone_number", "")
                    body.put("email", "")
                    body.put("ic_passport", "")
                    body.put("visitor_fr_id", CreateVisitorDetailsActivity.visitorFaceID)
                    body.put("visitor_url", CreateVisitorDetailsActivity.visitorFaceURL)
                }

                if(attach_image_enabled!=null && attach_image_enabled){
                    body.put("walkin_photo", walkingPhoto)
                }


                // Type to JSonObject
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(body.toString()) as JsonObject


                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.visitors_details_update(uuid,jo)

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
            val residenceUUID = HomeFragment.selectedResidenceUUID


            val body = JSONObject()
            body.put("visitor_uuid", visitor_uuid)
            body.put("visitor_type_uuid", visitor_type_uuid)
            body.put("residence_uuid", residenceUUID)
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
            RetrofitCallAPI(context, callBack, call, "FalcoRefreshQR", true)
        }

        fun messageListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter:String, progress:Boolean) {

                val retrofitInterface = this.createService(context)
                val sortBy="updated_at DESC"
                val call= retrofitInterface.messages(filter,sortBy,"files_by_message_files,message_comments_by_message_uuid,user_profiles_by_initiated_by","","0", "10000")
                RetrofitCallAPI(context, callBack, call, "MessageList", progress)

        }

        fun messageMarkSeenAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack, uuid: String?
        ) {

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

                val call= retrofitInterface.message_categories(filter,"","files_by_file_uuid","true","0", "10000")
                RetrofitCallAPI(context, callBack, call, "CategoryList", progress)

        }

        fun messageuploadFileAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid:String,filePart: MultipartBody.Part, progress:Boolean) {

                val retrofitInterface = this.createService(context)

                val call = retrofitInterface.message_upload_file(uuid,uuid,filePart)
                RetrofitCallAPI(context, callBack, call, "UploadFile", progress)

        }

        fun createMessageAPI(context: Context, callBack: RetrofitCallAPI.CallBack, id:Long,title:String,desc:String,attachment:JSONArray,progress:Boolean) {
                SetupActivity.refreshUUID(context)
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                val userUUID = DHomeAccountController.profile.uuid.toString()

                val body = JSONObject()
                body.put("residence_uuid",residenceUUID)
                body.put("category_id",id)
                body.put("title",title)
                body.put("details",desc)
                body.put("state","Pending")
                body.put("is_seen",false)
                body.put("creator_uuid", userUUID)
                body.put("file_uuids", attachment)
                body.put("is_seen_landlord", true)
                body.put("initiated_by",userUUID )

            if (unitUUID == "no_unit_uuid") {
                body.put("unit_uuid", null)
            } else {
                body.put("unit_uuid", unitUUID)
            }

                val bodyConfig = JSONObject()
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
                val call= retrofitInterface.comments(filter,sortBy,"files_by_file_uuid,user_profiles_by_creator_uuid,files_by_photo","true","0", "10000")
                RetrofitCallAPI(context, callBack, call, "CommentList", progress)

        }

    }
}
