// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
package com.twilio.voice;

public class CallException extends VoiceException {
    public CallException(int errorCode, String message) {
        super(errorCode, message);
    }
}
