/*
 * Carries one form's deposit, declaration and staff HDF settings; every field is nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ApplicationFormsByApplicationFormUuid(
    val deposit_amount_cents: Int?,
    val deposit_enabled: Boolean?,
    val declaration_and_agreement_enabled: Boolean?,
    val declaration_text: String?,
    val staff_hdf_enabled: Boolean?
)
