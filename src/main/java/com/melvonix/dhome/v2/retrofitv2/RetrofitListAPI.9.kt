package com.melvonix.dhome.v2.retrofitv2

import android.content.Context

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.google.gson.JsonParser
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RetrofitListAPI {

    companion object {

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
            // Each method that reads HomeFragment's selected residence and unit calls this first.
            // Keep it ahead of those reads.
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val postData = JSONObject()
            postData.put("car_plate_number_uuid", car_plate_number_uuid)
            postData.put("car_plate_no", car_plate_no)
            postData.put("residence_uuid", residence_uuid)
            postData.put("valid_type", valid_type)
            // "max_car_park_bay" is read from HomeFragment at call time, not passed in by the
            // caller.
            postData.put("max_car_park_bay", HomeFragment.kliveParkLimit)
            postData.put("valid_from", valid_from)
            postData.put("valid_until", valid_until)
            postData.put("lpr_inserted_id", lpr_inserted_id)
            postData.put("active_flag", active_flag)
            postData.put("lpr_auto_lock", lpr_auto_lock)

            // org.json's put with a null value removes the key, so when the unit is the
            // "no_unit_uuid" placeholder the request leaves "unit_uuid" out entirely instead of
            // sending JSON null.
            if (unit_uuid == "no_unit_uuid") {
                postData.put("unit_uuid", null)
            } else {
                postData.put("unit_uuid", unit_uuid)
            }

            // Even a single edit is sent as a one-element array under "carPlateNumbers", e.g.
            // {"carPlateNumbers":[{"car_plate_no":"ABC123",...}]}.
            val jsonList = JSONArray()
            jsonList.put(postData)

            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumbers", jsonList)

            // Re-parses the org.json text into a Gson JsonObject, the body type the service method
            // takes. Any value org.json dropped or removed above is absent here too.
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

            // The parking service gets the same lock value twice, as "lpr_auto_lock" and
            // "locked_flag". The plate is also sent under both "car_plate_no" and "plate_number".
            // Keep each pair in step when one changes.
            postData.put("locked_flag", lpr_auto_lock)
            postData.put("plate_number", car_plate_no)

            val jsonList = JSONArray()
            jsonList.put(postData)

            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumbers", jsonList)

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            // Unlike editLicensePlateAPI, this goes through the parking service rather than
            // createService.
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
            // All three arguments are nullable. A null one is removed by put, so the body carries
            // only the identifiers the caller had.
            postData.put("car_plate_number_uuid", car_plate_number_uuid)
            postData.put("lpr_inserted_id", lpr_inserted_id)
            postData.put("residence_uuid", residence_uuid)
            postData.put("car_plate_no", car_plate_no)

            if (unit_uuid == "no_unit_uuid") {
                postData.put("unit_uuid", null)
            } else {
                postData.put("unit_uuid", unit_uuid)
            }

            // Removal wraps one object under the singular key "carPlateNumber", not an array as
            // add and edit do.
            val jsonStr = JSONObject()
            jsonStr.put("carPlateNumber", postData)

            val postingData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = createService(context)
            val call = service.parkingRemove(postingData)

            // Progress display is always off for removal.
            RetrofitCallAPI(context, callBack, call, "ParkingRemove", false)
        }

        // FOR : TICKET SECTION
    fun ticketListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, progress: Boolean) {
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
            jsonStr.put("phone_number", phone)

            // Set before the OTP request is created and sent.
            setErrorMessage(true)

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
        // Student readings use the same get_temp endpoint as getUserTempAPI, with a different
        // body. They do not call refreshUUID or read HomeFragment's selection.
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
            jsonStr.put("uuid", UUID.randomUUID().toString())
            jsonStr.put("residence_uuid", residence_uuid)
            jsonStr.put("user_profile_uuid", user_profile_uuid)
            // Every call records the fixed value 36.3 with a new random uuid. No measured
            // temperature comes in through the parameters.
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
            // The profile uuid is sent upper-cased here, while the temperature calls send it
            // unchanged.
            val userProfileUpper = userProfile.toUpperCase()

            // A fresh uuid is made on every call, so each token send gets a new id. The id sent in
            // the body matches the one stored locally.
            val firebaseUUID = UUID.randomUUID().toString()

            val jsonStr = JSONObject()
            jsonStr.put("uuid", firebaseUUID)
            jsonStr.put("firebase_token", token)
            jsonStr.put("user_profile_uuid", userProfileUpper)
            // "is_valid" goes out as the string "1", not a number or boolean.
            jsonStr.put("is_valid", "1")

            val preferenceFile = context.getSharedPreferences("FirebaseFile", Context.MODE_PRIVATE)
            val editorFirebase = preferenceFile.edit()
            // clear() wipes every key in "FirebaseFile", not only "firebase_uuid", so this file
            // ends up holding just the newly generated id. apply() writes asynchronously.
            editorFirebase.clear()
            editorFirebase.putString("firebase_uuid", firebaseUUID)
            editorFirebase.apply()

            val loginData = JsonParser().parse(jsonStr.toString()).asJsonObject

            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = service.firebase_token(loginData)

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

            // residence_uuid is placed into the filter unquoted, e.g. "abc" gives "((deleted_at is
            // null) AND (residence_uuid=abc))". A null selection becomes the text "null".
            val filter = "((deleted_at is null) AND (residence_uuid=$residence_uuid))"

            val service = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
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
            // The !! operators throw NullPointerException if no residence or unit is selected.
            // This method does not call refreshUUID first. The "no_unit_uuid" placeholder is
            // passed through unchanged here.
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
        // New plates get a client-generated uuid. Unlike the edit calls, no lpr_inserted_id,
        // active_flag or lpr_auto_lock is sent.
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

    }

}
