/* Stand-in for Adyen Checkout 1.x's PaymentRequestListener (see ../PaymentRequest). */
package com.adyen.core.interfaces;

import com.adyen.core.PaymentRequest;
import com.adyen.core.models.PaymentRequestResult;

public interface PaymentRequestListener {
    void onPaymentDataRequested(PaymentRequest paymentRequest, String sdkToken, PaymentDataCallback callback);

    void onPaymentResult(PaymentRequest paymentRequest, PaymentRequestResult paymentRequestResult);
}
