/*
 * Serves configuration values from two sources, Firebase Remote Config and a JSON file downloaded
 * from configUrl, and a downloaded value takes precedence. getInstance creates one shared instance
 * and, on every call, may start a background download through fetchIfDue. fetchIfDue throttles
 * attempts, and the fetching flag lets only one attempt run at a time. Until a download succeeds,
 * readers see only Firebase values.
 */
package com.fennevio.game2048;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Gets remote config values
 */
class RemoteConfig {
    long lastAttemptTime;
    Context context;
    long minIntervalMs;
    JSONObject config;
    final AtomicBoolean fetching = new AtomicBoolean();
    long lastFetchTime;
    final String configUrl;
    FirebaseRemoteConfig remoteClient = FirebaseRemoteConfig.getInstance();

    private static RemoteConfig instance;

    /**
     * A null context makes the constructor throw; this is logged and null is returned. Later calls
     * reuse the first context.
     */
    public static RemoteConfig getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new RemoteConfig(context);
            }

            instance.fetchIfDue();

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        return instance;
    }

    private static String readStream(InputStream is) throws IOException {
        // \A matches only at the start of input, so the single token is the whole stream.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        is.close();
        return result;
    }

    private RemoteConfig(Context context) {
        this.context = context;

        if (context == null) {
            throw new IllegalStateException();
        }

        // Debug builds read the URL from resources and may retry every 5 seconds. Release builds
        // build an https URL from AppUtils.getHostPrefix and may retry every 10 minutes.
        this.configUrl = AppUtils.isDebugBuild(context)
                ? context.getString(R.string.debug_config_url)
                : "https://" + AppUtils.getHostPrefix() + ".gamestudio.example/rc/config.json";

        if (AppUtils.isDebugBuild(context)) {
            minIntervalMs = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
        } else {
            minIntervalMs = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
        }
    }

    private void fetchIfDue() {
        try {
            if (fetching.getAndSet(true)) {
                return;
            }

            // There are two gates: minIntervalMs since the last attempt of any outcome, and
            // fetchIntervalMs since the last success. With release settings and a
            // fetchIntervalSeconds of 3600, a failed attempt can be retried after 10 minutes, but
            // a success holds for an hour.
            final long fetchIntervalMs = StartupAlerts.fetchIntervalSeconds * 1000L;

            long now = System.currentTimeMillis();

            if (now - lastAttemptTime < minIntervalMs) {
                // Each early return releases the flag; otherwise no later fetch could start.
                fetching.set(false);
                return;
            }

            if (now - lastFetchTime < fetchIntervalMs) {
                fetching.set(false);
                return;
            }

            // Recorded before the download, so failures also count against minIntervalMs.
            lastAttemptTime = now;

            new Thread() {

                @Override
                public void run() {

                    try {
                        if (isHostReachable(configUrl)) {
                            String json = download(configUrl);

                            // Set before parsing, so a body that is not valid JSON still counts as
                            // a success for the interval while config keeps its old value.
                            lastFetchTime = System.currentTimeMillis();

                            config = new JSONObject(json);
                        }

                    } catch (Exception e) {
                        Crashlytics.logException(e);

                    } finally {
                        fetching.set(false);
                    }
                }
            }.start();

        } catch (Exception e) {
            fetching.set(false);
            Crashlytics.logException(e);
        }
    }

    // Resolves the host name via DNS to check that it is reachable
    private boolean isHostReachable(String url) {
        try {
            // Get host name
            Uri uri = Uri.parse(url);
            String hostname = uri.getHost();

            // Only a DNS lookup; no connection is made. Failures other than UnknownHostException
            // go to the thread's catch.
            InetAddress.getByName(hostname);

            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static String download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        try {
            // getInputStream throws for error statuses such as 404, so those fail before the
            // status check. The check then rejects other codes, for example 201.
            String response = readStream(conn.getInputStream());

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Server error: " + status);
            }

            return response;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A missing key and a non-numeric value such as "12a" both give 0.
     */
    public long getLong(String key) {
        String val;

        try {
            val = getString(key);

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
            return 0;
        }

        try {
            return Long.parseLong(val);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * The downloaded JSON wins. org.json's getString throws for a missing key, which leaves rValue
     * null, so the Firebase value is used instead. Numbers in the JSON come back as their text.
     */
    public String getString(String key) {

        String value = "";
        String rValue = null;

        try {
            value = remoteClient.getString(key);

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        try {
            if (config != null) {
                rValue = config.getString(key);
            }

        } catch (Exception e) {

        }

        if (rValue == null) {
            rValue = value;
        }
        return rValue;
    }

}
