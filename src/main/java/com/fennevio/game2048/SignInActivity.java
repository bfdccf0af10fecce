/*
 * Signs a user in with a Google account and then into Firebase with that account's ID token. A
 * click on the sign-in button launches the Google sign-in intent. onActivityResult passes the
 * result on, handleSignInResult checks it, firebaseAuthWithGoogle exchanges the token, and
 * updateUi reports the outcome. On success the activity returns result code 102 with a LOGGED
 * extra of true and closes. On any failure it shows a toast and stays open. The static
 * getCurrentUser and isSignedIn let other screens query the current Firebase user without this
 * activity.
 */
package com.fennevio.game2048;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

public class SignInActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    GoogleApiClient apiClient;
    private FirebaseAuth auth;
    ThemeColors theme;

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("2048GAME", "firebaseAuthWithGoogle:" + acct.getId());

        // The ID token is present because onCreate's sign-in options request it with the web
        // client id. Without that request the credential has no token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // The listener is bound to this activity, so it is not called after the
                        // activity stops.
                        if (task.isSuccessful()) {
                            Log.d("2048GAME", "signInWithCredential:success");
                            FirebaseUser user = auth.getCurrentUser();
                            updateUi(user);
                        } else {
                            Log.w("2048GAME", "signInWithCredential:failure", task.getException());
                            updateUi(null);
                        }
                    }
                });
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("2048GAME", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            firebaseAuthWithGoogle(result.getSignInAccount());
        } else {
            updateUi(null);
        }
    }

    private void updateUi(FirebaseUser user) {
        if (user == null) {
            Toast.makeText(SignInActivity.this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("LOGGED", true);
            // The caller receives 102 and the LOGGED extra; the value is only set on success.
            setResult(102, returnIntent);
            finish();
        }
    }

    /**
     * Returns null both when nobody is signed in and when FirebaseAuth cannot be reached.
     */
    public static FirebaseUser getCurrentUser() {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            return auth.getCurrentUser();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return null;
    }

    /**
     * False in both null cases of getCurrentUser.
     */
    public static boolean isSignedIn() {
        try {
            return getCurrentUser() != null;
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return false;
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // Request code 1000 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode == 1000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;
        }
    }

    /**
     * Called when the auto-managed client cannot connect; treated like a failed sign-in.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        updateUi(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        try {
            theme = new ThemeColors(this);
            theme.applyWindowTheme();
            getWindow().setBackgroundDrawable(new ColorDrawable(theme.backgroundColor()));
            TextView txt = findViewById(R.id.textView);
            txt.setBackgroundDrawable(theme.getCellDrawable(R.drawable.cell_rectangle));
            txt.setTextColor(theme.contrastingTextColor());
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // connection failures to onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        findViewById(R.id.sign_in_button).setOnClickListener(this);

        // Assigned last. firebaseAuthWithGoogle uses it, but that runs only after a sign-in result
        // comes back.
        auth = FirebaseAuth.getInstance();
    }
}
