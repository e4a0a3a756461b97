/*
 * Describes an application form tied to a residence, with its type, version, deposit, declaration
 * and enable flags. Every field is nullable, so callers must handle absent values.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ApplicationFormsByResidenceUuid(
    val application_type_uuid: String?,
    val created_at: String?,
    val declaration_and_agreement_enabled: Boolean?,
    val declaration_text: String?,
    val deposit_amount_cents: Int?,
    val deposit_enabled: Boolean?,
    val form_config: String?,
    val residence_uuid: String?,
    val title: String?,
    val uuid: String?,
    val form_version: Int?,
    val type_name: String?,
    val form_enabled: Boolean?,
    val staff_hdf_enabled: Boolean?,
    val visitor_hdf_enabled: Boolean?
)
