package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingUtil
import com.google.firebase.iid.FirebaseInstanceId
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless helpers: each builds one request body, picks a Retrofit service and passes the call to
 * RetrofitCallAPI with a fixed label and a progress flag.
 */
class RetrofitListAPI() {

    companion object {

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

                // The one-year default uses the device's time zone. Locale.US keeps the digits
                // ASCII. Calendar.add clamps the day, so 29 February becomes 28 February, and
                // 10:30:00 keeps the same wall-clock time.
                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                c.add(Calendar.YEAR, 1)
                endTimestr = df.format(c.time)
            }


            val gender = "2"

            // The same icNumber value is sent under three fields: idNumber, icNumber and position.
            // The car plate goes in remark.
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
                endTimestr = df.format(c.time)
            }


            val gender = "2"

            // This form matches enrollment except that it adds visitorFrId and sends no group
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

            // The refresh runs before the static HomeFragment fields are read, so the filter is
            // built only after it.
            SetupActivity.refreshUUID(context)
            val selectedResidenceUUID =
                HomeFragment.selectedResidenceUUID
            val userId = id
            val frServerTypeUuid = RetrofitClient.fr_server_uuid
            val selectedUnitUUID =
                HomeFragment.selectedUnitUUID


            val jsonfilterA = JSONObject()
            jsonfilterA.put("userId", userId)
            jsonfilterA.put("frServerTypeUuid", frServerTypeUuid)
            jsonfilterA.put("residenceUuid", selectedResidenceUUID)

            // Each builder uses the same round trip: org.json builds the body and Gson re-parses
            // its text into the JsonObject the service methods take. JSONObject.put with a null
            // value drops the key, so a null argument leaves that field out of the body rather
            // than sending JSON null.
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
            jsonfilterA.put("frServerTypeUuid", frServerTypeUuid)
            jsonfilterA.put("residenceUuid", selectedResidenceUUID)
            // If student_id is null, staffFrId is absent from the request.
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
            // Results come back sorted by car_plate_no ascending. The remaining arguments are
            // passed to license_plate as literal strings.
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
            // This uses the parking service instead of createService. The same holds for the lock,
            // OTP and car-plate calls below.
            var retrofit = createParkingService(context)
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
            // Any quotes or backslashes in ticketdata are escaped by JSONObject and come back
            // unchanged after the Gson parse.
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
            jsonfilterA.put("plate_number", plate_number)
            // The OTP code goes with the same phone_number that otpAPI used, together with the
            // plate to bind.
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
            // locked_flag stays a JSON boolean through the Gson parse; it is not turned into a
            // string.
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
            // With no Firebase token available, device_token is sent as an empty string, not
            // omitted.
            if (FirebaseInstanceId.getInstance().token != null) {
                token = FirebaseInstanceId.getInstance().token.toString()
            }
            val jsonfilterA = JSONObject()
            jsonfilterA.put("token", ParkingUtil.getKBToken(context))
            // A null username means no username key is sent.
            jsonfilterA.put("username", username)
            jsonfilterA.put("device_token", token)

            val jsonObject: com.google.gson.JsonElement =
                com.google.gson.JsonParser().parse(jsonfilterA.toString())
            val filterStringA =
                jsonObject.asJsonObject

            // Reconnect and logout go through the login parking service, not the plain parking
            // one.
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
            // Same fallback as in reConnnectAPI: an empty device_token when Firebase has no token.
            if (FirebaseInstanceId.getInstance().token != null) {
                token = FirebaseInstanceId.getInstance().token.toString()
            }
            val jsonfilterA = JSONObject()
            jsonfilterA.put("token", ParkingUtil.getKBToken(context))
            // The parking username here is the phone number from the current profile.
            jsonfilterA.put("username", DHomeAccountController.getProfile().getPhone())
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
            // The token was already copied into the request JSON above, so removing it here does
            // not change the logout request. This line runs as soon as the RetrofitCallAPI
            // constructor returns, not from callBack.
            ParkingUtil.rmoveKBToken(context)
        }

        fun parkingListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ): Unit {
            var retrofit = createService(context)
            // The literal string arguments are passed to parkings unchanged, including the empty
            // second argument.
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
    }
}
