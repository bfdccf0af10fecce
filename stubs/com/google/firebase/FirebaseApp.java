// Stand-in for Firebase's FirebaseApp (not served here): holds the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static FirebaseApp getInstance() {
        // Null before initializeApp; the real one throws IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
