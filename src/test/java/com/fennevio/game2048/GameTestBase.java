/*
 * Sets up the Robolectric game tests on a paused main looper, so posted work runs only when idle()
 * or an idleFor call drains it. Before each test, it resets the app classes' static fields by
 * reflection and signs out of Firebase. The static helpers lay out and read back boards, click
 * dialog buttons and then run what they post, plant a RemoteConfig as if just fetched, sign a user
 * in, write string preferences, and fetch the latest dialog or toast.
 */
package com.fennevio.game2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Clears the app's statics, which outlive a test in Robolectric's sandbox, and holds shared helpers.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class GameTestBase {
    @Before
    public void resetStatics() throws Exception {
        // A fresh empty map means no dialog from a previous test counts as open. The interstitial
        // times go back to 0 and its flags to false.
        setStatic(DialogHelper.class, "openDialogs", new HashMap<String, Dialog>());
        setStatic(InterstitialManager.class, "interstitialAd", null);
        setStatic(InterstitialManager.class, "lastShownTime", 0L);
        setStatic(InterstitialManager.class, "lastCheckTime", 0L);
        setStatic(InterstitialManager.class, "paused", false);
        setStatic(InterstitialManager.class, "showing", false);
        // With instance null, the next RemoteConfig.getInstance builds a new config instead of
        // reusing one from an earlier test.
        setStatic(RemoteConfig.class, "instance", null);
        setStatic(StartupAlerts.class, "backupAction", null);
        setStatic(StartupAlerts.class, "messageView", null);
        MainActivity.skipSaveOnPause = false;
        MainActivity.recreateOnResume = false;
        // Every test starts signed out, and tests that need a user call signIn.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Turns off the instructions so they do not become the latest dialog. It gives the window
     * focus, then runs the posted start-up work.
     */
    static MainActivity startGame() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_instructions_on_init", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /**
     * Places the rows' values on the board, 0 leaving a cell empty.
     */
    static void setBoard(GameLogic game, int[][] rows) {
        // Clearing first removes any tiles the game dealt on start. Loop bounds come from the
        // array, not game.size, so rows must fit the board.
        game.grid.clearCells();
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                if (rows[row][col] > 0) {
                    game.grid.placeCell(new Tile(row, col, rows[row][col]));
                }
            }
        }
    }

    /**
     * Empty cells read as 0, the same encoding setBoard takes, so layouts can be compared with
     * assertArrayEquals.
     */
    static int[] row(GameLogic game, int row) {
        int[] values = new int[game.size];
        for (int col = 0; col < game.size; col++) {
            Tile tile = game.grid.getCell(row, col);
            values[col] = tile == null ? 0 : tile.getValue();
        }
        return values;
    }

    /**
     * Idling after the click lets the button's handlers and any dialogs they post run before the
     * test checks state.
     */
    static void click(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Stands for a config that was downloaded just now.
     */
    static void downloaded(String json) throws Exception {
        // The constructor is private, so reflection builds the config. Setting lastAttemptTime to
        // now and installing it as the singleton makes the app use this JSON as its fetched
        // config.
        Constructor<RemoteConfig> constructor = RemoteConfig.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        RemoteConfig config = constructor.newInstance(RuntimeEnvironment.getApplication());
        config.lastAttemptTime = System.currentTimeMillis();
        config.config = new JSONObject(json);
        setStatic(RemoteConfig.class, "instance", config);
    }

    /**
     * Signs in through FirebaseAuth with a Google credential whose account is built from the given
     * uid, so getCurrentUser reports that uid.
     */
    static void signIn(String uid) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                new GoogleSignInAccount(uid, "Ann", uid + "@mail.example").getIdToken(), null));
    }

    /**
     * The field is set with a null target, which works only for static fields; setAccessible lets
     * private ones be written.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs every task already due on the paused main looper; delayed tasks wait until the clock is
     * advanced.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commit() writes synchronously, so the value is readable as soon as this returns.
     */
    static void putPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
