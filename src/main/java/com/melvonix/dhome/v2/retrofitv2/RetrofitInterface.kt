/*
 * Describes the app's HTTP endpoints as a Retrofit service, where each method only assembles a
 * request from its verb, path, query keys and body, and returns an unstarted Call<ResponseBody>.
 * Nothing reaches the network until a caller runs execute or enqueue on that Call. Most list reads
 * share one six-key query shape whose strings pass through unchanged, so their syntax is settled
 * between callers and the server. Writes send a Gson JsonObject or JsonArray, a ready-made
 * RequestBody, or one multipart file part. Paths with a leading slash resolve against the host
 * root, and all others resolve under the base URL's path.
 */
package com.melvonix.dhome.v2.retrofitv2

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitInterface {
    /** KPARK */
    @POST("/api/lpr/plate_no/otp/request")
    fun otp(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * The leading slash sends this to /api/lpr/plate_no/bind on the host root, dropping any path
     * segment the base URL has. carPlate (GET) and updateCarPlate (PATCH) use the same path, so
     * the verb alone decides the action.
     */
    @POST("/api/lpr/plate_no/bind")
    fun bindCarPlate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Unbinding is a POST to its own unbind path rather than a DELETE, so the plate to remove
     * travels only in the JSON body.
     */
    @POST("/api/lpr/plate_no/unbind")
    fun deleteCarPlate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * This matches kpark_edit_license_plate below except for the leading slash. With a base URL
     * whose path is /v1/, this call goes to /api/lpr/plate_no/bind while the other goes to
     * /v1/api/lpr/plate_no/bind.
     */
    @PATCH("/api/lpr/plate_no/bind")
    fun updateCarPlate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * The relative path resolves under the base URL's path; see updateCarPlate for how the two
     * targets differ.
     */
    @PATCH("api/lpr/plate_no/bind")
    fun kpark_edit_license_plate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * This is the relative-path counterpart of otp above, with the same verb and body type.
     */
    @POST("api/lpr/plate_no/otp/request")
    fun kpark_create_otp(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Takes no parameters, so every caller sends an identical request line.
     */
    @GET("/api/lpr/plate_no/bind")
    fun carPlate(): Call<ResponseBody>

    @GET("/api/ticket")
    fun ticket(): Call<ResponseBody>

    /**
     * This is the first use of the six-key list query. Retrofit appends the keys in declaration
     * order and URL-encodes each value, so an & inside filter goes out as %26 and cannot split
     * into a second key. offset and limit are Strings, so paging arithmetic stays with the caller;
     * offset 20 with limit 10 is sent as offset=20&limit=10.
     */
    @GET("kp/ticket")
    fun tickets(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Rooted at the host like the other /api calls, so it ignores the base URL's path.
     */
    @POST("/api/lpr/ticket/lock")
    fun lock(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * This is rooted at the host, while reConnect below is relative. The two user calls can
     * therefore resolve to different paths under the same base URL.
     */
    @POST("/api/user/logout")
    fun logoutParking(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * The relative path resolves under the base URL's path, unlike logoutParking.
     */
    @POST("api/user/reconnect")
    fun reConnect(@Body jsonObject: JsonObject): Call<ResponseBody>

    /** Student */
    @POST("student")
    fun add_student(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the same six-key query as the other list reads. All six are non-null Strings, so every
     * key appears in the URL on every call.
     */
    @GET("student")
    fun get_student(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    @PATCH("student/{uuid}")
    fun update_student(@Path("uuid") uuid: String, @Body jsonObject: JsonObject): Call<ResponseBody>

    @HTTP(method = "DELETE", path = "student/{uuid}", hasBody = true)
    fun delete_student(@Path("uuid") uuid: String, @Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same shape as update_student: the uuid goes in the path and the changed fields go in the
     * body.
     */
    @PATCH("parent/{uuid}")
    fun parent_update(@Path("uuid") uuid: String, @Body jsonObject: JsonObject): Call<ResponseBody>

    /* School & Class */
    @GET("school/class")
    fun class_list(@Query("school_uuid") school_uuid: String): Call<ResponseBody>

    /**
     * The query key is snake_case school_uuid. Keys must match the server's spelling exactly,
     * since Retrofit sends them verbatim.
     */
    @GET("school/year")
    fun year_list(@Query("school_uuid") school_uuid: String): Call<ResponseBody>

    /**
     * Here the key is camelCase residenceUuid, unlike school_uuid just above. The endpoint name
     * also sits at the base path with no resource folder.
     */
    @GET("get_school_exclude_days_by_residence_uuid")
    fun mp_exclude_days(@Query("residenceUuid") residenceUuid: String): Call<ResponseBody>



    /* Chat Messages */
    @GET("data/messages")
    fun messages(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * The JsonObject is serialized by whatever converter the Retrofit instance has registered.
     * Without one that handles Gson's JsonObject, building the request fails.
     */
    @POST("data/messages")
    fun create_message(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * This PUT to the collection path carries no uuid in the URL, so the message to change can
     * only be named in the body. message_resolve builds an identical request.
     */
    @PUT("data/messages")
    fun messageMarkSeen(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Shares the six-key list query with messages, for the comments collection.
     */
    @GET("data/message_comments")
    fun comments(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Posts to the same collection that comments reads.
     */
    @POST("data/message_comments")
    fun create_comment(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same verb and path as messageMarkSeen, so the two differ only in the body each caller
     * builds.
     */
    @PUT("data/messages")
    fun message_resolve(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * fcm/send is relative, so it resolves under the same base URL as every other relative path
     * here.
     */
    @POST("fcm/send")
    fun push_chatnotification(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the six-key list query on the categories collection.
     */
    @GET("data/categories")
    fun message_categories(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /* Apartment Apis */
    @POST("user/requestasstaff")
    fun request_as_staff(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Despite the method name, this is a POST to unit/session with a JSON body.
     */
    @POST("unit/session")
    fun update_first_time(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST with a JSON body to unit/memberfr.
     */
    @POST("unit/memberfr")
    fun update_member(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * PATCH to a single unit, so only the fields present in the body are meant to change.
     */
    @PATCH("data/residence_units/{uuid}")
    fun residence_unit_update(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /* Household & Member */
    @GET("data/residence_unit_memberships")
    fun unit_household(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Creates a membership in the collection that unit_household reads.
     */
    @POST("data/residence_unit_memberships")
    fun add_household(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * The uuid in the path selects the membership and the body carries the new values.
     */
    @PATCH("data/residence_unit_memberships/{uuid}")
    fun update_household(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * hasBody = false makes this a bodiless DELETE. The uuid alone picks the membership, unlike
     * delete_student, which also sends a body.
     */
    @HTTP(method = "DELETE", path = "data/residence_unit_memberships/{uuid}", hasBody = false)
    fun delete_member_household(@Path("uuid") uuid: String): Call<ResponseBody>

    /* Facilities */
    @GET("data/types")
    fun facilities(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>


    /**
     * A lookup sent as a POST, so the search criteria go in the JSON body rather than the query
     * string.
     */
    @POST("rooms/available")
    fun rooms(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the six-key list query on rooms.
     */
    @GET("data/rooms")
    fun room_details(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Creates a booking from the JSON body.
     */
    @POST("bookings")
    fun booking(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * A POST check that is separate from booking, and it carries its own JSON body.
     */
    @POST("rooms/checkifbookingvalid")
    fun booking_limit(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same verb and path as edit_booking. The request is fully decided by the uuid and body the
     * caller passes.
     */
    @PUT("data/bookings/{uuid}")
    fun bookingRevoke(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Identical request to bookingRevoke; a path change here does not carry over to that method.
     */
    @PUT("data/bookings/{uuid}")
    fun edit_booking(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Same path and keys as bookings further down, so both produce the same URL for the same
     * arguments.
     */
    @GET("data/bookings")
    fun check_booking(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>


    /**
     * These lpr calls are relative and sit under lpr/, unlike the /api/lpr calls above, which
     * resolve against the host root.
     */
    @POST("lpr/add")
    fun add_license_plate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Removal is a POST with a JSON body rather than a DELETE.
     */
    @POST("lpr/delete")
    fun parkingRemove(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Also a POST, so all three lpr operations differ only by their last path segment.
     */
    @POST("lpr/update")
    fun edit_license_plate(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Creates a token record in the collection that get_firebasetoken reads.
     */
    @POST("data/user_firebase_tokens")
    fun firebase_token(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Sends only the filter key, without the order, paging or count keys.
     */
    @GET("data/user_firebase_tokens")
    fun get_firebasetoken(@Query("filter") filter: String): Call<ResponseBody>

    /**
     * Removal goes through a PUT on the token's uuid, so the body holds the change applied to that
     * record.
     */
    @PUT("data/user_firebase_tokens/{uuid}")
    fun remove_token(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Despite the get prefix, this is a POST with a JSON body.
     */
    @POST("healthcode/temperature")
    fun get_temp(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Creates a record in user_temperatures.
     */
    @POST("data/user_temperatures")
    fun add_temp(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same path and keys as profile_list, so both build identical URLs for identical arguments.
     */
    @GET("data/user_profiles")
    fun check_identity(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Identical request to check_identity.
     */
    @GET("data/user_profiles")
    fun profile_list(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * POST to the bare identity path, which is also the prefix of the identity/... calls below.
     */
    @POST("identity")
    fun identity(@Body jsonObject: JsonObject): Call<ResponseBody>

    /* Transaction Status */
    @GET("data/or_with_invoices")
    fun bills_receipt(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Announcements & Assistance
     */
    @GET("data/announcements")
    fun announcements(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Takes three separate query keys instead of the list shape; residenceUuid and userProfileId
     * are camelCase, while uuid is plain.
     */
    @GET("news/viewDetail")
    fun announcements_details(
        @Query("residenceUuid") residenceUuid: String,
        @Query("uuid") uuid: String,
        @Query("userProfileId") userProfileId: String
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on assistance_apps.
     */
    @GET("data/assistance_apps")
    fun assistances(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /* Home Apis */
    @GET("data/residence_unit_memberships/me")
    fun units(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Sends only filter and related, so there are no paging keys.
     */
    @GET("user/mysites")
    fun residences(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Sends a single filter key.
     */
    @GET("login/myallsites")
    fun all_units(@Query("filter") filter: String): Call<ResponseBody>

    /**
     * Sends filter and related to guardian_parent_listing.
     */
    @GET("data/guardian_parent_listing")
    fun schools(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Reads the same visitors collection that create_visitor writes to.
     */
    @GET("data/visitors")
    fun visitors(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * PUT on one visitor. visitors_details_update uses PATCH on the same path, so the two calls
     * differ by verb only.
     */
    @PUT("data/visitors/{uuid}")
    fun visitorRevoke(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Same path and keys as license_plate, so the two requests are identical.
     */
    @GET("data/car_plate_numbers")
    fun parkings(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Identical request to parkings.
     */
    @GET("data/car_plate_numbers")
    fun license_plate(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>



    /* Booking Apis */
    @GET("data/bookings")
    fun bookings(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Adds a seventh key, fields, between offset and limit. Because Retrofit follows parameter
     * order, fields appears before limit in the URL.
     */
    @GET("user/residences")
    fun building(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("fields") fields: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on user/mybills.
     */
    @GET("user/mybills")
    fun bills(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * PUT with no id in the path, so the bills to mark are named in the body.
     */
    @PUT("bills/update-is-seen")
    fun billMarkSeen(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same path as office_unit but sends only filter and related.
     */
    @GET("data/residence_units")
    fun residences_unit(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Six-key form of residences_unit on the same path.
     */
    @GET("data/residence_units")
    fun office_unit(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * POST to user/editprofile with the changed profile fields in the body.
     */
    @POST("user/editprofile")
    fun profile(@Body jsonObject: JsonObject): Call<ResponseBody>

    /* Visitor Apis */
    @POST("accesscards/newvisitor")
    fun add_visitor_access_card(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * A POST to visitor_types/select, while types reads the same resource with GET and query keys.
     */
    @POST("visitor_types/select")
    fun category_visitor(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST with criteria in the body, on bookings/available rather than the rooms/available path
     * used by rooms.
     */
    @POST("bookings/available")
    fun old_rooms(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Booking and visitor QR refreshes are both POSTs under qrcodes/ and differ only in their last
     * segment.
     */
    @POST("qrcodes/bookingqr")
    fun falco_refresh_qr_booking(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Visitor counterpart of falco_refresh_qr_booking.
     */
    @POST("qrcodes/visitorepass")
    fun falco_refresh_qr_visitor(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Invalidation uses POST with the targets in the body, not DELETE.
     */
    @POST("qrcodes/invalidate/bookings")
    fun revoke_booking_qr(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Visitor counterpart of revoke_booking_qr.
     */
    @POST("qrcodes/invalidate/visitors")
    fun revoke_visitor_qr(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Creates a QR under qrcodes/users from the JSON body.
     */
    @POST("qrcodes/users")
    fun create_home_qr(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * A RequestBody skips the converter and is sent byte for byte, so the caller sets both the
     * content and its media type.
     */
    @POST("face-recognition/enrollstaff")
    fun enroll_user(@Body body: RequestBody): Call<ResponseBody>

    /**
     * Same RequestBody handling as enroll_user, on the visitor path.
     */
    @POST("face-recognition/enrollvisitor")
    fun enroll_visitor(@Body body: RequestBody): Call<ResponseBody>

    /**
     * Update calls also take a raw RequestBody, so the encoding choice stays with the caller.
     */
    @POST("face-recognition/updatestaff")
    fun update_face_user(@Body body: RequestBody): Call<ResponseBody>

    /**
     * Visitor counterpart of update_face_user.
     */
    @POST("face-recognition/updatevisitor")
    fun upload_face_visitor(@Body body: RequestBody): Call<ResponseBody>

    /**
     * Unlike the other face-recognition calls, this one sends a JsonObject through the converter.
     */
    @POST("face-recognition/revokestaff")
    fun revoke_faceid(@Body body: JsonObject): Call<ResponseBody>

    /**
     * PATCH on faceid/{uuid} with the change in the body.
     */
    @PATCH("faceid/{uuid}")
    fun single_face_update(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Creates a visitor QR under qrcodes/visitors.
     */
    @POST("qrcodes/visitors")
    fun create_visitor_qr(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Writes to the same data/visitors path that the visitor list calls read.
     */
    @POST("data/visitors")
    fun create_visitor(@Body jsonObject: JsonObject): Call<ResponseBody>

    @Multipart
    @POST("files/RegisterWalkin/{remotefile}")
    fun visitor_upload_file(
        @Path("remotefile") remotefile: String,
        @Query("uuid") uuid: String,
        @Part filePart: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * A POST lookup whose criteria go in the body.
     */
    @POST("face-recognition/querypersonnel")
    fun details_face_visitor(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same path and keys as visitors_details and visitors, so all three produce the same URL.
     */
    @GET("data/visitors")
    fun details_visitor(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Identical request to details_visitor.
     */
    @GET("data/visitors")
    fun visitors_details(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * PATCH on one visitor, while visitorRevoke uses PUT on this same path.
     */
    @PATCH("data/visitors/{uuid}")
    fun visitors_details_update(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on visitor_types.
     */
    @GET("data/visitor_types")
    fun types(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on parcels.
     */
    @GET("data/parcels")
    fun parcels(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /* General & Setting Menu Apis */
    @POST("drlocker/unread")
    fun unread_notifications(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the six-key list query on notifications.
     */
    @GET("data/notifications")
    fun notifications(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * PATCH on one notification, with the changed fields in the body.
     */
    @PATCH("data/notifications/{uuid}")
    fun notification_update(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * The parameter is named filter, but Retrofit sends its value under the key residence_uuid,
     * because the annotation decides the key.
     */
    @GET("walkthrough-items")
    fun walkthrough(@Query("residence_uuid") filter: String): Call<ResponseBody>

    /**
     * Same path and keys as submitted_list_form, so the two requests are identical.
     */
    @GET("data/applications")
    fun forms(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * The installation uuid goes in the path and the channel details in the body.
     */
    @POST("installations/{uuid}/subscribe")
    fun subscribe_channel(
        @Path("uuid") uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    //Submit Form
    @POST("applications/submit")
    fun submit_form(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * The only call here whose body is a top-level JsonArray, so the server receives a JSON array
     * and not an object. The parameter name does not change this.
     */
    @POST("data/application_files")
    fun submit_form_files(@Body jsonObject: JsonArray): Call<ResponseBody>

    /**
     * Uses a different path from forgot_password further down, identity/kbreset rather than
     * identity/reset.
     */
    @POST("identity/kbreset")
    fun kb_forgot_password(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Same multipart shape as visitor_upload_file. Only the literal folder segment differs, and it
     * is sent exactly as written, case included.
     */
    @Multipart
    @POST("files/Applications/{remotefile}")
    fun upload_document(
        @Path("remotefile") remotefile: String,
        @Query("uuid") uuid: String,
        @Part filePart: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Multipart upload into the PrivateMessages folder, with the same part rules as the other file
     * uploads.
     */
    @Multipart
    @POST("files/PrivateMessages/{remotefile}")
    fun message_upload_file(
        @Path("remotefile") remotefile: String,
        @Query("uuid") uuid: String,
        @Part filePart: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Identical request to forms.
     */
    @GET("data/applications")
    fun submitted_list_form(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on guides.
     */
    @GET("data/guides")
    fun guides(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * The identity/kb calls are separate POSTs, each with its own JSON body. No ordering between
     * them is enforced here.
     */
    @POST("identity/userstatus")
    fun ums_status(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to identity/kbregister with a JSON body.
     */
    @POST("identity/kbregister")
    fun ums_password(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to identity/kbverifyotp with a JSON body.
     */
    @POST("identity/kbverifyotp")
    fun ums_verify(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to identity/kbresendotp with a JSON body.
     */
    @POST("identity/kbresendotp")
    fun ums_verify_again(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to identity/merge with a JSON body.
     */
    @POST("identity/merge")
    fun ums_merge(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the six-key list query on country_codes.
     */
    @GET("data/country_codes")
    fun country(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Uses the six-key list query on contacts.
     */
    @GET("data/contacts")
    fun contacts(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * The cashless calls are independent POSTs. Any required sequence between init, verify and
     * update is up to the callers.
     */
    @POST("cashless/init")
    fun cashless_init(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to cashless/verify with a JSON body.
     */
    @POST("cashless/verify")
    fun cashless_verify(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to the hyphenated update-bill-to-in-processing path with a JSON body.
     */
    @POST("cashless/update-bill-to-in-processing")
    fun cashless_update(@Body jsonObject: JsonObject): Call<ResponseBody>

    //Password
    @POST("identity/{profileuuid}/challenge")
    fun password(
        @Path("profileuuid") profileuuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Uses the plain identity/reset path, unlike kb_forgot_password.
     */
    @POST("identity/reset")
    fun forgot_password(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to user/register with the account fields in the body.
     */
    @POST("user/register")
    fun user_create_account(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to otp/getregisterotp with a JSON body.
     */
    @POST("otp/getregisterotp")
    fun user_create_otp(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to otp/otpisvalid with a JSON body.
     */
    @POST("otp/otpisvalid")
    fun user_create_verify(@Body jsonObject: JsonObject): Call<ResponseBody>

    //Made4U
    @POST("server4/new/fromWeb/OTP/toKiple.php")
    fun made4u_list(@Body body: RequestBody): Call<ResponseBody>

    /**
     * The path ends in a .php file and resolves under the base URL. The RequestBody leaves the
     * encoding to the caller, as made4u_list does.
     */
    @POST("server4/new/fromWeb/OTP/toKipleExtraInfo.php")
    fun made4u_details(@Body body: RequestBody): Call<ResponseBody>

    /**
     * Uses the six-key list query on mp_products.
     */
    @GET("data/mp_products")
    fun mp_products(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Needs hasBody = true for the same reason as delete_student; mp_remove_cart builds this
     * identical request.
     */
    @HTTP(method = "DELETE", path = "marketplace/cart-items", hasBody = true)
    fun delete_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * This path has three verbs: PUT here, POST in add_cart and DELETE with a body above.
     */
    @PUT("marketplace/cart-items")
    fun update_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to mp_add_cart.
     */
    @POST("marketplace/cart-items")
    fun add_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to mp_checkout.
     */
    @POST("marketplace/checkout")
    fun checkout_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    //Marketplace
    @GET("data/mp_products")
    fun get_product(
        @Query("filter") filter: String,
        @Query("related") related: String,
        @Query("order") order: String
    ): Call<ResponseBody>

    /**
     * The keys are declared as filter, related, order, so they appear in the URL in that order.
     */
    @GET("data/mp_categories")
    fun get_category(
        @Query("filter") filter: String,
        @Query("related") related: String,
        @Query("order") order: String
    ): Call<ResponseBody>

    /**
     * Sends filter and related to mp_orders.
     */
    @GET("data/mp_orders")
    fun get_shoppingcart(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Sends filter and related to mp_group_buy_orders.
     */
    @GET("data/mp_group_buy_orders")
    fun get_group_buyorders(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Same path as mp_sell_order, but without order or paging keys.
     */
    @GET("marketplace/me/orders")
    fun get_sellerorder(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * The product uuid is a path segment, with related as the only query key.
     */
    @GET("data/mp_products/{product_uuid}")
    fun get_productdetails(
        @Path("product_uuid") product_uuid: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Same path as mp_sell_products, but with only two keys.
     */
    @GET("marketplace/c2c/me/products")
    fun get_myproduct(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * This is the only marketplace read here with separate residence and unit keys; those two are
     * sent in snake_case.
     */
    @GET("marketplace/recent-purchases")
    fun get_recent_purchases(
        @Query("residence_uuid") residence_uuid: String,
        @Query("unit_uuid") unit_uuid: String,
        @Query("related") related: String,
        @Query("filter") filter: String,
        @Query("order") order: String
    ): Call<ResponseBody>

    /**
     * Matches get_product but omits order.
     */
    @GET("data/mp_products")
    fun get_productdetails_deeplink(
        @Query("filter") filter: String,
        @Query("related") related: String
    ): Call<ResponseBody>

    /**
     * Despite the name, this is a PATCH on the product, so the body carries the change.
     * mp_remove_sell_product builds the same request.
     */
    @PATCH("data/mp_products/{product_uuid}")
    fun delete_product(
        @Path("product_uuid") product_uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * A PUT with a filter query and no path uuid, so the records to change are chosen by the query
     * string. mp_mark_as_sold is identical.
     */
    @PUT("data/mp_product_options")
    fun mark_sold(
        @Query("filter") filter: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Uses the marketplace/products path rather than data/mp_products, which delete_product uses.
     */
    @PATCH("marketplace/products/{product_uuid}")
    fun update_product(
        @Path("product_uuid") product_uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Identical request to mp_submit_sell_product.
     */
    @POST("marketplace/c2c/me/products")
    fun add_product(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Every order/cart call is a POST with a JSON body, including delete and clear.
     */
    @POST("order/cart/add")
    fun mp_cart_add(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/cart/modify with a JSON body.
     */
    @POST("order/cart/modify")
    fun mp_cart_edit(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/cart/delete with a JSON body.
     */
    @POST("order/cart/delete")
    fun mp_delete_add(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/mp/create with a JSON body.
     */
    @POST("order/mp/create")
    fun mp_order_create(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/cart/settlement with a JSON body.
     */
    @POST("order/cart/settlement")
    fun mp_order_checkout(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/cart/check with a JSON body.
     */
    @POST("order/cart/check")
    fun mp_cart_check(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * POST to order/cart/clear with a JSON body.
     */
    @POST("order/cart/clear")
    fun mp_cart_clear(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * noLimit is a String, so the caller decides its exact text.
     */
    @GET("order/cart/list")
    fun mp_cart_list(
        @Query("residenceUuid") residenceUuid: String,
        @Query("parentUuid") parentUuid: String,
        @Query("noLimit") noLimit: String
    ): Call<ResponseBody>


    /**
     * Sends a single id query key.
     */
    @GET("product/detail")
    fun mp_product_details(@Query("id") id: String): Call<ResponseBody>

    /**
     * The parameter is named residenceUuid, but its value is sent under the key id.
     */
    @GET("order/detail")
    fun mp_order_details(@Query("id") residenceUuid: String): Call<ResponseBody>

    /**
     * Sends categoryUuid and noLimit to this path at the base-URL level.
     */
    @GET("get_school_terms_by_category_uuid")
    fun mp_get_school_terms_by_category_uuid(
        @Query("categoryUuid") categoryUuid: String,
        @Query("noLimit") noLimit: String
    ): Call<ResponseBody>

    /**
     * Same two keys as the terms call, on the years path.
     */
    @GET("get_school_years_by_category_uuid")
    fun mp_get_school_year_by_category_uuid(
        @Query("categoryUuid") categoryUuid: String,
        @Query("noLimit") noLimit: String
    ): Call<ResponseBody>

    /**
     * Pages with pageNo instead of offset and limit.
     */
    @GET("category/list")
    fun mp_category_list(
        @Query("residenceUuid") residenceUuid: String,
        @Query("pageNo") pageNo: String,
        @Query("noLimit") noLimit: String
    ): Call<ResponseBody>

    /**
     * Sends eight keys, including day. mp_product_list_term hits the same path without day.
     */
    @GET("product/list_by_category")
    fun mp_product_list(
        @Query("residenceUuid") residenceUuid: String,
        @Query("categoryUuid") categoryUuid: String,
        @Query("yearId") yearId: String,
        @Query("type") type: String,
        @Query("day") day: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("termId") termId: String
    ): Call<ResponseBody>

    /**
     * Same as mp_product_list minus the day key, so that key is absent from the URL.
     */
    @GET("product/list_by_category")
    fun mp_product_list_term(
        @Query("residenceUuid") residenceUuid: String,
        @Query("categoryUuid") categoryUuid: String,
        @Query("yearId") yearId: String,
        @Query("type") type: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("termId") termId: String
    ): Call<ResponseBody>

    /**
     * Same path and keys as mp_shopping_cart, so the two are identical.
     */
    @GET("data/mp_orders")
    fun mp_purchases_order(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Identical request to mp_purchases_order.
     */
    @GET("data/mp_orders")
    fun mp_shopping_cart(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Six-key form of get_myproduct on the same path.
     */
    @GET("marketplace/c2c/me/products")
    fun mp_sell_products(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Six-key form of get_sellerorder on the same path.
     */
    @GET("marketplace/me/orders")
    fun mp_sell_order(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Identical request to delete_product.
     */
    @PATCH("data/mp_products/{product_uuid}")
    fun mp_remove_sell_product(
        @Path("product_uuid") product_uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Identical request to mark_sold.
     */
    @PUT("data/mp_product_options")
    fun mp_mark_as_sold(
        @Query("filter") filter: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * Identical request to add_product.
     */
    @POST("marketplace/c2c/me/products")
    fun mp_submit_sell_product(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to update_product.
     */
    @PATCH("marketplace/products/{product_uuid}")
    fun mp_update_sell_product(
        @Path("product_uuid") product_uuid: String,
        @Body jsonObject: JsonObject
    ): Call<ResponseBody>

    /**
     * The trailing comma after related is valid Kotlin and has no effect on the request.
     */
    @GET("data/mp_products/{uuid}")
    fun mp_details(
        @Path("uuid") uuid: String,
        @Query("related") related: String,
    ): Call<ResponseBody>

    /**
     * Identical request to add_cart.
     */
    @POST("marketplace/cart-items")
    fun mp_add_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to checkout_cart.
     */
    @POST("marketplace/checkout")
    fun mp_checkout(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to delete_cart, with hasBody = true for the same reason.
     */
    @HTTP(method = "DELETE", path = "marketplace/cart-items", hasBody = true)
    fun mp_remove_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Identical request to update_cart.
     */
    @PUT("marketplace/cart-items")
    fun mp_edit_cart(@Body jsonObject: JsonObject): Call<ResponseBody>

    /**
     * Uses the six-key list query on mp_categories.
     */
    @GET("data/mp_categories")
    fun mp_categories(
        @Query("filter") filter: String,
        @Query("order") order: String,
        @Query("related") related: String,
        @Query("include_count") includeCount: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String
    ): Call<ResponseBody>

    /**
     * Same path and part rules as upload_file below, so the two requests are identical.
     */
    @Multipart
    @POST("files/marketplace/{remotefile}")
    fun mp_upload_attachment(
        @Path("remotefile") remotefile: String,
        @Query("uuid") uuid: String,
        @Part filePart: MultipartBody.Part
    ): Call<ResponseBody>

    //MP C2C
    @Multipart
    @POST("files/marketplace/{remotefile}")
    fun upload_file(
        @Path("remotefile") remotefile: String,
        @Query("uuid") uuid: String,
        @Part filePart: MultipartBody.Part
    ): Call<ResponseBody>
}
