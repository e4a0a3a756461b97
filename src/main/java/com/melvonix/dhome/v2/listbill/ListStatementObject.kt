/*
 * Holds one bill statement as nullable, mutable fields that the list adapter binds.
 */
package com.melvonix.dhome.v2.listbill

class ListStatementObject(var uuid: String?, var billing_date: String?, var amount_cents: Double?, var description: String?, var status: String?, var type: String?, var is_seen_landlord: Boolean?)
