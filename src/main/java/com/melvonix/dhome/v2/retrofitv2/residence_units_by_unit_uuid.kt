/*
 * Holds one residence unit record: its owner, staff approval state, block and floor, and
 * per-feature permission flags. Every property is nullable, so callers must handle null for each
 * one.
 */
package com.melvonix.dhome.v2.retrofitv2

/**
 * Data class equality compares all sixteen properties, so two units are equal only if every flag
 * matches.
 */
data class residence_units_by_unit_uuid(
	val uuid: String?,
	val name: String?,
	val is_deleted: Boolean?,
	val owner_uuid: String?,
	val owner_name: String?,
	val staff_is_approved: Boolean?,
	val staff_status: String?,
	val block_uuid: String?,
	val block: String?,
	val floor_uuid: String?,
	val floor: String?,
	val manage_visitors: Boolean?,
	val manage_management_bills: Boolean?,
	val manage_utility_bills: Boolean?,
	val book_facilities: Boolean?,
	val manage_household_members: Boolean?
)
