/*
 * Runs a caller's callback once the ad consent status is settled, or after a five-second timeout,
 * whichever comes first. requestConsent arms a Timer and asks ConsentInformation for an update.
 * The timer task, the update listener and the failure listener then race to finish, and only one
 * of them wins through the shared done flag, which is checked under this object's lock. When the
 * request location is in the EEA or unknown and the status is UNKNOWN, the callback is not run;
 * the timeout is cancelled and GDPRConsentActivity is started one second later instead.
 */
package com.fennevio.game2048;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Timer;
import java.util.TimerTask;

public class ConsentManager {
    private Context context;
    private Timer timer;
    /**
     * Set once a path has claimed completion and never reset, so each instance completes at most
     * once.
     */
    private boolean done;
    private Runnable callback;

    public ConsentManager(Context context) {
        done = false;
        this.context = context;
        this.timer = new Timer();
    }

    /**
     * Synchronized so the timer thread and a listener cannot both pass the done check. done is set
     * before callback.run, so a callback that throws still counts as completed; its exception is
     * logged by the outer catch.
     */
    private synchronized void runCallbackOnce() {

        try {
            if (done) {
                Log.d("2048GAME", "consent: Do not execute");
                return;//Avoid double callbacks
            }

            try {
                timer.cancel();
                timer.purge();
                // Nulling the field is why each later path checks done before it touches timer.
                timer = null;
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }

            done = true;

            callback.run();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Expects one call per instance. After completion the timer is cancelled or null, so a second
     * call's schedule throws, the catch calls runCallbackOnce, and that returns at once, so the
     * new callback never runs. When the timeout wins, the callback runs on the Timer's background
     * thread.
     */
    public void requestConsent(Runnable callback) {
        try {
            this.callback = callback;

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //Time elapsed
                    Log.d("2048GAME", "consent: Timer running ctr");
                    runCallbackOnce();
                }
            }, 5000);

            final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            Log.d("2048GAME", "consent: requestConsentInfoUpdate");
            String[] publisherIds = {"pub-0000000000000000"};

            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    // Quick exit without the lock when the timeout already won; the UNKNOWN branch
                    // checks done again while holding the lock.
                    if (done) {
                        Log.d("2048GAME", "consent: Do not execute 2");
                        return;//Avoid double callbacks
                    }

                    try {
                        // User's consent status successfully updated.
                        Log.d("2048GAME", "consent: onConsentInfoUpdated - Status: " + consentStatus);

                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            if (consentStatus == ConsentStatus.UNKNOWN) {
                                // The timer thread may run the callback at the same time.
                                synchronized (ConsentManager.this) {
                                    if (done) {
                                        return;
                                    }
                                    // Claiming done without running the callback hands the flow to
                                    // the consent screen; when the timer task fires it finds done
                                    // set and returns.
                                    done = true;// Avoid more callbacks!
                                    timer.cancel();
                                }

                                //Short delay before showing the consent screen
                                Handler handler = new Handler();
                                // new Handler() binds to the current thread's Looper, and the
                                // activity start waits 1000 ms.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(context, GDPRConsentActivity.class);
                                        context.startActivity(intent);
                                    }
                                }, 1000);
                            } else {
                                // A status other than UNKNOWN needs no consent screen, so the
                                // callback runs now.
                                runCallbackOnce();
                            }
                        } else {
                            // Outside the EEA the status is not looked at.
                            runCallbackOnce();
                        }

                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    try {
                        //User's consent status failed to update.
                        Log.d("2048GAME", "consent: onFailedToUpdateConsentInfo");
                        // A failed update completes the same way as a settled status, without
                        // waiting for the timeout.
                        runCallbackOnce();
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
        } catch (Exception e) {
            try {
                Log.e("2048GAME", "Error", e);
                // If setup throws, completion is attempted at once rather than left to the timer.
                runCallbackOnce();
            } catch (Exception e2) {
                Log.e("2048GAME", "Error", e2);
            }
        }
    }
}
