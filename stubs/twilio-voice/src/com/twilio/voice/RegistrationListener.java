// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
