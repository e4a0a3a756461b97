// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
