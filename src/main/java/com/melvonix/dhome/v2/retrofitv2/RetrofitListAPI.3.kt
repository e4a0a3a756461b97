package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createmessage.CreateMessageDiscussionActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each builder assembles a request body or query, obtains a call from createService and hands it
 * to RetrofitCallAPI together with a tag string identifying the request.
 */
class RetrofitListAPI {
    companion object {
        /** Create Comment **/

        fun createCommentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, content: String, attachment : String, progress: Boolean) {
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val resource = JSONObject()
            resource.put("message_uuid", uuid)
            resource.put("content", content)

            // An empty attachment leaves file_uuid out of the body entirely.
            if(attachment.isNotEmpty()) {
                resource.put("file_uuid", attachment)
            }

            resource.put("creator_uuid", profile_uuid)
            val post = JSONObject()
            post.put("resource", resource)

            // Re-parses the org.json text into a Gson JsonObject, which is the type create_comment
            // accepts.
            val gsonObject = JsonParser().parse(post.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.create_comment(gsonObject)
            RetrofitCallAPI(context, callBack, call, "CreateComment", progress)
        }

        /** Message Resolve **/

        fun messageResolveAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, progress: Boolean) {
            val cal: Calendar = Calendar.getInstance()
            // Locale.US keeps the digits ASCII whatever the device locale, and the UTC zone makes
            // resolved_at independent of the device time zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

            val date: String = simpleDateFormat.format(cal.getTime())
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            // These statics are set before the request is sent, so they hold the new resolver and
            // time even if the call later fails.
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
            val call = ri.forms(filter, "created_at DESC","application_types_by_application_type_uuid,application_forms_by_application_form_uuid","", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "FormList", progress)
        }

        /** Form List 2 **/

        fun formListAPI2(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            // Same query as formListAPI except that the last argument is 1 instead of 10000.
            val call = ri.forms(filter, "created_at DESC","application_types_by_application_type_uuid,application_forms_by_application_form_uuid","", "0", "1")
            RetrofitCallAPI(context, callBack, call, "FormList2", progress)
        }

        /** Upload Form Attachment **/

        fun uploadFormAttachmentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, filePart: MultipartBody.Part, progress: Boolean) {
            val ri = createService(context)
            // The same uuid is passed for both of the first two parameters.
            val call = ri.upload_document(uuid, uuid, filePart)
            RetrofitCallAPI(context, callBack, call, "UploadAttachment", progress)
        }

        /** Submit Form **/

        @Throws(JSONException::class)
        fun submitFormAPI(context: Context, callBack: RetrofitCallAPI.CallBack, getApplicationUUID: String?, getTypeUUID: String?, formDetails: String?, progress: Boolean) {
            // Called before HomeFragment's selected residence and unit UUIDs are read below.
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val resource = JSONObject()
            resource.put("creator_uuid", profile_uuid)
            resource.put("residence_uuid", residence_uuid)
            resource.put("application_form_uuid", getApplicationUUID)
            resource.put("application_type_uuid", getTypeUUID)
            resource.put("status", "PENDING")
            // formDetails is put as a String, so form_data is serialised as a JSON string, not a
            // nested object.
            resource.put("form_data", formDetails)

            if(unit_uuid == "no_unit_uuid")
                // org.json's put with a null value removes the key, so the request carries no
                // unit_uuid field at all rather than a JSON null.
                resource.put("unit_uuid", null)
            else
                resource.put("unit_uuid", unit_uuid)

            // Unlike the other POST bodies here, this one is sent bare, without a "resource"
            // wrapper.
            val gsonObject = JsonParser().parse(resource.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.submit_form(gsonObject)
            RetrofitCallAPI(context, callBack, call, "SubmitForm", progress)
        }

        /** Submit Form Files **/

        fun submitFormFilesAPI(context: Context, callBack: RetrofitCallAPI.CallBack, jsonArray: JSONArray?, progress: Boolean) {
            // A null jsonArray turns into the text "null", which parses to JsonNull, so
            // asJsonArray throws before any request is made.
            val gsonObject = JsonParser().parse(jsonArray.toString()).asJsonArray
            val ri = createService(context)
            val call = ri.submit_form_files(gsonObject)
            RetrofitCallAPI(context, callBack, call, "SubmitFormFiles", progress)
        }

        /** Form Submitted List **/

        fun submittedListFormAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            val call = ri.submitted_list_form(filter, "","application_types_by_application_type_uuid,application_forms_by_application_form_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "SubmittedListForm", progress)
        }

        /** Bill List **/

        fun billListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            val call = ri.bills(filter, "billing_date DESC","residence_units_by_unit_uuid,residences_by_residence_uuid,transactions_by_transaction_uuid,files_by_attachment_file_uuid", "", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "BillList", progress)
        }

        /** Bill List Receipt **/

        fun billListReceiptAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            val call = ri.bills_receipt(filter, "", "","", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "BillReceipt", progress)
        }

        /** Bill Mark Seen **/

        fun billMarkSeenAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?) {
            val resource = JSONObject()
            resource.put("uuid", uuid)
            resource.put("is_seen_landlord", 1)

            val post = JSONObject()
            post.put("resource", resource)

            val gsonObject = JsonParser().parse(post.toString()).asJsonObject
            val ri = createService(context)
            val call = ri.billMarkSeen(gsonObject)
            // Progress is always false for this call.
            RetrofitCallAPI(context, callBack, call, "BillMarkSeen", false)
        }

        /** Booking Current **/

        fun bookingCurrentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean, page : Int, type : String) {
            val ri = createService(context)
            // Only the page argument varies, and the page size is fixed at 10. The tag comes from
            // the caller, so several screens can share this request.
            val call = ri.bookings(filter,"start_time ASC", "visitors_by_booking_uuid,rooms_by_room_uuid,user_profiles_by_user_profile_uuid,types_by_type_uuid", "true", page.toString(), "10")
            RetrofitCallAPI(context, callBack, call, type, progress)
        }

        /** Facility List **/

        fun facilityListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean) {
            val ri = createService(context)
            val call = ri.facilities(filter,"", "files_by_file_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "FacilityList", progress)
        }

        /** Old Room List **/

        fun roomListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, date: String, progress : Boolean) {
            // Called before HomeFragment's selected residence and unit UUIDs are read below.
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
                // As in submitFormAPI, the null removes the unit_uuid key instead of sending null.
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
            // Called before HomeFragment's selected residence and unit UUIDs are read below.
            SetupActivity.refreshUUID(context)

            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val profile_uuid = DHomeAccountController.profile.uuid.toString()

            val bookgsonObject = JSONObject()
            bookgsonObject.put("date", date)
            bookgsonObject.put("user_profile_uuid", profile_uuid)
            bookgsonObject.put("type_uuid", uuid)
            bookgsonObject.put("residence_uuid", residence_uuid)
            bookgsonObject.put("room_uuid", room)

            if(unit_uuid == "no_unit_uuid")
                // Put with null drops unit_uuid from the body.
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
            val call = ri.room_details(filter, "", "facilities_by_room_facilities,room_facilities_by_room_uuid,room_images_by_room_uuid,room_offdays_by_room_uuid,room_operating_hours_by_room_uuid,room_images_by_room_uuid,room_types_by_room_uuid", "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "RoomDetails", progress)
        }

        /** Booking **/

        @Throws(JSONException::class)
        fun bookingAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, date: String, startTime: String, endTime: String,
                       rooms: String, attendee: JSONArray, qr_code: String, auth_person_name : String, auth_person_ic : String, auth_contact_number : String,
                       progress: Boolean) {
            // Called before HomeFragment's selected residence and unit UUIDs are read below.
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
            bookgsonObject.put("visitors_by_booking_uuid", attendee)
            bookgsonObject.put("auth_person_name", auth_person_name)
            bookgsonObject.put("auth_person_ic", auth_person_ic)
            bookgsonObject.put("auth_contact_number", auth_contact_number)
            // Counts the entries in the attendee array, so an empty array sends 0.
            bookgsonObject.put("total_attendee", attendee.length())

            if(unit_uuid == "no_unit_uuid")
                // Put with null omits unit_uuid instead of writing a JSON null.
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

    }
}
