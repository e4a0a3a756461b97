/* Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore in this folder): a copy of a document's fields. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields, or null when there is no such document. */
    public Map<String, Object> getData() {
        return data;
    }

    /** A field's value, or null when the field or the document is missing. */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
