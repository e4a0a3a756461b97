/*
 * Each connect() builds a new OkHttp client and request from the stored URI and headers, then
 * opens a WebSocket. OkHttp's callbacks are turned into the Listener's five methods. The trust
 * managers are static, so one setTrustManagers call affects the next connect() of every client.
 */
package com.melvonix.dhome.v2.utils.websocket;

import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket client (over OkHttp's) with the listener WebSocket.java uses: connect, text and
 * binary messages, disconnect and error. Extra headers are sent with the opening request.
 */
public class WebSocketClient {

    /**
     * Only the first entry is used, and only when it is an X509TrustManager; otherwise OkHttp's
     * default TLS setup applies.
     */
    private static TrustManager[] trustManagers;

    private final URI uri;
    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;
    /**
     * The socket is kept so that a repeated connect() can cancel the previous one before opening a
     * new one.
     */
    private WebSocket socket;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public static void setTrustManagers(TrustManager[] tm) {
        trustManagers = tm;
    }

    public void connect() {
        try {
            // cancel drops the old connection at once, without a close handshake.
            if (socket != null) {
                socket.cancel();
            }
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            if (trustManagers != null && trustManagers.length > 0 && trustManagers[0] instanceof X509TrustManager) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, new SecureRandom());
                clientBuilder.sslSocketFactory(context.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            }
            // A URI that OkHttp cannot parse throws here and reaches onError, as do failures in
            // the TLS setup.
            Request.Builder request = new Request.Builder().url(uri.toString());
            if (extraHeaders != null) {
                // addHeader keeps duplicates, so a name given twice is sent twice.
                for (BasicNameValuePair header : extraHeaders) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
            // These listener methods run on OkHttp's threads, not on the caller's.
            socket = clientBuilder.build().newWebSocket(request.build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    listener.onConnect();
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    listener.onMessage(text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    listener.onMessage(bytes.toByteArray());
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answers the server's close with the normal code 1000, which completes the
                    // handshake and leads to onClosed.
                    webSocket.close(1000, null);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    listener.onDisconnect(code, reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    // Throwables that are not Exceptions, such as Errors, are wrapped so the
                    // Listener always receives an Exception.
                    listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                }
            });
        } catch (Exception e) {
            listener.onError(e);
        }
    }
}
