/*
 * Holds a nullable integer group id and type; data-class equality and hashCode compare both
 * fields.
 */
package com.melvonix.dhome.v2.retrofitv2

data class fr_groups_by_residence_uuid (
    val fr_group_id: Int?,
    val type: Int?
)
