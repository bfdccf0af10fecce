package com.fennevio.game2048;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about this app and the other apps on the device.
 */
public class AppUtils {
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Ads requests mark debug builds as coming from a test device.
     */
    public static boolean isTestDevice(Context context) {
        return isDebugBuild(context);
    }

    public static String getPackageName() {
        return MainApp.getAppContext().getPackageName();
    }

    /**
     * The first part of the config server's host name.
     */
    public static String getHostPrefix() {
        return "game2048";
    }

    public static String getUtmSource() {
        return getPackageName();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
