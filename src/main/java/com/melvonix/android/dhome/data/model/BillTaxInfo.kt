/*
 * Holds the tax rate and the consumer charge rates for credit card and online banking payments of
 * a bill, along with each method's message and total tax text, all read once from a JSON object in
 * the constructor.
 */
package com.melvonix.android.dhome.data.model

import org.json.JSONObject
import java.io.Serializable

/**
 * BillTaxInfo model
 */
class BillTaxInfo : Serializable {

    var taxRate: Double = 0.0
    var creditCardMdrConsumerRate: Double = 0.0
    var onlineBankingMdrConsumerRate: Double = 0.0
    var creditCardMessage: String? = null
    var onlineBankingMessage: String? = null
    var creditCardTotalTax: String? = null
    var onlineBankingTotalTax: String? = null

    // Create billTaxInfo with JSON object
    constructor(jsonObject: JSONObject) {
        // getDouble throws a JSONException if any of the three rate keys is missing or not
        // numeric, so construction fails rather than defaulting to zero.
        taxRate = jsonObject.getDouble("tax_rate")
        creditCardMdrConsumerRate = jsonObject.getDouble("credit_card_mdr_consumer_rate")
        onlineBankingMdrConsumerRate = jsonObject.getDouble("online_banking_mdr_consumer_rate")
        // optString gives an empty string, not null, when a key is absent, so these fields are not
        // null after construction.
        creditCardMessage = jsonObject.optString("credit_card_message")
        onlineBankingMessage = jsonObject.optString("online_banking_message")
        creditCardTotalTax = jsonObject.optString("credit_card_total_tax")
        onlineBankingTotalTax = jsonObject.optString("online_banking_total_tax")
    }
}
