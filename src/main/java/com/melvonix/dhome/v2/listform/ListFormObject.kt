/*
 * Holds one form record as mutable, nullable fields. Dates and amounts are kept as strings, and
 * approval, rejection and deposit state are separate nullable flags, so any field may be null.
 */
package com.melvonix.dhome.v2.listform

class ListFormObject(
    var application_id: String?,
    var id: String?,
    var name: String?,
    var date: String?,
    var status: String?,
    var reason: String?,
    var formData: String?,
    var is_deposit_collected: Boolean?,
    var is_deposit_refunded: Boolean?,
    var is_approved: Boolean?,
    var is_rejected: Boolean?,
    var deposit_collected_at: String?,
    var deposit_refunded_at: String?,
    var application_approved_at: String?,
    var application_rejected_at: String?,
    var depositAmount: String?,
    var declarationLabel: String?,
    var qrcode_expired_at: String?,
    var temperature: String?,
    var temperature_updated_at: String?
)
