/*
 * Base activity that ties the interstitial ad manager and the startup alerts to the lifecycle.
 * onCreate sets the subtitle and creates the ad manager. onResume resumes ads, applies the
 * orientation preference and builds a new StartupAlerts. onPause pauses ads and clears the alert
 * message view. Window focus is tracked so that isAlertAllowed can hold alerts back while the
 * window lacks focus.
 */
package com.fennevio.game2048;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class GameActivity  extends AppCompatActivity {
    protected StartupAlerts startupAlerts;
    private boolean focused;
    protected InterstitialManager adManager;

    /**
     * Any value other than portrait or landscape, including the default disabled, releases the
     * lock. It runs on every resume, so a changed preference takes effect when the user returns.
     */
    private void applyOrientationLock() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String orientationPref = settings.getString("pref_orientation_lock", "disabled");
            if (orientationPref.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientationPref.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    public InterstitialManager getAdManager() {
        return adManager;
    }

    public boolean hasFocus() {
        return this.focused;
    }

    /**
     * Startup alerts may show only while the game's window has focus and is not finishing.
     */
    public boolean isAlertAllowed() {
        return focused && !isFinishing();
    }

    public boolean startSplashIfDue() {
        try {
            // canShowNow records its time whenever it passes, so a second call within a minute
            // returns false.
            if (!adManager.canShowNow()) {
                return false;
            }
            return startSplash();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        return false;
    }

    /**
     * Launches the splash activity unconditionally and always reports true.
     */
    public boolean startSplash() {
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                View decorView = getWindow().getDecorView();
                decorView.getSystemUiVisibility();
            }

            getSupportActionBar().setSubtitle(getBaseContext().getString(R.string.subtitle));

            adManager = new InterstitialManager(this);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    protected void onPause() {
        // Each step has its own try block, so a failure in one step does not skip the steps after
        // it.
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        try {
            adManager.pause();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        try {
            startupAlerts.clearMessageView();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onResume() {

        try {
            super.onResume();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        try {
            // resume clears the paused flag and requests an ad if none is loaded, loading or
            // showing.
            adManager.resume();
            applyOrientationLock();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        try {
            // A new StartupAlerts is built on every resume and replaces the one from the previous
            // resume.
            startupAlerts = new StartupAlerts(this);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This flag is what hasFocus and isAlertAllowed read.
        this.focused = hasFocus;
    }
}
