// Stand-in for Cloud Firestore's CollectionReference (not served here).
package com.google.firebase.firestore;

/**
 * Joins document paths without validation, unlike Firestore's path checks.
 */
public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, path + "/" + id);
    }
}
