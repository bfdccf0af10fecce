/*
 * Checks SettingsActivity's preference screen under Robolectric. The tests cover the intents each
 * entry starts, the version title with the signed-in uid, the sync category that logout removes,
 * and a maintenance mode unlocked by repeated version taps. That mode offers local backup save and
 * restore. A last test shows that board size, theme and orientation set while the game is paused
 * apply on resume. Preferences are tapped by invoking their click listeners directly, and started
 * intents are read from the activity shadows.
 */
package com.fennevio.game2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

public class SettingsTest extends GameTestBase {
    /**
     * Holds the activity from the latest openSettings call; started intents are read from its
     * shadow.
     */
    private SettingsActivity settings;

    /**
     * The settings fragment sits in android.R.id.content, so it is found by that container id.
     */
    private PreferenceFragment openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the click listener directly rather than through the list view. It throws if the key is
     * missing or has no listener.
     */
    private void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Scans only the screen's top-level entries in order and returns the first whose title
     * matches, or null if none does.
     */
    private Preference byTitle(PreferenceFragment fragment, String title) {
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(fragment.getPreferenceScreen().getPreference(i).getTitle()))) {
                return fragment.getPreferenceScreen().getPreference(i);
            }
        }
        return null;
    }

    @Test
    public void entriesOpenWhatTheyName() {
        MainActivity game = startGame();
        // Drains the intent left from start-up so the next one read comes from the menu click.
        shadowOf(game).getNextStartedActivity();
        shadowOf(game).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragment fragment = openSettings();
        tap(fragment, "pref_privacy_policy_view");
        assertEquals("http://privacy.studio.example", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(fragment, "pref_privacy_terms_of_service");
        assertEquals("http://tos.studio.example", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(fragment, "pref_app_feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:feedback@studio.example?subject=2048%20Feedback%201.0"));
        assertEquals("V. 1.0", fragment.findPreference("pref_app_version").getTitle());
        // With nobody signed in, there is no sync category, while the ads personalisation opt-out
        // entry is present.
        assertNull(fragment.findPreference("pref_sync_cat"));
        assertNotNull(fragment.findPreference("pref_config_google_ads_personalisation_opt_out"));
    }

    @Test
    public void logoutSignsOutAndRemovesTheSyncCategory() {
        signIn("user-7");
        PreferenceFragment fragment = openSettings();
        // Once a user is signed in, the version title appends the uid and the sync category
        // appears.
        assertEquals("V. 1.0, u: user-7", fragment.findPreference("pref_app_version").getTitle());
        assertNotNull(fragment.findPreference("pref_sync_cat"));
        tap(fragment, "pref_logout");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(fragment.findPreference("pref_sync_cat"));
    }

    @Test
    public void maintenanceModeSavesAndRestoresTheLocalBackup() {
        PreferenceFragment fragment = openSettings();
        // Fifty taps are not enough; the 51st tap turns maintenance mode on.
        for (int i = 0; i < 50; i++) {
            tap(fragment, "pref_app_version");
        }
        assertFalse(PreferenceHelper.getBoolean("pref_maintenance_mode", false));
        tap(fragment, "pref_app_version");
        assertTrue(PreferenceHelper.getBoolean("pref_maintenance_mode", false));
        // The open screen does not gain the backup entries; they appear only in a newly opened
        // settings screen.
        assertNull(byTitle(fragment, "Save local backup"));

        fragment = openSettings();
        Preference restore = byTitle(fragment, "Restore local backup");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        assertEquals("There are no backups to restore.", latestToast());
        // The backup is taken with theme "darkgreen", and the theme then changes to "lightpink",
        // so the restore can be told apart.
        putPref("pref_theme", "darkgreen");
        Preference save = byTitle(fragment, "Save local backup");
        save.getOnPreferenceClickListener().onPreferenceClick(save);
        String name = MainApp.listBackups().get(0);
        assertEquals("Create local backup: " + name, latestToast());
        putPref("pref_theme", "lightpink");

        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        // Restore lists the backups in a dialog whose content is a ListView; item 0 is the only
        // backup.
        ListView list = (ListView) shadowOf((AlertDialog) latestDialog()).getView();
        SecurityManager saved = System.getSecurityManager();
        // While the item is clicked, a System.exit call throws SecurityException instead of ending
        // the test JVM. All other permission checks pass, and finally puts back the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            list.performItemClick(null, 0, 0);
        } finally {
            System.setSecurityManager(saved);
        }
        // The restore brings back "darkgreen" and first writes an automatic backup, making two. It
        // also schedules an alarm that starts MainActivity again.
        assertEquals("darkgreen", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_theme", null));
        assertEquals(2, MainApp.listBackups().size());
        assertTrue(MainApp.listBackups().stream().anyMatch(n -> n.startsWith("AUTO_BACKUP_BEFORE_RESTORE_")));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void themeAndBoardSizeTakeEffectWhenTheGameResumes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_instructions_on_init", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(4, MainActivity.gameView.board.size);
        // Preferences changed while the game is paused are read on resume: size 6, the classic
        // theme's status bar colour, landscape lock, and "6" as the current size.
        controller.pause();
        putPref("pref_tile_size", "6");
        putPref("pref_theme", "classic");
        putPref("pref_orientation_lock", "landscape");
        controller.resume();
        idle();
        assertEquals(6, MainActivity.gameView.board.size);
        assertEquals(0xFF96770D, controller.get().getWindow().getStatusBarColor());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals("6", PreferenceHelper.getString("pref_tile_size_current", null));
    }
}
