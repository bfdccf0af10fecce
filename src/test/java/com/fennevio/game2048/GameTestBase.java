package com.fennevio.game2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        setStatic(DialogHelper.class, "openDialogs", new HashMap<String, Dialog>());
        setStatic(InterstitialManager.class, "interstitialAd", null);
        setStatic(InterstitialManager.class, "lastShownTime", 0L);
        setStatic(InterstitialManager.class, "lastCheckTime", 0L);
        setStatic(InterstitialManager.class, "paused", false);
        setStatic(RemoteConfig.class, "instance", null);
        setStatic(StartupAlerts.class, "backupAction", null);
        setStatic(StartupAlerts.class, "messageView", null);
        MainActivity.skipSaveOnPause = false;
        MainActivity.recreateOnResume = false;
        FirebaseAuth.getInstance().signOut();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
