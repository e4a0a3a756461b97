/* Stand-in for Adyen Checkout 1.x's PaymentDataCallback (see ../PaymentRequest). */
package com.adyen.core.interfaces;

public interface PaymentDataCallback {
    void completionWithPaymentData(byte[] paymentData);
}
