// Stand-in for Firebase Auth (not served here): signs in the user that a Google ID token names.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Reads the subject, name and e-mail claims of the credential's ID token.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            // Claims are read locally; real Firebase Auth verifies the token with its servers.
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8"));
            currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("name", null),
                    claims.optString("email", null));
            return Tasks.forResult(new AuthResult());
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("Invalid ID token", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
