// Stand-in for Twilio Voice (com.twilio:voice-android is not served here): only the members the app calls.
// A call connects to nothing: CallInvite.accept reports it connected at once; disconnect ends it.
package com.twilio.voice;

import java.util.Set;

public class Call {
    public enum CallQualityWarning { WARN_HIGH_RTT, WARN_HIGH_JITTER, WARN_HIGH_PACKET_LOSS, WARN_LOW_MOS, WARN_CONSTANT_AUDIO_INPUT_LEVEL }

    public interface Listener {
        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);

        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings, Set<CallQualityWarning> previousWarnings);
    }

    private final Listener listener;
    private boolean disconnected;

    Call(Listener listener) {
        this.listener = listener;
    }

    public void disconnect() {
        if (!disconnected) {
            disconnected = true;
            listener.onDisconnected(this, null);
        }
    }
}
