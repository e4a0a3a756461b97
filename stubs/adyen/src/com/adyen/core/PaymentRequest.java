/*
 * Stand-in for Adyen Checkout 1.x (com.adyen.core), the card payment SDK, which no registry
 * reachable here serves and which needs Adyen's servers. It goes through the SDK's steps: start()
 * asks the app for payment data (onPaymentDataRequested, with a token made here), and once the app
 * hands the data back it answers on the main thread with a processed payment that was REFUSED: no
 * card is taken and nothing is ever paid. cancel() ends the request with an unprocessed result.
 * Only the members that the app calls are here.
 */
package com.adyen.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adyen.core.interfaces.PaymentDataCallback;
import com.adyen.core.interfaces.PaymentRequestListener;
import com.adyen.core.models.Payment;
import com.adyen.core.models.PaymentRequestResult;

import java.util.UUID;

public class PaymentRequest {
    private final PaymentRequestListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean finished;

    public PaymentRequest(Context context, PaymentRequestListener listener) {
        this.listener = listener;
    }

    public void start() {
        final String sdkToken = "local-sdk-token-" + UUID.randomUUID();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentDataRequested(PaymentRequest.this, sdkToken, new PaymentDataCallback() {
                    @Override
                    public void completionWithPaymentData(byte[] paymentData) {
                        finish(new PaymentRequestResult(new Payment(Payment.PaymentStatus.REFUSED, "")));
                    }
                });
            }
        });
    }

    public void cancel() {
        finish(new PaymentRequestResult(null));
    }

    /** Hands the one result of this request to the listener on the main thread. */
    private synchronized void finish(final PaymentRequestResult result) {
        if (finished) {
            return;
        }
        finished = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentResult(PaymentRequest.this, result);
            }
        });
    }
}
