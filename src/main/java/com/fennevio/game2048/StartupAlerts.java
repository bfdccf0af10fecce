/*
 * Runs a chain of startup prompts for the game screen. The constructor reads a config store,
 * starts an asynchronous Firebase Remote Config fetch, and posts showStartupAlerts one second
 * later on a Handler. That method tries the web message first, then an update check, an app
 * suggestion, a rating request and a backup reminder in that order, stopping at the first one that
 * shows a dialog. Each timed check keeps its next due time as epoch milliseconds in
 * PreferenceHelper, and every dialog is gated by canShowAlert. Static fields share the backup
 * callback and the current message view and dialog across instances.
 */
package com.fennevio.game2048;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class perform different checking procedures at app startup.
 */
//-----------------
public class StartupAlerts {
    /**
     * Static, so each new instance overwrites it: 10 seconds in debug builds and 3600 otherwise.
     * It is the cache expiration passed to fetch.
     */
    static long fetchIntervalSeconds = 3600;
    Context context;
    /**
     * The store that every instance config getter reads. If getInstance throws, it stays null, and
     * later getters throw inside their callers' try blocks, where the error is logged.
     */
    RemoteConfig configStore;
    /**
     * Used here only to fetch and activate values. The startup checks read through configStore
     * instead.
     */
    FirebaseRemoteConfig remoteConfig;
    //-----------------------
    public StartupAlerts(Context context) {
        //-----------------
        this.context = context;

        // Remote Config
        //-----------------
        try {
            configStore = RemoteConfig.getInstance(context);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        //-----------------
        try {
            // TimeUnit.SECONDS.convert(1, HOURS) yields 3600, and converting 10 seconds to seconds
            // leaves 10, so debug builds refetch far more often.
            if (AppUtils.isDebugBuild(context)) {
                fetchIntervalSeconds = TimeUnit.SECONDS.convert(10, TimeUnit.SECONDS);
            } else {
                fetchIntervalSeconds = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
            }
            FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            // Developer mode is off, so the fetch interval above is what limits how often values
            // are refreshed.
            FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.setDeveloperModeEnabled(false).build();

            // Get Remote Config instance.
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfigSettings(configSettings);
            // Defaults from the XML resource answer reads until a fetched set is activated.
            remoteConfig.setDefaults(R.xml.remote_config_defaults);

            // The fetch completes asynchronously. The startup checks run after a fixed one-second
            // delay rather than after this callback, so they may see defaults or values activated
            // in an earlier session.
            remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(new OnCompleteListener<Void>() {
                //-------------------------------------
                @Override
                public void onComplete(Task<Void> task) {
                    //-------------------------------------
                    try {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                        } else {
                            // A failed fetch is only logged, and nothing here retries it.
                            Log.e("2048GAME", "Error", task.getException());
                        }
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        //-------------------------------------
        try {
            // A Handler built without a Looper argument binds to the calling thread's Looper. On a
            // thread without one, this throws and is logged, and no startup alert runs.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                //-------------------------------------
                @Override
                public void run() {
                    //-------------------------------------
                    try {
                        // Runs 1000 ms after construction, which gives the activity and the fetch
                        // a moment before any dialog appears.
                        showStartupAlerts();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private long getConfigLong(String key) {
        //-------------------------------------------------------------
        return configStore.getLong(key);
    }
    //-------------------------------------------------------------
    static Runnable backupAction;
    /**
     * Stores now plus the given number of days as the next backup reminder time. For example, 7
     * gives a value one week ahead. Calendar.DATE adds calendar days.
     */
    public static void scheduleBackup(int daysFromNow) {
        //-------------------------------------------------------------
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromNow);
        // Despite its name, this key holds the next due time that checkCloudBackup compares
        // against the current time.
        PreferenceHelper.setLong("pref_last_dt_cloud_backup", cal.getTimeInMillis());
    }
    //-------------------------------------------------------------
    public void setBackupAction(Runnable backupAction_) {
        //-------------------------------------------------------------
        backupAction = backupAction_;
    }
    //-------------------------------------------------------------
    private synchronized void showBackupDialog(final Context context) {
        //-------------------------------------------------------------
        try {
            // The dialog body is a scrollable view built from a string resource.
            ScrollView scrollView = ViewUtils.createScrollViewFromResource(context, R.string.alert_backup_text);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(scrollView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                //-------------------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------------------
                    try {
                        // The reminder is pushed 7 days ahead before the callback runs, so the
                        // next due time moves even if the backup action throws.
                        postponeBackup();
                        backupAction.run();
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                //-------------------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-----------------------------------------------
                    try {
                        // Cancel only postpones the reminder by a week, the same delay as OK.
                        postponeBackup();
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });

            // The dialog is not cancelable, so the back key cannot close it and one of the two
            // buttons must be chosen.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private static long getGlobalConfigLong(String key) {
        //-------------------------------------------------------------
        return RemoteConfig.getInstance(MainApp.getAppContext()).getLong(key);
    }
    //-------------------------------------------------------------
    static Dialog messageDialog;
    /**
     * Static, so clearMessageView on any instance reaches the view and dialog created earlier. It
     * is set to null when no message URL is configured.
     */
    static GameWebView messageView;
    //-------------------------------------
    private void collectSuggestions(List<String> possibleSuggestions, String csvList) {
        //-------------------------------------
        try {
            // The limit is read once per list. If configStore is null, this throws and the whole
            // list is skipped.
            int alertCountLimit = getMaxSuggestionAlertCount();

            // Entries are split on commas and trimmed, and blank ones are skipped: "a.b, ,c.d"
            // yields "a.b" and "c.d".
            String[] names = csvList.split(",");
            for (String name : names) {
                name = name.trim();
                if (!name.isEmpty()) {
                    // Dots become underscores in the key, so "com.x.y" maps to
                    // "app_com_x_y_already_installed". Once set, this flag skips the package
                    // lookup on every later run.
                    String pref_already_installed_key = "app_" + name.replaceAll("\\.", "_") + "_already_installed";
                    if (PreferenceHelper.getBoolean(pref_already_installed_key, false))
                        continue;
                    if (AppUtils.isPackageInstalled(context, name)) {
                        // The installed state is cached permanently, so a later uninstall does not
                        // make the app eligible again.
                        PreferenceHelper.setBoolean(pref_already_installed_key, true);
                        continue;
                    }

                    String pref_already_suggested_count_key = "app_" + name.replaceAll("\\.", "_") + "_already_suggested_count";
                    int count = PreferenceHelper.getInt(pref_already_suggested_count_key, 0);
                    // Because the test is <=, a limit of 2 lets counts 0, 1 and 2 pass, so an app
                    // can be accepted three times before it drops out.
                    if (count <= alertCountLimit) {
                        // Nothing removes duplicates, so an app named in both the global and
                        // country lists is added twice and is more likely to come first after the
                        // shuffle.
                        possibleSuggestions.add(name);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------
    public static void postponeBackup() {
        //-----------------------------------------------------------
        StartupAlerts.scheduleBackup(7);
    }
    //-------------------------------------
    public static int getAdFullscreenDelayMinutes() {
        //----------------------------------------------------------
        return (int) StartupAlerts.getGlobalConfigLong("ad_fullscreen_delay_minutes");
    }
    //-------------------------------------
    public static int getSplashLuminosityPercentage() {
        //----------------------------------------------------------
        return (int) StartupAlerts.getGlobalConfigLong("splash_background_luminosity_percentage");
    }
    //-------------------------------------------------------------
    private static synchronized void showRateDialog(final Context context) {
        //-------------------------------------------------------------
        try {
            // The rating dialog text also comes from a scrollable string resource.
            ScrollView scrollView = ViewUtils.createScrollViewFromResource(context, R.string.rate_message);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 7);
            // The next due time is written before the dialog shows, so if the app closes while the
            // dialog is up, the prompt returns in 7 days rather than at the next start.
            PreferenceHelper.setLong("dtRateAlert", cal.getTimeInMillis());

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(scrollView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                //-------------------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------------------
                    try {
                        // Both -1 here and -2 for "never" fail checkRateAlert's > 0 test and, not
                        // being 0, are never rescheduled, so the prompt stops for good.
                        PreferenceHelper.setLong("dtRateAlert", -1);
                        openMarket(context, AppUtils.getPackageName());
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                //-------------------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------------------
                    try {
                        // Cancel pushes the prompt another 7 days from the moment of the click.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, 7);
                        PreferenceHelper.setLong("dtRateAlert", cal.getTimeInMillis());
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
            builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                //-------------------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------------------
                    try {
                        // Marks the user's refusal with its own negative value, which stops the
                        // prompt the same way as -1.
                        PreferenceHelper.setLong("dtRateAlert", -2);
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private static void openMarket(Context context, String appPackageName) {
        //-------------------------------------------------------------
        try {
            // Opens the store page for the package with a referrer. Inside it, = and & are
            // percent-encoded as %3D and %26 so that utm_source, utm_medium and utm_campaign stay
            // inside one referrer parameter.
            Uri uri = Uri.parse("market://details?id=" + appPackageName + "&referrer=utm_source%3D" + AppUtils.getUtmSource() + "%26utm_medium%3Dalert%26utm_campaign%3Dalert");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK allows starting the activity from a non-Activity context such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // Shows a toast when no app can handle the market URI.
                Toast.makeText(context, context.getResources().getString(R.string.market_not_found), Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private void showStartupAlerts() {
        //-------------------------------------------------------------
        try {
            // The web message's result is ignored, so it never stops the chain, and its dialog can
            // appear alongside one of the dialogs below.
            showMessageAlert();
            //-------------------------------------------------------------
            if (checkVersion())
                return;
            //-------------------------------------------------------------
            if (showNewAppsSuggestion())
                return;
            //-------------------------------------------------------------
            if (checkRateAlert())
                return;
            //-------------------------------------------------------------
            if (checkCloudBackup())
                return;
        }
        catch(Exception e) {
            // Any exception ends the whole chain for this start.
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private void showMessageAlert() {
        //-------------------------------------------------------------
        try {
            //-------------------------------------------------------------
            if (!canShowAlert())
                return;

            //-------------------------------------------------------------
            String messageUrl = getMessageUrl();
            //------------------------
            if (messageUrl == null || messageUrl.trim().isEmpty()) {
                // With no URL, the static reference is dropped, so later clearMessageView calls do
                // nothing.
                messageView = null;
                return;
            }

            //-------------------------------------------------------------
            clearMessageView();

            // A fresh view is created after clearMessageView has blanked and detached the previous
            // one.
            messageView = new GameWebView(context);
            messageView.setLoadListener(new GameWebView.LoadListener() {
                //-------------------------------------------------------------
                @Override
                public void onClose() {
                    //-------------------------------------------------------------
                    try {
                        // Called from the view itself, so the page can close its own dialog.
                        if (messageDialog != null) {
                            messageDialog.dismiss();
                        }
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
                //-------------------------------------------------------------
                @Override
                public void onReady() {
                    //-------------------------------------------------------------
                    try {
                        // The gate is checked again because loading may finish after the activity
                        // has stopped allowing alerts. A page that never reports ready never shows
                        // a dialog.
                        if (canShowAlert()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(messageView);
                            // show() returns the dialog, which is stored so that onClose and
                            // hideMessageView can dismiss it later.
                            messageDialog = builder.show();
                        }
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });

            // Loading starts here, and onReady or onClose fire later through the listener set
            // above.
            messageView.loadUrl(messageUrl);
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    private boolean showNewAppsSuggestion() {
        //-------------------------------------------------------------
        try {
            //-------------------------------------------------
            long now = System.currentTimeMillis();
            // A value of 0 means no due time has been stored yet.
            long dtNewAppsSuggestionAlert = PreferenceHelper.getLong("dtNewAppsSuggestionAlert", 0L);
            int days = getSuggestionDaysInterval();
            //-------------------------------------------------
            if (dtNewAppsSuggestionAlert == 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, days);
                PreferenceHelper.setLong("dtNewAppsSuggestionAlert", cal.getTimeInMillis());
            }

            //-------------------------------------------------
            if (dtNewAppsSuggestionAlert <= 0 || dtNewAppsSuggestionAlert > now)
                return false;

            List<String> possibleSuggestions = new ArrayList<>();

            //---------------------------
            String csvList = getNewAppsSuggestion();
            // The global list is read first, then the country-specific one, and both feed the same
            // candidate list.
            if (csvList != null && csvList.trim().length() > 0) {
                //---------------------------
                collectSuggestions(possibleSuggestions, csvList);
            }
            //---------------------------
            String localizedCsvList = getLocalizedNewAppsSuggestion();
            if (localizedCsvList != null && localizedCsvList.trim().length() > 0) {
                collectSuggestions(possibleSuggestions, localizedCsvList);
            }

            if (AppUtils.isDebugBuild(context)) {
              Log.i("2048GAME", "Possible Suggestions: " + possibleSuggestions.toString());
            }
            // Returns false when every candidate is installed or over its limit, so the chain
            // continues.
            if (possibleSuggestions.isEmpty()) {
                return false;
            }

            //---------------------------
            Collections.shuffle(possibleSuggestions);
            // The last suggested app is dropped, with each copy of it, only when another candidate
            // remains, so a single candidate can repeat.
            if (new HashSet<>(possibleSuggestions).size() > 1) {
                // When the stored name is null or absent from the list, nothing is removed.
                String lastSuggested = PreferenceHelper.getString("app_last_suggested_name", null);
                if (possibleSuggestions.contains(lastSuggested)) {
                    possibleSuggestions.removeAll(Collections.singleton(lastSuggested));
                }
            }
            //---------------------------
            final String app = possibleSuggestions.get(0);
            //-------------------------------------------------
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.new_apps_suggestion_dialog_title));
            builder.setMessage(Html.fromHtml(context.getString(R.string.new_apps_suggestion_dialog_text)));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                //-------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------
                    try {
                        // The shown count and the last suggested name change only on OK, so
                        // declining neither uses up an app's limit nor blocks it from coming next.
                        String pref_already_suggested_count_key = "app_" + app.replaceAll("\\.", "_") + "_already_suggested_count";
                        int count = PreferenceHelper.getInt(pref_already_suggested_count_key, 0);
                        PreferenceHelper.setInt(pref_already_suggested_count_key, count + 1);
                        PreferenceHelper.saveString("app_last_suggested_name", app);
                        //-----------------------------------------------
                        Calendar cal = Calendar.getInstance();
                        // Accepting and declining both push the next suggestion the same
                        // configured number of days ahead.
                        cal.add(Calendar.DATE, days);
                        PreferenceHelper.setLong("dtNewAppsSuggestionAlert", cal.getTimeInMillis());
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                    //-----------------------------------------------
                    try {
                        // Opens the store page of the suggested package rather than this app.
                        openMarket(context, app);
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                //-------------------------------------------------
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    //-------------------------------------------------
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, days);
                        PreferenceHelper.setLong("dtNewAppsSuggestionAlert", cal.getTimeInMillis());
                        dialog_.dismiss();
                    }
                    catch(Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });

            //-------------------------------------------------
            if (canShowAlert()) {
                // If the gate is closed, nothing is shown and the due time is not moved, so the
                // suggestion is tried again at the next start.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        }
        //-------------------------------------------------
        catch(Exception e) {
          // This catch logs at info level, and the method then returns false.
          Log.i("2048GAME", "Error", e);
        }
        //-------------------------------------------------
        return false;
    }
    //-------------------------------------------------------------
    private boolean checkVersion() {
        //-------------------------------------------------------------
        try {

            //-------------------------------------------------------------
            // check version code
            //-------------------------------------------------------------
            int minVersionCode = getMinVersionCode();
            // Both values come from config, and 0 or below disables the matching check.
            int lastVersionCode = getLastVersionCode();
            //------------------------
            if (AppUtils.isDebugBuild(context)) {
                Log.i("2048GAME", "LAST_VERSION: " + lastVersionCode);
                Log.i("2048GAME", "MIN_VERSION_CODE: " + minVersionCode);
            }
            //------------------------
            int versionCode = AppUtils.getVersionCode(context);
            //------------------------
            if (minVersionCode > 0 && versionCode < minVersionCode) {
                //------------------------
                if (!canShowAlert())
                    return false;
                // The only button opens the store and, for an Activity context, finishes it, so
                // the game cannot be used on this version.
                showMessageDialog(context.getString(R.string.new_version_available_hard_dialog_title), context.getString(R.string.new_version_available_hard_dialog_text), new Runnable() {
                    @Override
                    public void run() {
                        //------------------------
                        try {
                            openMarket(context, AppUtils.getPackageName());
                            if (context instanceof Activity)
                                ((Activity) context).finish();
                        }
                        catch(Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                    }
                });
                // Returns true even though the dialog only closes by leaving, which stops every
                // later check.
                return true;
            }
            else if (lastVersionCode > 0 && versionCode < lastVersionCode) {
                // The soft update returns false when it is not due or the gate is closed, and the
                // chain then continues.
                return showSoftUpdateDialog();
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return false;
    }
    //-------------------------------------------------------------
    private boolean canShowAlert() {
        //-------------------------------------------------------------
        try {
            // Only the game activity decides whether alerts may be shown
            if (this.context != null && this.context instanceof GameActivity) {
                // The GameActivity decides, for example by its own state, whether a dialog may
                // appear now.
                return ((GameActivity) this.context).isAlertAllowed();
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        // Any other context type, or an exception, blocks all alerts.
        return false;
    }
    //-------------------------------------------------------------
    protected void showMessageDialog(String title, String message, final Runnable action) {
      //-------------------------------------------------------------
        try {
            // The message is parsed as HTML, and the dialog is not cancelable, so the single OK
            // button is the only way out.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        //-------------------------------------
                        @Override
                        public void onClick(DialogInterface dialog_, int which) {
                            //-----------------------------------------------------
                            try {
                                // A null action is allowed, and the AlertDialog button dismisses
                                // the dialog after the click either way.
                                if (action != null)
                                    action.run();
                            }
                            catch(Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                        }
                    }).show();
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    public final boolean showSoftUpdateDialog() {
        //------------------------
        try {
            long now = System.currentTimeMillis();
            long dtNewVersionAlert = PreferenceHelper.getLong("dtNewVersionAlert", 0L);
            // A due time in the future means the user was shown this recently, so it skips.
            if (dtNewVersionAlert > now)
                return false;
            //-------------------------------------------------------------
            if (dtNewVersionAlert == 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                PreferenceHelper.setLong("dtNewVersionAlert", cal.getTimeInMillis());
            }
            //------------------------
            if (canShowAlert()) {
              showMessageDialog(context.getString(R.string.new_version_available_soft_dialog_title), context.getString(R.string.new_version_available_soft_dialog_text), new Runnable() {
                    @Override
                    public void run() {
                        //-----------------------------------------
                        try {
                            //-----------------------------------------
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DATE, 1);
                            // Tapping OK pushes the next reminder one day ahead before opening the
                            // store. If the app closes without a tap, a past due time shows the
                            // dialog again at the next start.
                            PreferenceHelper.setLong("dtNewVersionAlert", cal.getTimeInMillis());
                            //------------------------
                            openMarket(context, AppUtils.getPackageName());
                        }
                        catch(Exception e) {
                            Log.e("2048GAME", "Error", e);
                        }
                    }
                });
                //------------------------
                return true;
            }

            // The dialog was not shown because the gate is closed, so the chain continues.
            return false;
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        //------------------------
        return false;
    }
    //-------------------------------------------------------------
    public boolean checkCloudBackup() {
        //------------------------
        try {
            // Does nothing until setBackupAction has stored a callback in the shared static field.
            if (backupAction == null)
                return false;
            //------------------------
            long now = System.currentTimeMillis();
            //------------------------
            long dtCloudBackupAlert = PreferenceHelper.getLong("pref_last_dt_cloud_backup", 0L);
            //------------------------
            if (dtCloudBackupAlert == 0)
                scheduleBackup(2);
            //------------------------
            if (dtCloudBackupAlert >0 && dtCloudBackupAlert <= now) {
                // On first run a 0 only schedules the reminder 2 days ahead, and the local 0 fails
                // this test. Once due, the reminder is pushed 7 days before showing, so even an
                // ignored dialog appears at most weekly.
                if (canShowAlert()) {
                    postponeBackup();
                    //------------------------
                    showBackupDialog(context);
                    //------------------------
                    return true;
                }
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        //------------------------
        return false;
    }
    //-------------------------------------------------------------
    public boolean checkRateAlert() {
        //------------------------
        try {
            long now = System.currentTimeMillis();
            long dtRateAlert = PreferenceHelper.getLong("dtRateAlert", 0L);
            // The first run stores tomorrow, but the local value is still 0 and fails the > 0
            // test, so the first rating prompt appears a day later.
            if (dtRateAlert == 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                PreferenceHelper.setLong("dtRateAlert", cal.getTimeInMillis());
            }

            if (dtRateAlert > 0 && dtRateAlert <= now) {
                if (canShowAlert()) {
                    // showRateDialog itself pushes the next prompt 7 days ahead before showing.
                    showRateDialog(context);
                    return true;
                }
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return false;
    }
    //-------------------------------------------------------------
    public int getSuggestionDaysInterval() {
        //--------------------------------------------
        return (int) getConfigLong("new_apps_suggestion_days_interval");
    }
    //-------------------------------------
    public long getMaxBackupSlots() {
        //-------------------------------------
        return getConfigLong("max_backup_slots");
    }
    //-------------------------------------------------------------
    public int getLastVersionCode() {
        //--------------------------------------------
        return (int) getConfigLong("last_version_code");
    }
    //-------------------------------------------------------------
    public int getMinVersionCode() {
        //--------------------------------------------
        return (int) getConfigLong("min_version_code");
    }
    //-------------------------------------------------------------
    public String getNewAppsSuggestion() {
        //--------------------------------------------
        return getConfigString("new_apps_suggestion");
    }
    //-------------------------------------------------------------
    public String getLocalizedNewAppsSuggestion() {
        //--------------------------------------------
        Locale loc = Locale.getDefault();
        String country = loc.getCountry().toLowerCase();
        // The country code is lowercased into a key prefix: a default locale with country FR reads
        // "fr_new_apps_suggestion", and an empty country reads "_new_apps_suggestion".
        return getConfigString(country + "_new_apps_suggestion");
    }
    //--------------------------------------------
    private String getConfigString(String key) {
        //--------------------------------------------
        return configStore.getString(key);
    }
    //-------------------------------------------------------------
    public int getMaxSuggestionAlertCount() {
        //--------------------------------------------
        return (int) getConfigLong("new_apps_suggestion_max_app_alert_count");
    }
    //-------------------------------------------------------------
    public String getMessageUrl() {
        //--------------------------------------------
        return getConfigString("url_messagito");
    }
    //-------------------------------------------------------------
    private void hideMessageView() {
        //-------------------------------------------------------------
        try {
            // The view is detached from its parent ViewGroup so that it is no longer attached to a
            // layout once its dialog is dismissed.
            ViewParent parent_ = messageView.getParent();
            if (parent_ != null && parent_ instanceof ViewGroup) {
                //-------------------------------------------------------------
                ViewGroup parent = (ViewGroup) parent_;
                parent.removeView(messageView);
            }

            if (messageDialog != null)
                messageDialog.dismiss();
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
    //-------------------------------------------------------------
    public void clearMessageView() {
        //-------------------------------------------------------------
        try {
            // The null check keeps hideMessageView from running without a view. The page is
            // blanked before the view is detached and its dialog dismissed.
            if (messageView != null) {
                //-------------------------------------------------------------
                messageView.showBlankPage();
                //-------------------------------------------------------------
                hideMessageView();
            }
        }
        catch(Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }
}
