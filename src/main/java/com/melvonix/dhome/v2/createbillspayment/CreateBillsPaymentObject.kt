/*
 * A mutable bill record that also carries the row's selection state.
 */
package com.melvonix.dhome.v2.createbillspayment

class CreateBillsPaymentObject(var uuid: String?, var billing_date: String?, var amount_cents: Double?, var description: String?, var status: String?, var type: String?, var select: Boolean?)
