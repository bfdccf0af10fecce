package com.fennevio.game2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

public class AdsTest extends GameTestBase {
    private static void consent(ConsentStatus status) {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(status);
    }

    @Test
    public void consentScreenOpensWithoutAChoiceAndStoresEither() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(GDPRConsentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        GDPRConsentActivity yes = Robolectric.buildActivity(GDPRConsentActivity.class).setup().get();
        yes.onBackPressed();
        assertFalse(yes.isFinishing());
        TextView learnHow = yes.findViewById(R.id.tv_learn_how);
        assertEquals("Learn how we and our 1 partners use your data", learnHow.getText().toString());
        learnHow.performClick();
        androidx.appcompat.app.AlertDialog partners = (androidx.appcompat.app.AlertDialog) latestDialog();
        assertEquals(2, partners.getListView().getAdapter().getCount());
        partners.getListView().performItemClick(null, 1, 1);
        assertEquals("https://policies.google.com/technologies/partner-sites",
                shadowOf(yes).getNextStartedActivity().getDataString());
        yes.findViewById(R.id.tv_yes).performClick();
        assertTrue(yes.isFinishing());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(yes).getConsentStatus());
        assertFalse(PreferenceHelper.getBoolean("pref_config_google_ads_personalisation_opt_out", true));

        GDPRConsentActivity no = Robolectric.buildActivity(GDPRConsentActivity.class).setup().get();
        no.findViewById(R.id.tv_no).performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(no).getConsentStatus());
        assertTrue(PreferenceHelper.getBoolean("pref_config_google_ads_personalisation_opt_out", false));

        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * The splash checks on a timer thread, first after two seconds of real time.
     */
    private static boolean finishesWithinSeconds(SplashScreen splash, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        return splash.isFinishing();
    }

    @Test
    public void splashEndsWhenTheAdCloses() throws Exception {
        consent(ConsentStatus.PERSONALIZED);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        idle();
        java.lang.reflect.Field timer = SplashScreen.class.getDeclaredField("timer");
        timer.setAccessible(true);
        Timer first = (Timer) timer.get(controller.get());
        // Resumed again before it ends, as after the screen goes off and on.
        controller.pause().resume();
        idle();
        SplashScreen splash = controller.get();
        assertTrue(finishesWithinSeconds(splash, 5));
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
        assertTrue(ShadowLog.getLogsForTag("2048GAME").stream().anyMatch(l -> l.msg.equals("SPLASH -> ON_AD_CLOSED")));
    }

    @Test
    public void splashEndsAfterFiveSecondsWithoutAnAdAndAtOnceAfterBack() throws Exception {
        downloaded("{\"ad_fullscreen_delay_minutes\":\"3\"}");
        consent(ConsentStatus.PERSONALIZED);
        setStatic(InterstitialManager.class, "lastShownTime", SystemClock.elapsedRealtime());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5100));
        assertTrue(finishesWithinSeconds(splash, 5));
        assertEquals(View.GONE, splash.findViewById(R.id.main_layout).getVisibility());

        setStatic(MainActivity.class, "backPressed", true);
        SplashScreen afterBack = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle();
        assertTrue(afterBack.isFinishing());
    }

    @Test
    public void canShowNowKeepsTheIntervalAndTheOneMinuteCooldown() throws Exception {
        downloaded("{\"ad_fullscreen_delay_minutes\":\"3\"}");
        InterstitialManager ads = new InterstitialManager(RuntimeEnvironment.getApplication());
        assertTrue(ads.canShowNow());
        assertFalse(ads.canShowNow());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(ads.canShowNow());
        setStatic(InterstitialManager.class, "lastShownTime", SystemClock.elapsedRealtime());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(ads.canShowNow());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(ads.canShowNow());
    }

    @Test
    public void aLoadAskedForWhileTheAdShowsLeavesTheCallersClose() throws Exception {
        downloaded("{}");
        consent(ConsentStatus.PERSONALIZED);
        InterstitialManager ads = new InterstitialManager(RuntimeEnvironment.getApplication());
        idle();
        // The screen gets the focus back, which asks for a load, just as the ad opens.
        ads.resume();
        boolean[] closed = {false};
        assertTrue(ads.tryShow(InterstitialManager.AdPlacement.GENERIC, new InterstitialManager.AdCallback() {
            public void onAdLoaded() {
            }

            public void onAdOpened() {
            }

            public void onAdClosed() {
                closed[0] = true;
            }

            public void onBeforeShow() {
            }
        }));
        idle();
        assertTrue(closed[0]);
    }

    @Test
    public void nonPersonalizedChoiceAddsTheNpaExtra() {
        InterstitialManager ads = new InterstitialManager(RuntimeEnvironment.getApplication());
        consent(ConsentStatus.PERSONALIZED);
        assertNull(ads.buildAdRequest("Interstitial").getNetworkExtrasBundle(AdMobAdapter.class));
        consent(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", ads.buildAdRequest("Interstitial").getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void interstitialAfterNewGameStopsAndRestoresDrawingAndBanner() throws Exception {
        downloaded("{}");
        consent(ConsentStatus.PERSONALIZED);
        PreferenceHelper.setBoolean("config_google_analytics_enabled", true);
        MainActivity game = startGame();
        View banner = game.findViewById(R.id.ad_view);
        java.lang.reflect.Field dontDraw = GameView.class.getDeclaredField("dontDraw");
        dontDraw.setAccessible(true);
        shadowOf(game).clickMenuItem(R.id.menu_new_game);
        idle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(dontDraw.getBoolean(MainActivity.gameView));
        assertEquals(View.GONE, banner.getVisibility());
        idle();
        assertFalse(dontDraw.getBoolean(MainActivity.gameView));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("2048GAME").stream().anyMatch(l -> l.msg.equals("event: generic_ON_AD_CLOSED")));
    }
}
