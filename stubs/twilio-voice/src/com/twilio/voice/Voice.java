// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
// handleMessage reads the push data by its own simple rules; register/unregister and calls reach no server.
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class Voice {
    public enum RegistrationChannel { FCM, GCM }

    private Voice() {}

    /**
     * Push data with "twi_message_type" "twilio.voice.call" becomes a CallInvite, "twilio.voice.cancel"
     * a CancelledCallInvite (from "twi_from", to "twi_to", sid "twi_call_sid", custom parameters
     * from "twi_params" as a query string). Returns false for any other data.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (data == null) {
            return false;
        }
        String type = data.get("twi_message_type");
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(data.get("twi_call_sid"), data.get("twi_from"), data.get("twi_to"),
                    CallInvite.parseParams(data.get("twi_params"))));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(data.get("twi_call_sid"), data.get("twi_from"), data.get("twi_to")), null);
            return true;
        }
        return false;
    }

    /** Registration is local only: it always succeeds. */
    public static void register(String accessToken, RegistrationChannel channel, String registrationToken, RegistrationListener listener) {
        listener.onRegistered(accessToken, registrationToken);
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String registrationToken, UnregistrationListener listener) {
        listener.onUnregistered(accessToken, registrationToken);
    }
}
