/*
 * Loads, times and shows one full-screen interstitial ad, which every instance shares through
 * static fields. Loading is posted to the main looper and skipped while an ad is loaded, loading
 * or on screen. A loaded ad is dropped after an hour and replaced. tryShow shows the ad only when
 * isAdReady passes, which needs the display interval since the last ad, a loaded ad and no pending
 * consent prompt; it attaches the caller's callback first. pause and resume mark whether the app
 * is in front, which gates showing and the reload after expiry.
 */
package com.fennevio.game2048;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class InterstitialManager {

    public interface AdCallback {
        void onAdLoaded();
        void onAdOpened();
        void onAdClosed();
        void onBeforeShow();
    }

    public enum AdPlacement {
        SPLASH,
        GENERIC
    }

    // Ads expire after an hour
    static private final long adExpiryMillis = TimeUnit.HOURS.toMillis(1);

    /**
     * Shared by every instance. It is replaced after expiry or by resetInterstitial, and each load
     * attaches a fresh listener to it.
     */
    static private InterstitialAd interstitialAd;
    static private long lastShownTime = 0; // relative to SystemClock.elapsedRealtime()

    /**
     * At most one expiry timer stays scheduled, because scheduleExpiry cancels the previous one
     * before starting another.
     */
    static private Timer expiryTimer;

    // Last time canShowNow succeeded, to prevent consecutive displays in a short time
    static private long lastCheckTime = 0;

    // Is the app currently paused?
    static private boolean paused = false;

    // Is an ad on screen, between its open and close?
    static private boolean showing = false;

    /**
     * Application context, used later by the expiry task and by request building, after the
     * activity that created this manager may be gone.
     */
    private Context appContext;

    public InterstitialManager(Context context) {
        if (context == null) {
            throw new IllegalStateException();
        }
        try {
            appContext = context.getApplicationContext();
            MobileAds.initialize(context, context.getString(R.string.adMobAppId));
            // createAd must be before loadAd!
            createAd(context);
            loadAd();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Drops the current ad and creates a new, unloaded one; a later loadAd requests its content.
     */
    public static void resetInterstitial(Context context) {
        try {
            interstitialAd = null;
            createAd(context);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Replaces any earlier listener, so only the latest placement and callback receive events.
     * loadAd attaches a GENERIC listener with no callback, and tryShow reattaches one with its own
     * before showing.
     */
    private void attachAdListener(final AdPlacement placement, final AdCallback callback) {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                trackEvent(placement, "ON_AD_CLICKED");
            }

            @Override
            public void onAdClosed() {
                // The close time counts as the last show, so the display interval runs from the
                // moment the ad was dismissed. showing is cleared before loadAd, so the next
                // request is not skipped.
                lastShownTime = SystemClock.elapsedRealtime();
                showing = false;
                loadAd();
                trackEvent(placement, "ON_AD_CLOSED");
                try {
                    if (callback!=null) {
                        callback.onAdClosed();
                    }
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                trackEvent(placement, "ON_AD_FAILTL");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                trackEvent(placement, "ON_AD_LEFTAPP");
            }

            @Override
            public void onAdLoaded() {
                // Schedule the ad to be discarded after it expires
                scheduleExpiry();

                Log.i("2048GAME", "onAdLoaded");
                trackEvent(placement, "ON_AD_LOADED");

                try {
                    if (callback!=null) {
                        callback.onAdLoaded();
                    }
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }

            @Override
            public void onAdOpened() {
                // While showing is true, loadAd requests nothing, so the ad on screen keeps its
                // listener.
                lastShownTime = SystemClock.elapsedRealtime();
                showing = true;
                trackEvent(placement, "ON_AD_OPENED");
                try {
                    if (callback!=null) {
                        callback.onAdOpened();
                    }
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }
        });
    }

    private static void createAd(Context context) {
        if (interstitialAd==null) {
            // A new ad needs its unit id before any request. An existing ad is left untouched.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.adInterstitialId));
        }
    }

    private synchronized void loadAd() {
        try {
            // Requesting ads in the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the request while one is loaded, in flight or on screen, so repeated
                        // calls from isAdReady and resume do not stack requests or take the shown
                        // ad's listener.
                        if (!showing && (interstitialAd==null || (!interstitialAd.isLoaded() && !interstitialAd.isLoading()))) {
                            AdRequest request = buildAdRequest("Interstitial");
                            interstitialAd.loadAd(request);
                            attachAdListener(AdPlacement.GENERIC, null);
                        }
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    private synchronized void scheduleExpiry() {
        try {
            if (expiryTimer!=null) {
                expiryTimer.cancel();
            }
            expiryTimer = new Timer();

            // Example: an ad loaded now is dropped one hour later. Another load before then
            // restarts the hour, because onAdLoaded calls this method again.
            expiryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("2048GAME", "ON_AD_EXPIRED");
                    // Runs on the Timer thread; the ad is replaced on the main looper, where it is
                    // shown and loaded.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAd = null;
                            createAd(appContext);
                            // While paused, nothing is requested; resume calls refreshAd, which
                            // loads the ad then.
                            if (!paused) {
                                loadAd();
                            }
                        }
                    });
                }
            }, adExpiryMillis);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    public AdRequest buildAdRequest(String adTag) {
        try {
            AdRequest.Builder builder = new AdRequest.Builder();
            try {
                // START AD MOB TEST DEVICES
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                builder.addTestDevice("9ACC0A1E9DCE0926B223CB3B021ECDC7");
                builder.addTestDevice("55689D337BC30088F6DA664C020FEEC8");
                builder.addTestDevice("96EE56775DAFC6C7C97130C886D7600F");
                builder.addTestDevice("64AE09E6EA2112C6E693FF83FCB54C3D");
                // For a device flagged as a test device, its ID is added as the uppercase MD5 hex
                // of ANDROID_ID.
                if (AppUtils.isTestDevice(appContext)) {
                    final String deviceId = HashUtil.md5Hex(Settings.Secure.getString(appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID)).toUpperCase();
                    builder.addTestDevice(deviceId);
                }
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            // END AD MOB TEST DEVICES

            try {
                // ADD CONSENT STUFF
                ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
                ConsentStatus consentStatus = consentInformation.getConsentStatus();
                // npa set to 1 asks for non-personalized ads when the user chose them. Other
                // consent statuses add no extra.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return builder.build();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        // Reached only when building the request throws. The runnable in loadAd catches this
        // exception and logs it.
        throw new IllegalStateException();
    }

    public void refreshAd() {
        try {
            loadAd();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Post an analytics event
     */
    public void trackEvent(final AdPlacement placement, final String label) {
        try {
            MainApp application = (MainApp) MainApp.getAppContext();

            // Example: placement GENERIC and label ON_AD_CLOSED are logged as
            // generic_ON_AD_CLOSED; only the placement name is lowercased.
            application.logEvent(placement.name().toLowerCase() + "_" + label);
            Log.i("2048GAME", placement + " -> " + label);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Try to show the ad
     *
     * @return True if the ad was displayed
     */
    public synchronized boolean tryShow(final AdPlacement placement, final AdCallback callback) {
        try {
            if (isAdReady()) {
                if (interstitialAd.isLoaded()) {
                    // The caller's callback is attached before show, so the open and close events
                    // reach it, and onBeforeShow runs before the ad covers the screen.
                    attachAdListener(placement, callback);
                    if (callback!=null) {
                        try {
                            callback.onBeforeShow();
                        } catch (Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                    }
                    // The time is also recorded at show, so the interval check blocks another
                    // attempt even before onAdOpened arrives.
                    lastShownTime = SystemClock.elapsedRealtime();
                    interstitialAd.show();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return false;
    }

    public boolean needsConsentPrompt() {
        try {
            ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
            // Outside the EEA no prompt is needed. Inside it, or when the location is unknown,
            // only an UNKNOWN consent status needs one; an error counts as no prompt.
            if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
                return false;
            }
            ConsentStatus consentStatus = consentInformation.getConsentStatus();
            if (consentStatus == ConsentStatus.UNKNOWN) {
                return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Succeeds only when isCooldownElapsed passes, and then stamps lastCheckTime, which starts a
     * new one-minute cooldown.
     */
    public boolean canShowNow() {
        boolean response = false;
        try {
            response = isCooldownElapsed();
            if (response) {
                lastCheckTime = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        return response;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        try {
            paused = false;
            refreshAd();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Whether enough time has passed from the last displayed ad
     */
    public boolean isIntervalElapsed() {
        try {
            if (paused) {
                Log.i("2048GAME", "Activity not visible. Dont show ad.");
                return false;
            }
            // Example: with a delay of 3 minutes the interval is 180000 ms, so an ad shown at
            // elapsed time 1000000 allows the next ad at 1180000. A lastShownTime of 0 means no ad
            // has been shown yet.
            long interval = StartupAlerts.getAdFullscreenDelayMinutes() * 1000 * 60;
            final long now = SystemClock.elapsedRealtime();
            return (lastShownTime <=0) || (now - lastShownTime >= interval);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        return false;
    }

    /**
     * Whether enough time has passed from the last successful call to canShowNow
     */
    public boolean isCooldownElapsed() {
        try {
            if (!isIntervalElapsed()) {
                return false;
            }

            // One minute between successful canShowNow calls, checked on top of the display
            // interval.
            long interval = 1 * 1000 * 60;
            final long now = SystemClock.elapsedRealtime();
            return (lastCheckTime <=0) || (now - lastCheckTime >= interval);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        return false;
    }

    /**
     * Whether the ad can be displayed
     *
     * @return True if the ad is ready for displaying
     */
    public boolean isAdReady() {

        // Checks run in this order: the display interval, then a loaded ad, then consent. A
        // missing or unloaded ad starts a load and returns false on this call, so it can show only
        // on a later call.
        if (!isIntervalElapsed()) {
            return false;
        }

        if (interstitialAd==null || !interstitialAd.isLoaded()) {
            loadAd();

            return false;
        }

        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            loadAd();

            return false;
        }

        if (needsConsentPrompt()) {
            return false;
        }

        if (interstitialAd.isLoaded()) {
            return true;
        }

        return false;
    }
}
