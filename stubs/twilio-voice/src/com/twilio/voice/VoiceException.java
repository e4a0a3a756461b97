// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
package com.twilio.voice;

public class VoiceException extends Exception {
    private final int errorCode;

    public VoiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
