/* Stand-in for Adyen Checkout 1.x's Payment (see ../PaymentRequest): the status and the payload that the app's server checks. */
package com.adyen.core.models;

public class Payment {
    public enum PaymentStatus {
        AUTHORISED, REFUSED, CANCELLED, ERROR, RECEIVED
    }

    private final PaymentStatus paymentStatus;
    private final String payload;

    public Payment(PaymentStatus paymentStatus, String payload) {
        this.paymentStatus = paymentStatus;
        this.payload = payload;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public String getPayload() {
        return payload;
    }
}
