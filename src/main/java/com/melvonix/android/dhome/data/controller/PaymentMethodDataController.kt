/*
 * Keeps an in-memory list of payment methods for a residence, filled by loadPaymentMethods and
 * read back through getPaymentMethods. The load callback parses the response with processData and
 * replaces the list only when a response object arrives. It then reports the list to the caller in
 * every case, so a failed load returns the previous contents together with the error.
 * deletePaymentMethod only forwards the result and leaves the list alone, and resetController
 * empties it.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.PaymentMethod

import java.util.UUID

import org.json.JSONObject

object PaymentMethodDataController : DHomeController {

    private var paymentMethodList: ArrayList<PaymentMethod> = ArrayList()

    fun getPaymentMethods(): List<PaymentMethod> {
        // Returns the stored list itself, so a later resetController clear is visible to callers
        // that kept it.
        return paymentMethodList
    }

    fun loadPaymentMethods(context: Context, residenceUUID: UUID, listener: DHomeRestClient.LoadListListener<PaymentMethod>) {
        DHomeRestClient.shared(context).getPaymentMethods(context, residenceUUID, object: DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                if (responseObject != null) {
                    paymentMethodList = processData(responseObject)
                }
                // The start index is 0 and the count is the list size; a null response passes the
                // old list with the error.
                listener.onComplete(paymentMethodList, 0, paymentMethodList.size, error)
            }
        })
    }

    fun deletePaymentMethod(context: Context, residenceUUID: UUID, recurringDetailReference: String, listener: DHomeRestClient.SimpleRequestListener) {
        DHomeRestClient.shared(context).deletePaymentMethod(context, residenceUUID, recurringDetailReference, object: DHomeRestClient.LoadResponseObjectListener<JSONObject> {
            override fun onComplete(responseObject: JSONObject?, error: Error?) {
                listener.onComplete(error)
            }
        })
    }

    fun processData(responseObject: JSONObject): ArrayList<PaymentMethod> {
        val paymentMethodList: ArrayList<PaymentMethod> = ArrayList()

        val detailsArr = responseObject.optJSONArray("details")

        if (detailsArr != null) {
            for (i in 0 until detailsArr.length()) {
                // Each element must wrap a "RecurringDetail" object, or getJSONObject throws
                // JSONException and the whole parse fails.
                val obj = detailsArr.getJSONObject(i).getJSONObject("RecurringDetail")

                paymentMethodList.add(PaymentMethod(obj))
            }
        }

        return paymentMethodList
    }

    override fun resetController() {
        paymentMethodList.clear()
    }

}
