/*
 * Shows push notifications and keeps a history of received pushes per identifier.
 * getObjectFromRemoteMessage turns an incoming RemoteMessage into a PushNotificationObject.
 * appendPushNotificationToFile then loads the stored array through loadPushNotificationsFromFile,
 * adds the new object at the end and rewrites the whole file through savePushNotificationsToFile.
 * getFile picks the file name, so the three file methods called with the same identifier share one
 * file. Read and write errors are printed and swallowed, never thrown to the caller.
 */
package com.melvonix.android.framework.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push helpers: shows notifications and keeps the received pushes in a JSON file per identifier
 * (files/push_notifications[_identifier].json).
 */
public class FirebaseUtils {
    private static final String CHANNEL_ID = "default_channel";
    private static final String CHANNEL_NAME = "Default Channel";

    /**
     * Posts a notification that opens pendingIntent when tapped. A largeIcon of -1 means none.
     */
    public static void displayNotification(@NonNull Context context, int smallIcon, int largeIcon,
                                           @Nullable String title, @Nullable String body,
                                           @Nullable PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists keeps that
        // channel's user settings, so the importance given here only counts the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Any value other than -1 is taken as a drawable resource id and decoded into a bitmap.
        if (largeIcon != -1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        // Each push gets its own id, so a new one does not replace the previous.
        notificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }

    /**
     * Builds the object from the message: title and body from its notification part (or the data
     * keys "title"/"body"), payload from the data value under key (a JSON object, or the whole data
     * map when that value is not one), sent time as time stamp. Without a key there is no payload
     * (the app routes such a push by its body).
     */
    @Nullable
    public static PushNotificationObject getObjectFromRemoteMessage(@NonNull RemoteMessage remoteMessage, @Nullable String key) {
        Map<String, String> data = remoteMessage.getData();
        PushNotificationObject object = new PushNotificationObject();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification part takes precedence even when its title or body is null, so in that
        // case the data keys are never read, and the value becomes an empty string.
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("body");
        object.setTitle(title == null ? "" : title);
        object.setBody(body == null ? "" : body);
        // A sent time of zero or less leaves the time stamp unset.
        if (remoteMessage.getSentTime() > 0) {
            object.setTimeStamp(new Date(remoteMessage.getSentTime()));
        }
        if (key == null) {
            return object;
        }
        JSONObject payload;
        try {
            // Example with data {"type":"news","extra":"{\"id\":5}"}: key "extra" gives payload
            // {"id":5}; key "type" fails to parse "news", so the catch uses the whole data map; a
            // key absent from data also gives the whole map.
            payload = key != null && data.get(key) != null ? new JSONObject(data.get(key)) : new JSONObject(data);
        } catch (JSONException e) {
            payload = new JSONObject(data);
        }
        // The key is stored with the payload even when the payload fell back to the whole data
        // map.
        object.setPayload(new Pair<>(key, payload));
        return object;
    }

    public static void appendPushNotificationToFile(@NonNull Context context, @Nullable String identifier,
                                                    @NonNull PushNotificationObject pushNotificationObject) {
        // If the file cannot be read or is not a JSON array, the load returns an empty list, and
        // the rewrite leaves only this push in the file.
        List<PushNotificationObject> notifications = loadPushNotificationsFromFile(context, identifier);
        notifications.add(pushNotificationObject);
        // The save method takes an ArrayList, while the load is declared to return a List, hence
        // the copy.
        savePushNotificationsToFile(context, new ArrayList<>(notifications), identifier);
    }

    /** The stored pushes, oldest first; an empty list when there are none. */
    @NonNull
    public static List<PushNotificationObject> loadPushNotificationsFromFile(@NonNull Context context, @Nullable String identifier) {
        ArrayList<PushNotificationObject> notifications = new ArrayList<>();
        File file = getFile(context, identifier);
        // A missing file means no history yet; the first save creates it.
        if (!file.exists()) {
            return notifications;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            // The buffer is sized from the file length. A single read may return fewer bytes, so
            // the loop repeats until the buffer is full, stops early at end of stream and decodes
            // only the bytes read.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = inputStream.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            JSONArray array = new JSONArray(new String(bytes, 0, read, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                // Array elements that are not JSON objects are skipped.
                JSONObject jsonObject = array.optJSONObject(i);
                if (jsonObject != null) {
                    notifications.add(new PushNotificationObject(jsonObject));
                }
            }
        } catch (IOException | JSONException e) {
            // Entries added before a failure are still returned.
            e.printStackTrace();
        }
        return notifications;
    }

    public static void savePushNotificationsToFile(@NonNull Context context, @NonNull ArrayList<PushNotificationObject> notifications,
                                                   @Nullable String identifier) {
        JSONArray array = new JSONArray();
        for (PushNotificationObject notification : notifications) {
            JSONObject jsonObject = notification.toJson();
            // Objects whose toJson gives null are dropped, so after this save they are gone from
            // the file.
            if (jsonObject != null) {
                array.put(jsonObject);
            }
        }
        // FileOutputStream truncates an existing file, so after a successful write the file holds
        // exactly the given list.
        try (OutputStream outputStream = new FileOutputStream(getFile(context, identifier))) {
            outputStream.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getFile(Context context, String identifier) {
        // A null or empty identifier selects the shared default file; any other value goes into
        // the name as it is, e.g. "news" gives push_notifications_news.json.
        String name = identifier == null || identifier.isEmpty()
                ? "push_notifications.json" : "push_notifications_" + identifier + ".json";
        return new File(context.getFilesDir(), name);
    }
}
