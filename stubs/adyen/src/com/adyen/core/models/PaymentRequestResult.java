/* Stand-in for Adyen Checkout 1.x's PaymentRequestResult (see ../PaymentRequest): processed when it holds a payment. */
package com.adyen.core.models;

public class PaymentRequestResult {
    private final Payment payment;

    public PaymentRequestResult(Payment payment) {
        this.payment = payment;
    }

    public boolean isProcessed() {
        return payment != null;
    }

    public Payment getPayment() {
        return payment;
    }
}
