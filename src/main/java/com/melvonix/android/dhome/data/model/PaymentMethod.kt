/*
 * Holds a saved payment method parsed from a JSON object, with expiry and number taken from a
 * nested card object and wildNumber derived from number.
 */
package com.melvonix.android.dhome.data.model

import com.melvonix.android.framework.extensions.optNullableString
import org.json.JSONObject
import java.io.Serializable
import java.util.UUID

class PaymentMethod (var uuid: UUID) : Serializable {
    var name: String? = null
    var expiryYear: String? = null
    var expiryMonth: String? = null
    var number: String? = null
    var variant: String? = null
    var paymentMethodVariant: String? = null
    var recurringDetailReference: String? = null
    var imageUrl: String? = null
    // Masked card number built from the last digits in number
    var wildNumber: String? = null
        get() {
            // For example, a number of "1234" yields "**** **** **** 1234".
            if (number != null) {
                return "**** **** **** $number"
            }
            return null
        }

    /**
     * The uuid is never read from JSON, so each parse creates a new random uuid; imageUrl is not
     * set here and stays null.
     */
    constructor(jsonObject: JSONObject) : this(UUID.randomUUID()) {
        name = jsonObject.optNullableString("name")
        val cardObject = jsonObject.optJSONObject("card")
        // Without a card object the expiry and number fields stay null, which also makes
        // wildNumber null.
        if (cardObject != null) {
            expiryYear = cardObject.optNullableString("expiryYear")
            expiryMonth = cardObject.optNullableString("expiryMonth")
            number = cardObject.optNullableString("number")
        }
        variant = jsonObject.optNullableString("variant")
        paymentMethodVariant = jsonObject.optNullableString("paymentMethodVariant")
        recurringDetailReference = jsonObject.optNullableString("recurringDetailReference")
    }
}
