package com.fennevio.game2048;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("config_google_analytics_enabled", false);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void logEvent(String name) {
        if (isAnalyticsEnabled(this)) {
            Log.i("2048GAME", "event: " + name);
        }
    }

    private static File backupDir() {
        File dir = new File(appContext.getFilesDir(), "preference_backups");
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the default preferences into a backup of the given name, or of the current time when
     * the name is null. Returns the backup's name, or null when it could not be written.
     */
    public static String backupPreferences(String name) {
        if (name == null) {
            name = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());
        }
        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(appContext).getAll();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(backupDir(), name)))) {
            out.writeObject(new HashMap<>(all));
            return name;
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return null;
    }

    public static List<String> listBackups() {
        String[] names = backupDir().list();
        Arrays.sort(names);
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Replaces the default preferences with the named backup.
     */
    @SuppressWarnings("unchecked")
    public static boolean restorePreferences(String name) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(backupDir(), name)))) {
            Map<String, Object> all = (Map<String, Object>) in.readObject();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit().clear();
            for (Map.Entry<String, Object> entry : all.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
                else editor.putString(entry.getKey(), (String) value);
            }
            return editor.commit();
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return false;
    }
}
