package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File

/**
 * Static helpers that each build a request body, create the service call and hand it to
 * RetrofitCallAPI with a tag string and a progress flag.
 */
class RetrofitListAPI {

    companion object {

        fun userCreateVerifyAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                phone: String, code: String) {
                val body = JSONObject().apply {
                        put("phone", phone)
                        put("code", code)
                }.toString()
                setErrorMessage(true)
                // The service methods take a Gson JsonObject, so the body built with org.json is
                // turned into a string and parsed back into Gson form.
                val gsonObject = JsonParser().parse(body).asJsonObject
                // The last argument is the progress flag. It is fixed to true here instead of
                // being taken from the caller.
                RetrofitCallAPI(context, callBack, createService(context).user_create_verify(gsonObject), "UserCreateVerify", true)
        }

        fun notificationListAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                filter: String, progress: Boolean, page: Int,
        ) {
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
                        // is_seen is sent as the integer 1, not a boolean.
                        put("is_seen", 1)
                }.toString()
                val gsonObject = JsonParser().parse(body).asJsonObject
                // Marking a notification seen never shows progress.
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
                // This runs before the selected residence and unit are read, so the body carries
                // whatever state it leaves in HomeFragment.
                SetupActivity.refreshUUID(context)
                val residenceUUID = HomeFragment.selectedResidenceUUID
                val unitUUID = HomeFragment.selectedUnitUUID
                val userProfileUUID = DHomeAccountController.profile.uuid.toString()
                // If any of these values is null, JSONObject.put removes the key rather than
                // sending a null, so the body can arrive with fewer fields.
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
                // These endpoints take multipart form data, not a JSON body.
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("phoneNumber", phoneNumber)
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).made4u_list(requestBody), "Made4UList", progress)
        }

        fun made4uDetailsAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                             myID: String, progress: Boolean) {
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("myID", myID)
                        .build()
                RetrofitCallAPI(context, callBack, createService(context).made4u_details(requestBody), "Made4UDetails", progress)
        }

        //============================================================      Resident      ============================================================

        fun residenceUnitUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                                   uuid: String, staff_fr_id: String, file_uuid: String, photo_url: String) {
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
                // This must run before selectedUnitUUID is read, for the same reason as in
                // unreadNotificationListAPI.
                SetupActivity.refreshUUID(context)
                val unitUUID = HomeFragment.selectedUnitUUID
                val userProfileUUID = DHomeAccountController.profile.uuid.toString()
                // The keys are camelCase here, while residenceUnitUpdateAPI and parentUpdateAPI
                // send snake_case keys. Each endpoint expects its own spelling.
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
                        // frUuid is sent only when fr_enabled is set. org.json drops a key whose
                        // value is null, so a null staff_fr_id also leaves frUuid out.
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
                // The call is only created here. Unlike the other helpers it is not passed to
                // RetrofitCallAPI, and callBack is not used.
                createService(context).single_face_update(uuid, gsonObject)
        }

        fun parentUpdateAPI(context: Context, callBack: RetrofitCallAPI.CallBack,
                uuid: String, parent_fr_id: String, file_uuid: String, photo_url: String) {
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
                // The session token is sent as the "dhometoken" form field, not as a header. This
                // fails if there is no current session.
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
                RetrofitCallAPI(context, callBack, createService(context).enroll_user(requestBody), "UserEnrollFace", false)
        }
        
        fun microServiceUserFaceAPIUpdate(context: Context, callBack: RetrofitCallAPI.CallBack,
                                    fr_id: String, staffName: String, phone: String, remark: String, email: String,
                                    jobNumber: String, idNumber: String, icNumber: String, frServerTypeUuid: String,
                                    residenceUuid: String, role: String, unique: String, faceFile: File,) {
                // This takes the token the same way as microServiceUserFaceAPI, but the form
                // carries staffFrId instead of group and userProfileId.
                val id = AuthUser.current().session.token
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

        /**
         * This uses the same endpoint and "UserUpdateFace" tag as microServiceUserFaceAPIUpdate,
         * but the form has no image, role, uniqueUuid or token. A callback keyed on the tag sees
         * both responses alike.
         */
        fun microServiceUserFaceAPIUpdateData(context: Context, callBack: RetrofitCallAPI.CallBack,
                                          fr_id: String, staffName: String, phone: String, remark: String, email: String,
                                          jobNumber: String, idNumber: String, icNumber: String, frServerTypeUuid: String,
                                          residenceUuid: String,) {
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
    }
}
