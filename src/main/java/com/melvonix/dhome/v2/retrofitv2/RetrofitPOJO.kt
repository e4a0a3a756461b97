/*
 * Gathers identifiers, links, status text, counts, nested objects, lists and a temperature reading
 * into one flat value type. Every field is nullable, so any of them may be absent and readers must
 * check each for null before use.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * As a data class, equals, hashCode, toString and copy cover all twenty-four constructor fields,
 * lists and nested objects included, so two instances are equal only when every field matches.
 */
data class RetrofitPOJO(val resource: List<Resource>?,
                        val url: String?,
                        val name: String?,
                        val uuid: String?,
                        val type: String?,
                        val thumbnail: String?,
                        val sections: List<Section>?,
                        val product_uuid: String?,
                        val order_number: Long?,
                        val meta: Meta?,
                        val code: Int?,
                        val desc: String?,
                        val data: Data?,
                        val photoUuid: String?,
                        val photoUrl: String?,
                        val should_migrate: String?,
                        val ums_token_status: String?,
                        val migration_status: String?,
                        val kb_exist: Boolean?,
                        val profile: Profile?,
                        val status: String?,
                        val message: String?,
                        val blocks_by_residence_uuid: List<blocks_by_residence_uuid>?,

                        val body_temperature: Double?
                        )
