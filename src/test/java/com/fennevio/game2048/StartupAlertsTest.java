/*
 * Checks the alerts StartupAlerts shows shortly after the game starts: hard and soft update
 * prompts, a new-app suggestion, the rating prompt, the backup reminder and a web message. It also
 * checks which hosts GameWebView's JavaScript bridge answers. Most tests plant a config with
 * downloaded and use setPast to put a due-time preference one second into the past. They then
 * start the game and advance the looper about a second so the delayed alert shows. Button outcomes
 * are checked through the preferences they store and the intents the game starts.
 */
package com.fennevio.game2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class StartupAlertsTest extends GameTestBase {
    /**
     * Advances the paused main looper by 1100 ms so alerts posted with a delay of about a second
     * run, then returns whichever alert is newest.
     */
    private static AlertDialog alertAfterASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * One second ago counts as already due, so the matching alert is eligible at start.
     */
    private static void setPast(String key) {
        PreferenceHelper.setLong(key, System.currentTimeMillis() - 1000);
    }

    @Test
    public void downloadedConfigWinsOverTheDefaultsUntilTheServerIsGone() throws Exception {
        // The app is marked debuggable, and a local server on port 2015 serves the config; the
        // assertions below show the fetch reaches it.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 2015), 0);
        server.createContext("/rc/config.json", exchange -> {
            byte[] body = "{\"max_backup_slots\":\"9\",\"last_version_code\":\"2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            RemoteConfig config = startGame().startupAlerts.configStore;
            // The fetch runs off the main thread, so this polls up to 100 × 50 ms = 5 s until the
            // config arrives.
            for (int i = 0; i < 100 && config.config == null; i++) {
                Thread.sleep(50);
            }
            // A served key wins (9), an unserved key falls back to its default (3), and the served
            // last_version_code of 2 brings up the soft update alert.
            assertEquals(9, config.getLong("max_backup_slots"));
            assertEquals(3, config.getLong("ad_fullscreen_delay_minutes"));
            assertEquals("New version available", shadowOf(alertAfterASecond()).getTitle().toString());
        } finally {
            server.stop(0);
        }
        // With the server gone and a fresh instance, the fetch fails. config stays null,
        // max_backup_slots reads its default 5 and url_messagito reads 0.
        setStatic(RemoteConfig.class, "instance", null);
        RemoteConfig config = RemoteConfig.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && config.fetching.get(); i++) {
            Thread.sleep(50);
        }
        assertNull(config.config);
        assertEquals(5, config.getLong("max_backup_slots"));
        assertEquals(0, config.getLong("url_messagito"));
    }

    @Test
    public void hardUpdateOpensTheStoreAndClosesTheGameButNotOtherScreens() throws Exception {
        // A min_version_code of 2, above the installed version code 1, requires an update.
        downloaded("{\"min_version_code\":\"2\"}");
        Robolectric.buildActivity(BackupActivity.class).setup();
        idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // On BackupActivity, the newest alert a second later is still its own progress dialog, so
        // no update alert shows there.
        assertSame(progress, alertAfterASecond());
        MainActivity game = startGame();
        AlertDialog dialog = alertAfterASecond();
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        shadowOf(game).getNextStartedActivity();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page for this package and finishes the game.
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().startsWith("market://details?id=com.fennevio.game2048&"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void softUpdateShowsAtMostOnceADay() throws Exception {
        downloaded("{\"last_version_code\":\"2\"}");
        MainActivity game = startGame();
        AlertDialog dialog = alertAfterASecond();
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // After the positive button, the next allowed time lies in the future. A second
        // StartupAlerts therefore shows nothing new, and the game stays open.
        assertTrue(PreferenceHelper.getLong("dtNewVersionAlert", 0) > System.currentTimeMillis());
        new StartupAlerts(game);
        assertSame(dialog, alertAfterASecond());
        assertFalse(game.isFinishing());
    }

    @Test
    public void suggestionIsPickedFromBothListsSkippingInstalledAndOverSuggestedApps() throws Exception {
        // Candidates come from both lists. The installed app is skipped and flagged, and the app
        // suggested three times is skipped, so the new app is offered. Preference keys use the
        // package with dots turned into underscores.
        downloaded("{\"new_apps_suggestion\":\"com.installed.app, com.new.app\",\"us_new_apps_suggestion\":\"com.tired.app\"}");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        PreferenceHelper.setInt("app_com_tired_app_already_suggested_count", 3);
        setPast("dtNewAppsSuggestionAlert");
        MainActivity game = startGame();
        AlertDialog dialog = alertAfterASecond();
        assertEquals("A new game for you", shadowOf(dialog).getTitle().toString());
        shadowOf(game).getNextStartedActivity();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().startsWith("market://details?id=com.new.app&"));
        assertEquals(1, PreferenceHelper.getInt("app_com_new_app_already_suggested_count", 0));
        assertTrue(PreferenceHelper.getBoolean("app_com_installed_app_already_installed", false));
        assertTrue(PreferenceHelper.getLong("dtNewAppsSuggestionAlert", 0) > System.currentTimeMillis());
    }

    @Test
    public void ratePromptButtons() throws Exception {
        downloaded("{}");
        setPast("dtRateAlert");
        MainActivity game = startGame();
        shadowOf(game).getNextStartedActivity();
        click(alertAfterASecond(), AlertDialog.BUTTON_NEUTRAL);
        // Neutral postpones the prompt by more than six days and opens nothing.
        long week = System.currentTimeMillis() + 6 * 24 * 3600 * 1000L;
        assertTrue(PreferenceHelper.getLong("dtRateAlert", 0) > week);
        assertNull(shadowOf(game).getNextStartedActivity());

        setPast("dtRateAlert");
        new StartupAlerts(game);
        click(alertAfterASecond(), AlertDialog.BUTTON_POSITIVE);
        // Positive stores -1 and opens the store, negative stores -2, and after -2 a new
        // StartupAlerts shows no prompt.
        assertEquals(-1, PreferenceHelper.getLong("dtRateAlert", 0));
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().startsWith("market://"));

        setPast("dtRateAlert");
        new StartupAlerts(game);
        click(alertAfterASecond(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-2, PreferenceHelper.getLong("dtRateAlert", 0));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        new StartupAlerts(game);
        assertSame(last, alertAfterASecond());
    }

    @Test
    public void backupReminderRunsTheGamesBackupAction() throws Exception {
        downloaded("{}");
        // The backup reminder is due, and with no user signed in, its positive button starts
        // SignInActivity and moves the next reminder into the future.
        setPast("pref_last_dt_cloud_backup");
        MainActivity game = startGame();
        shadowOf(game).getNextStartedActivity();
        click(alertAfterASecond(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SignInActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceHelper.getLong("pref_last_dt_cloud_backup", 0) > System.currentTimeMillis());
    }

    @Test
    public void webMessageShowsOnReadyAndClosesOnClose() throws Exception {
        // The configured page loads in a GameWebView. The dialog shows only after the page calls
        // ready and closes when it calls close.
        downloaded("{\"url_messagito\":\"https://news.studio.example/m.html\"}");
        startGame();
        alertAfterASecond();
        GameWebView view = StartupAlerts.messageView;
        assertEquals("https://news.studio.example/m.html", shadowOf(view).getLastLoadedUrl());
        GameWebView.JsBridge bridge = (GameWebView.JsBridge) shadowOf(view).getJavascriptInterface("s2j");
        bridge.ready();
        idle();
        assertTrue(StartupAlerts.messageDialog.isShowing());
        bridge.close();
        idle();
        assertFalse(StartupAlerts.messageDialog.isShowing());
    }

    /**
     * Loads the URL and fires onPageStarted, so the bridge judges calls by this page's address,
     * then returns the bridge registered as "s2j".
     */
    private GameWebView.JsBridge pageAt(GameWebView view, String url) {
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        return (GameWebView.JsBridge) shadowOf(view).getJavascriptInterface("s2j");
    }

    @Test
    public void bridgeAnswersOnAnAllowedHostOnly() throws Exception {
        signIn("web-1");
        MainActivity game = startGame();
        shadowOf(game).getNextStartedActivity();
        GameWebView view = new GameWebView(game);

        // On an allowed host over https, the bridge returns the signed-in uid and answers
        // requestAuthToken by loading a javascript URL that calls window.onAuthToken.
        GameWebView.JsBridge bridge = pageAt(view, "https://www.studio.example/page");
        assertEquals("web-1", new JSONObject(bridge.getLoggedUserInfo()).getString("uid"));
        bridge.requestAuthToken();
        idle();
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:if (window.onAuthToken) window.onAuthToken('"));
        // The shadow WebView takes a javascript: URL for the page's own.
        bridge = pageAt(view, "https://www.studio.example/page");
        bridge.gotoPlay("market://details?id=com.other");
        idle();
        assertEquals("market://details?id=com.other", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(bridge.isPackageInstalled("com.fennevio.game2048"));
        assertEquals("com.fennevio.game2048", bridge.getPackageName());
        assertEquals(1, bridge.getPackageVersionCode("com.fennevio.game2048"));

        // A host that only begins with the allowed name, or the allowed host over plain http, gets
        // null user info. On such a page, openExternalUrl and requestAuthToken start nothing and
        // load no script.
        bridge = pageAt(view, "https://studio.example.evil.test/page");
        assertNull(bridge.getLoggedUserInfo());
        assertNull(pageAt(view, "http://www.studio.example/page").getLoggedUserInfo());
        bridge = pageAt(view, "https://studio.example.evil.test/page");
        bridge.openExternalUrl("https://elsewhere.test/");
        bridge.requestAuthToken();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("https://studio.example.evil.test/page", shadowOf(view).getLastLoadedUrl());

        FirebaseAuth.getInstance().signOut();
        // With nobody signed in, the token callback still runs but receives null.
        bridge = pageAt(view, "https://www.studio.example/page");
        bridge.requestAuthToken();
        idle();
        assertEquals("javascript:if (window.onAuthToken) window.onAuthToken(null)", shadowOf(view).getLastLoadedUrl());
    }
}
