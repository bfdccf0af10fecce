// Stand-in for Google sign-in's GoogleSignInAccount (a sign-in service, not rebuilt): the account
// that the sign-in result carries, with an unsigned ID token whose claims name it.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONObject;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        try {
            JSONObject claims = new JSONObject().put("sub", id).put("name", displayName).put("email", email);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // This token is unsigned, with an empty signature; real Google ID tokens are signed.
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
