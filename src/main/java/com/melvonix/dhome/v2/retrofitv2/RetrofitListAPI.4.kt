package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call

// Companion methods that build JSON bodies and start list, booking, student and household calls.
class RetrofitListAPI {

    /**
     * Each method builds a fresh service with createService and hands the call to RetrofitCallAPI,
     * so no state is kept between calls.
     */
    companion object {

        /**
         * Sends the booking's new date, time window, visitors and authorised person under the
         * given booking uuid.
         */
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
            val `object` = JSONObject()
            `object`.put("date", date)
            `object`.put("start_time", startTime)
            `object`.put("end_time", endTime)
            `object`.put("visitors_by_booking_uuid", attendee)
            // The count is derived from the same array sent above, so it always matches; three
            // visitors give total_attendee 3, and an empty array gives 0.
            `object`.put("total_attendee", attendee.length())
            `object`.put("auth_person_name", auth_person_name)
            `object`.put("auth_person_ic", auth_person_ic)
            `object`.put("auth_contact_number", auth_contact_number)
            // The body is built with org.json and then re-parsed because the service methods take
            // a Gson JsonObject, so the text round trip converts one library's tree into the
            // other's.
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
            val call: Call<ResponseBody> =
                ri.check_booking(filter, "", "files_by_file_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "CheckBooking", progress)

        }

        /**
         * A null uuid throws NullPointerException at the service call, after the body is built but
         * before any request.
         */
        fun bookingRevokeAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?) {
            val `object` = JSONObject()
            // The body always sets both is_cancelled and is_active to 1, whatever the booking's
            // current state.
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
            // This method does not call refreshUUID first, so it uses whatever residence is
            // currently selected; a null value leaves residence_uuid out of the body.
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val `object` = JSONObject()
            `object`.put("booking_uuid", booking_uuid)
            `object`.put("room_uuid", room_uuid)
            `object`.put("residence_uuid", residence_uuid)
            // The times are added only when given, so a null start or end is omitted rather than
            // sent as null.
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
            // Unlike the two revoke calls, which pass false, this always passes true for the
            // progress flag.
            RetrofitCallAPI(context, callBack, call, "FalcoRefreshQR", true)
        }

        fun parcelListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            filter: String,
            progress: Boolean
        ) {
            val ri = createService(context)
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
            // getLimit fills the slot that the other list calls here fill with "10000", so the
            // caller decides how many announcements are requested.
            val call: Call<ResponseBody> =
                ri.announcements(filter, "created_at DESC", joinT, "", "0", getLimit)
            RetrofitCallAPI(context, callBack, call, "AnnouncementList", progress)
        }


        fun announcementDetailsAPI(
            context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, progress: Boolean
        ) {
            // Kept ahead of the reads of HomeFragment's selected UUIDs below, so those reads
            // happen after it runs.
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            // If uuid is null, Kotlin's toString() yields the text "null", which is sent as the
            // profile id instead of throwing.
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            val ri = createService(context)
            // Throws NullPointerException when no residence is selected, before the request
            // starts.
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
            `object`.put("identifier", email)
            `object`.put("type", "userpass")
            `object`.put("name", name)
            `object`.put("email", email)
            // The country is always "MY", and the email doubles as the identifier.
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


        /**
         * Updates the student with the given uuid; unlike addStudentHouseHold, it sends no
         * parent_uuid.
         */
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
            // Null arguments drop out of the body, because org.json's put with a null value
            // removes the key, so only the fields the caller supplies reach the server.
            val `object` = JSONObject()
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
            `object`.put("student_uuid", student_id)

            val element: JsonElement = JsonParser().parse(`object`.toString())
            val asJsonObject: JsonObject = element.asJsonObject
            val ri = createService(context)
            val call: Call<ResponseBody> = ri.delete_student(student_id!!, asJsonObject)
            RetrofitCallAPI(context, callBack, call, "DeleteStudent", progress)
        }

        /**
         * Adds a user profile to the currently selected residence and unit as a resident member.
         */
        fun addMemberHouseHold(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            user_profile_uuid: String,
            manage_management_bills: Boolean,
            manage_utility_bills: Boolean,
            manage_visitors: Boolean,
            progress: Boolean
        ) {
            // Kept ahead of the reads of selectedResidenceUUID and selectedUnitUUID below, so they
            // happen after it runs.
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val `object` = JSONObject()
            `object`.put("residence_uuid", residence_uuid)
            `object`.put("user_profile_uuid", user_profile_uuid)
            `object`.put("manage_management_bills", manage_management_bills)
            `object`.put("manage_utility_bills", manage_utility_bills)
            `object`.put("manage_visitors", manage_visitors)
            // These five fields are fixed for every added member; only the three manage flags come
            // from the caller.
            `object`.put("book_facilities", true)
            `object`.put("membership_type", "member")
            `object`.put("is_active", true)
            `object`.put("is_resident", true)
            // Households without a unit are sent with a null unit_uuid
            if (unit_uuid == "no_unit_uuid") {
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


    }
}
