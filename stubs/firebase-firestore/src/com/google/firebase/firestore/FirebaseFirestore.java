/*
 * Stand-in for Cloud Firestore (firebase-firestore), which needs Google Play services, a Firebase
 * project and its servers, none of which a local run has. It keeps the documents in this process:
 * writes land at once, reads and queries see them, and snapshot listeners are called on the main
 * thread with the document as it is when they are added and after every write to it, so a chat
 * works on one device. Nothing is stored on disk or sent anywhere. Only the members that the app
 * calls are here.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents by path ("Channels/A/ChatList/B"), in the order they were first written. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path, data == null ? null : new HashMap<>(data));
    }

    /** The documents right under a collection whose fields equal every filter's value. */
    synchronized List<DocumentSnapshot> query(String collectionPath, Map<String, Object> filters) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            boolean matches = true;
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                if (!document.getValue().containsKey(filter.getKey())
                        || !Objects.equals(document.getValue().get(filter.getKey()), filter.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(new DocumentSnapshot(path, new HashMap<>(document.getValue())));
            }
        }
        return result;
    }

    /** Writes a document: set replaces it, merge adds the fields to it; false when merge finds none. */
    boolean write(String path, Map<String, ?> data, boolean merge) {
        synchronized (this) {
            Map<String, Object> document = documents.get(path);
            if (merge && document == null) {
                return false;
            }
            if (!merge || document == null) {
                document = new HashMap<>();
                documents.put(path, document);
            }
            document.putAll(data);
        }
        notifyListeners(path);
        return true;
    }

    ListenerRegistration addListener(final String path, final EventListener<DocumentSnapshot> listener) {
        synchronized (this) {
            List<EventListener<DocumentSnapshot>> list = listeners.get(path);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        deliver(path, listener);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    List<EventListener<DocumentSnapshot>> list = listeners.get(path);
                    if (list != null) {
                        list.remove(listener);
                    }
                }
            }
        };
    }

    private void notifyListeners(String path) {
        List<EventListener<DocumentSnapshot>> list;
        synchronized (this) {
            list = listeners.get(path);
        }
        if (list != null) {
            for (EventListener<DocumentSnapshot> listener : list) {
                deliver(path, listener);
            }
        }
    }

    /** Calls the listener on the main thread, unless it was removed in the meantime. */
    private void deliver(final String path, final EventListener<DocumentSnapshot> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventListener<DocumentSnapshot>> list;
                synchronized (FirebaseFirestore.this) {
                    list = listeners.get(path);
                }
                if (list != null && list.contains(listener)) {
                    listener.onEvent(snapshot(path), null);
                }
            }
        });
    }
}
