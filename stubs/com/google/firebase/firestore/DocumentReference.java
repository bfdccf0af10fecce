// Stand-in for Cloud Firestore's DocumentReference (not served here): set replaces the document,
// update merges fields into an existing one, a null value clears a field, and values come back as
// Firestore gives them (whole numbers as Long, maps as maps).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Returned tasks are already complete, and set accepts only maps, unlike Firestore, which also
 * maps plain objects to fields.
 */
public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data = store.documents.get(path);
        return Tasks.forResult(new DocumentSnapshot(data == null ? null : copy(data)));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        store.documents.put(path, copy((Map<String, Object>) data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> fields) {
        Map<String, Object> data = store.documents.get(path);
        if (data == null) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
        }
        data.putAll(copy(fields));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // Removes fields given null, unlike Firestore, which stores null and deletes only for
            // FieldValue.delete().
            if (field.getValue() == null) {
                data.remove(field.getKey());
            }
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            } else if (value instanceof Map) {
                value = copy((Map<String, Object>) value);
            }
            if (value != null) {
                result.put(field.getKey(), value);
            }
        }
        return result;
    }
}
