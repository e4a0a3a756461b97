/*
 * Reads five boolean permission flags from an optional JSON object; a null object or a missing key
 * leaves a flag false.
 */
package com.melvonix.android.dhome.data.model

import org.json.JSONObject

/**
 * The flags live in the class body, so data-class equality and hashing compare only the json
 * object.
 */
data class PermissionsInfo(val json: JSONObject? = null) {
    var hasManagementBillsAccess: Boolean = false
    var hasUtilityBillsAccess: Boolean = false
    var canCreateVisitorPass: Boolean = false
    var canBookFacilities: Boolean = false
    var canAddMember: Boolean = false

    init {
        json?.let { json ->
            hasManagementBillsAccess = json.optBoolean("manage_management_bills", false)
            hasUtilityBillsAccess = json.optBoolean("manage_utility_bills", false)
            canCreateVisitorPass = json.optBoolean("manage_visitors", false)
            canBookFacilities = json.optBoolean("book_facilities", false)
            canAddMember = json.optBoolean("manage_household_members", false)
        }
    }

}
