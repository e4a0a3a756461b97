/*
 * Holds one record as seventeen read-only nullable String properties with no logic of its own, so
 * times, identifiers and sort values stay raw text and callers must parse them and handle nulls.
 */
package com.melvonix.dhome.v2.listvisitor

class ListVisitorObject(val uuid: String?, val created_at: String?, val user_profile_uuid: String?,
                        val name: String?, val phone_number: String?, val car_plate_number: String?,
                        val repeat_type: String?, val qr_code: String?, val start_time: String?, val end_time: String?,
                        val category: String?, val checkpoint: String?, val face_id: String?,
                        val sort: String?, val categoryUUID: String?, val email: String?, val icpassport: String?) {
}
