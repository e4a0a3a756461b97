/*
 * Sends an order summary, serialized with toJsonCheckOut, to the marketplace checkout endpoint and
 * passes the JSON reply to an optional listener.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.OrderSummary
import org.json.JSONException
import org.json.JSONObject

object MarketplaceOrderDataController {

    @Throws(JSONException::class)
    fun createOrder(context: Context, orderSummary: OrderSummary, listener: DHomeRestClient.LoadResponseObjectListener<JSONObject>? = null) {
        // The reply and error reach the caller's listener unchanged; with a null listener the
        // result is dropped.
        DHomeRestClient.shared(context).saveResource("marketplace/checkout", orderSummary.toJsonCheckOut(), object : DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                listener?.onComplete(responseObject, error)
            }
        })
    }

}
