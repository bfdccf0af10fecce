/*
 * Shows a preference-based settings screen inside a fragment. On back press it tries to show an
 * interstitial ad before closing. The fragment loads the preference XML and wires its entries:
 * policy links, Firebase sign-out, the ads-personalisation switch, a version title, and a feedback
 * e-mail. It drops the sync category when no user is signed in and the personalisation entry
 * outside the EEA. Tapping the version entry enough times sets a stored maintenance flag. When
 * that flag is already set as the fragment is created, it adds local backup and restore entries. A
 * restore relaunches the app through restartApp.
 */
package com.fennevio.game2048;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Created in onCreate; its focus-driven pause and resume and the back-press ad all go through
     * this one instance.
     */
    public InterstitialManager adManager;
    /**
     * Static tap counter for the version entry. Reset to 0 each time the fragment is created.
     */
    static int tapCount;
    static Dialog restoreDialog;
    /**
     * Used only when an ad opens, to paint the window behind the hidden content. It stays null if
     * the ThemeColors constructor threw in onCreate.
     */
    ThemeColors theme;
    View contentView;

    /**
     * Relaunches the app. It schedules MainActivity to start one second from now, then ends the
     * current process so the relaunch starts fresh and rereads restored preferences.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
     */
    public static void restartApp(Context callerContext) {
        try {
            int PENDING_INTENT_ID = 123456;
            PendingIntent pendingIntent = PendingIntent.getActivity(callerContext, PENDING_INTENT_ID,
                    new Intent(callerContext, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) callerContext.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            // Runs only after the alarm is set. If anything above throws, the exception is logged
            // and the process keeps running.
            System.exit(0);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    public void onBackPressed() {
        // tryShow returns true when it takes over showing an ad; the activity then closes from
        // onAdClosed instead. When it returns false, the normal back handling below runs at once.
        if (!adManager.tryShow(InterstitialManager.AdPlacement.GENERIC, new InterstitialManager.AdCallback() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                try {
                    // Hides the settings list and fills the window with the theme background, so
                    // nothing of the settings shows while the ad is open.
                    getWindow().setBackgroundDrawable(new ColorDrawable(theme.backgroundColor()));
                    contentView.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }

            @Override
            public void onAdClosed() {
                try {
                    finish();
                } catch (Exception e) {
                    Log.e("2048GAME", "Error", e);
                }
            }

            @Override
            public void onBeforeShow() {
            }
        })) {
            // Reached only when no ad was shown.
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        // Created after the fragment transaction is committed; nothing in the fragment reads this
        // field.
        adManager = new InterstitialManager(SettingsActivity.this);
        try {
            theme = new ThemeColors(this);
            // Looked up here so onAdOpened can hide it later; it is forced visible in case an
            // earlier ad hid it.
            contentView = findViewById(android.R.id.content);
            contentView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Ads are resumed and paused with window focus.
            if (hasFocus)
                adManager.resume();
            else
                adManager.pause();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Removes the sync category from the root screen. It runs when nobody is signed in, and
         * again right after sign-out so the category disappears without reopening settings.
         */
        private void removeSyncCategory() {
            Preference syncCategory = findPreference("pref_sync_cat");
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(syncCategory);
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);
            try {
                Preference aboutPrivacyPolicyPreference = findPreference("pref_privacy_policy_view");
                aboutPrivacyPolicyPreference
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                GameWebView.openBrowser(getActivity(), "http://privacy.studio.example");
                                return true;
                            }
                        });
                Preference aboutTermsOfService = findPreference("pref_privacy_terms_of_service");
                aboutTermsOfService
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                GameWebView.openBrowser(getActivity(), "http://tos.studio.example");
                                return true;
                            }
                        });
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            try {
                if (!SignInActivity.isSignedIn()) {
                    removeSyncCategory();
                } else {
                    findPreference("pref_logout")
                            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference arg0) {
                                    // Sign-out happens before the category is removed, so the
                                    // screen matches the new signed-out state.
                                    FirebaseAuth.getInstance().signOut();
                                    removeSyncCategory();
                                    return true;
                                }
                            });
                }
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            boolean isEEA = false;
            try {
                ConsentInformation consentInformation = ConsentInformation
                        .getInstance(getActivity());
                // True inside the EEA and also when the location is unknown. Only a definite
                // non-EEA answer removes the personalisation entry.
                isEEA = consentInformation.isRequestLocationInEeaOrUnknown();

                if (!isEEA) {
                    Preference personalisedAdsPreference =
                            findPreference("pref_config_google_ads_personalisation_opt_out");
                    // The entry lives in the general category, not on the root screen, so it must
                    // be removed from that category.
                    PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_general");
                    // Remove personalisedAdsPreference
                    category.removePreference(personalisedAdsPreference);
                }
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            final Preference appVersionPreference = findPreference("pref_app_version");
            // Captured as final so the feedback click handler below can put it in the mail
            // subject.
            final String appVersion = AppUtils.getVersionName(getActivity());
            try {
                String title = "V. " + appVersion;
                // For a signed-in user the title also gets ", u: " plus the value returned by
                // getUid() on the current user.
                title += SignInActivity.isSignedIn() ? (", u: " + SignInActivity.getCurrentUser().getUid()) : "";
                appVersionPreference.setTitle(title);
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            // Read only when the fragment is created. A flag set by the tap handler below takes
            // effect the next time settings is opened.
            if (PreferenceHelper.getBoolean("pref_maintenance_mode", false)) {
                Preference button = new Preference(getActivity());
                button.setTitle("Save local backup");
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // A null argument lets the backup method pick the name. It returns the
                            // new backup's id, or null on failure, which selects one of the two
                            // toasts.
                            String backupId = MainApp.backupPreferences(null);

                            Toast t = (backupId != null) ?
                                    Toast.makeText(getActivity(), "Create local backup: " + backupId, Toast.LENGTH_LONG) :
                                    Toast.makeText(getActivity(), "Could not create local backup.", Toast.LENGTH_LONG);
                            t.show();
                        } catch (Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                        return true;
                    }
                });
                Preference buttonRestore = new Preference(getActivity());
                buttonRestore.setTitle("Restore local backup");
                buttonRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            List<String> backups = MainApp.listBackups();

                            // With an empty list no dialog is built, only the toast.
                            if (backups.isEmpty()) {
                                Toast.makeText(getActivity(), "There are no backups to restore.", Toast.LENGTH_LONG).show();
                                return true;
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, backups);
                            ListView listView = new ListView(getActivity());
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // position indexes the same list the adapter shows, so it
                                    // picks the tapped backup name.
                                    String selectedBackup = backups.get(position);

                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
                                    String backupId = sdf.format(new Date());

                                    // The current preferences are saved under a timestamped name
                                    // (day-month-year-hour-minute-second) before the restore
                                    // overwrites them. The state being replaced can then be
                                    // restored later from the same list.
                                    MainApp.backupPreferences("AUTO_BACKUP_BEFORE_RESTORE_" + backupId);
                                    MainApp.restorePreferences(selectedBackup);

                                    Log.i("2048GAME", "Backup restored " + selectedBackup + ". System is restarting.");
                                    if (restoreDialog != null) {
                                        restoreDialog.dismiss();
                                        restoreDialog = null;
                                    }
                                    // Restarting is the last step, so the restored preferences are
                                    // loaded by a new process.
                                    restartApp(getActivity());
                                }
                            });

                            // Kept in a static field so the item-click handler and the cancel
                            // button can dismiss it. It is cleared to null however it closes.
                            restoreDialog = new AlertDialog.Builder(getActivity())
                                    .setView(listView)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            restoreDialog = null;
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            restoreDialog = null;
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(button);
                getPreferenceScreen().addPreference(buttonRestore);
            }
            // Taps 1 to 50 only count up. The 51st tap sees 50, so it shows the toast and sets the
            // flag. The counter then passes 50 and the toast does not repeat until the fragment is
            // created again.
            tapCount = 0;
            appVersionPreference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            try {
                                if (tapCount == 50) {
                                    Toast.makeText(getActivity(), "*** maintenance mode ***", Toast.LENGTH_LONG).show();
                                    PreferenceHelper.setBoolean("pref_maintenance_mode", true);
                                }
                                tapCount++;
                            } catch (Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                            return true;
                        }
                    });
            findPreference("pref_app_feedback")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            try {
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
                                // Uri.encode escapes the spaces in the subject, which carries the
                                // version string.
                                emailIntent.setData(Uri.parse(
                                        "mailto:" + "feedback@studio.example" + "?subject=" +
                                                Uri.encode("2048 Feedback " +
                                                        appVersion)));

                                try {
                                    startActivity(emailIntent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "E-mail: " + "feedback@studio.example", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                            return true;
                        }
                    });
        }
    }
}
