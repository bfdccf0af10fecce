/*
 * Shows a splash layout and, once consent handling calls back, tries for up to about five seconds
 * to show a splash interstitial. A java.util.Timer starts 2000 ms after the callback and ticks
 * every 500 ms. Each tick tries to show the ad on the UI thread. The splash ends through
 * finishSplash when the ad closes, or on the first tick more than 5000 ms after the callback. Back
 * presses are ignored, and resuming after MainActivity reports a back press ends the splash at
 * once.
 */
package com.fennevio.game2048;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AppCompatActivity {
    private View decorView;
    private View mainLayout;
    private InterstitialManager adManager;
    private Timer timer;
    /**
     * Set when the consent callback runs; each timer tick measures elapsed time from here.
     */
    private static long startTime;

    /**
     * Can be called from the timer thread or from an ad callback, so the work is posted to the UI
     * thread. Each step has its own try, so a failure in one does not skip the rest, and the timer
     * is always cancelled when possible.
     */
    private void finishSplash() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adManager.pause();
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                    try {
                        mainLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                    try {
                        // Setting timer to null also tells any UI runnable already queued by a
                        // tick to stop.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                    try {
                        // Both the timeout and onAdClosed may call this method; the check keeps
                        // finish from running twice.
                        if (!isFinishing())
                            finish();
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onBackPressed() {}

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            decorView = getWindow().getDecorView();
            mainLayout = findViewById(R.id.main_layout);
            mainLayout.setVisibility(View.VISIBLE);
            adManager = new InterstitialManager(this);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    protected void onResume() {
        super.onResume();
        try {
            // Skips consent and ads entirely and closes the splash.
            if (MainActivity.wasBackPressed()) {
                finishSplash();
                return;
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        new ConsentManager(this).requestConsent(new Runnable() {
            @Override
            public void run() {
                try {
                    adManager.resume();
                    mainLayout.setVisibility(View.VISIBLE);
                    // Consent may take a while, so the five-second limit counts from this
                    // callback, not from onResume.
                    startTime = SystemClock.elapsedRealtime();
                    adManager.refreshAd();
                    // A second resume replaces the timer of the first one, which must stop.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    // Ticks run on the timer's thread, not the UI thread. The first comes 2000 ms
                    // after scheduling, then one every 500 ms, so roughly at 2.0 s, 2.5 s, and so
                    // on until 5 s have passed.
                    timer.schedule(new TimerTask() {
                        @Override public void run() {
                            try {
                                // Checked before any further ad attempt, so a slow-loading ad
                                // cannot hold the splash open beyond this limit.
                                if (SystemClock.elapsedRealtime() - startTime > 5000) {
                                    finishSplash();
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A tick queued just before finishSplash ran finds the
                                        // timer gone or the activity finishing, and does nothing.
                                        if (timer == null)
                                            return;
                                        if (isFinishing())
                                            return;
                                        // True means the ad is being shown, so the splash layout
                                        // is hidden. Closing the ad then ends the splash through
                                        // onAdClosed.
                                        if (adManager.tryShow(InterstitialManager.AdPlacement.SPLASH, new InterstitialManager.AdCallback() {
                                            @Override
                                            public void onAdLoaded() {
                                            }

                                            @Override
                                            public void onAdOpened() {
                                                try {
                                                    mainLayout.setVisibility(View.GONE);
                                                } catch (Exception e) {
                                                    Log.e("2048GAME", "Error", e);
                                                }
                                            }

                                            @Override
                                            public void onAdClosed() {
                                                finishSplash();
                                            }

                                            @Override
                                            public void onBeforeShow() {
                                            }
                                        })) {
                                            mainLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                        }
                    }, 2000, 500);
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }
        });
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                // From KitKat on, the navigation bar is hidden and the layout extends under it.
                // Older versions only dim the system bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }
    }
}
