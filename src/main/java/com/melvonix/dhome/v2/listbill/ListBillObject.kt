/*
 * Holds one bill row's fields; amount_cents is divided by 100 for display.
 */
package com.melvonix.dhome.v2.listbill

class ListBillObject(var uuid: String?,
					 var billing_date: String?,
					 var amount_cents: Double?,
					 var description: String?,
					 var status: String?,
					 var type: String?,
					 var is_seen_landlord: Boolean?)
