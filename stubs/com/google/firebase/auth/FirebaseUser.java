// Stand-in for Firebase Auth's FirebaseUser (not served here): the user named by the Google ID token.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * An unsigned token in the ID token's form, whose claims name this user.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            // forceRefresh is ignored, and each call builds a fresh unsigned token, unlike
            // Firebase's signed ones.
            JSONObject claims = new JSONObject().put("sub", uid).put("email", email)
                    .put("iat", System.currentTimeMillis() / 1000);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".";
            return Tasks.forResult(new GetTokenResult(token));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
