/*
 * Keeps one shared WebSocket connection in static fields and reconnects it after a disconnect or
 * error. connectWebSocket builds the client from the channel and room ids, with a header and the
 * platform's default trust managers. Disconnect or error clears the client and calls
 * reconnectingSocket, which waits 1500 ms on the main thread and connects again. The
 * reconnectingSocket flag lets only one retry wait at a time, and all toasts are posted with
 * runOnUiThread.
 */
package com.melvonix.dhome.v2.utils.websocket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.melvonix.dhome.DHomeBaseActivity;
import com.melvonix.dhome.R;

import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.message.BasicNameValuePair;

public class WebSocket extends DHomeBaseActivity {
    /**
     * Read into the URL when connectWebSocket runs, so both ids must be set first.
     */
    public static String YOUR_CHANNEL_ID = "";
    public static String YOUR_ROOM_ID = "";
    /**
     * A non-null value makes connectWebSocket return at once, so only one client exists at a time.
     */
    public static WebSocketClient webSocketClient;
    /**
     * True while a retry is waiting; it is read and set only inside runOnUiThread blocks.
     */
    public static boolean reconnectingSocket;

    public static void connectWebSocket(Context context, Activity activity) {
        if (webSocketClient != null) {
            return;
        }

        try {
            // Sent with the handshake as the only extra header.
            List<BasicNameValuePair> extraHeaders = Collections.singletonList(new BasicNameValuePair("appName", context.getResources().getString(R.string.app_name)));
            // Use the platform's default certificate validation
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            WebSocketClient.setTrustManagers(trustManagerFactory.getTrustManagers());

            // The channel id becomes the path segment and the room id the room_id query value.
            webSocketClient = new WebSocketClient(URI.create("wss://connect.websocket.in/" + YOUR_CHANNEL_ID + "?room_id=" + YOUR_ROOM_ID), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    activity.runOnUiThread(() -> Toast.makeText(context, "Conntected", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onMessage(byte[] data) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    // Clearing the client first lets the null check in connectWebSocket pass on
                    // the retry.
                    webSocketClient = null;
                    reconnectingSocket(context, activity);
                    activity.runOnUiThread(() -> Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onError(Exception error) {
                    webSocketClient = null;
                    reconnectingSocket(context, activity);
                    activity.runOnUiThread(() -> Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show());
                }
            }, extraHeaders);
            webSocketClient.connect();
        } catch (Exception e) {
        }
    }

    public static void reconnectingSocket(Context context, Activity activity) {
        try {
            activity.runOnUiThread(() -> {
                if (!reconnectingSocket) {
                    reconnectingSocket = true;
                    // Created inside runOnUiThread, so the delayed task runs on the main looper.
                    // The flag is reset before reconnecting so a later failure can schedule again,
                    // and calls made during the 1500 ms wait are ignored.
                    new Handler().postDelayed(() -> {
                        reconnectingSocket = false;
                        connectWebSocket(context, activity);
                    }, 1500);
                }
            });
        } catch (Exception e) {
        }
    }
}
