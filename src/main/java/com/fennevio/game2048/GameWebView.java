/*
 * A WebView that hosts a web page and connects it to the app. setupWebView enables JavaScript and
 * DOM storage, keeps every navigation inside the view, registers JsBridge under the name "s2j" and
 * captures the signed-in Firebase user as JSON. Java answers the page only by loading javascript:
 * URLs, which call window.onVisibilityChanged or window.onAuthToken if the page defines them. Four
 * things are gated on the current URL being https on a host in HashUtil.HOSTS: exposure of the
 * user info and the bridge actions that fetch a token or open other apps.
 */
package com.fennevio.game2048;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONObject;

public class GameWebView extends WebView {
    private boolean visible;
    private boolean attached;
    /**
     * JSON for the user who was signed in when the view was built, or null.
     */
    private String userInfoJson;
    /**
     * What the page can read through getLoggedUserInfo; recomputed at each page start.
     */
    private String loggedUserInfo;
    private ProgressDialog progressDialog;
    private LoadListener loadListener;

    public interface LoadListener {
        void onReady();
        void onClose();
    }

    public GameWebView(Context context) {
        super(context);
        setupWebView();
    }

    /**
     * Compares host names case-insensitively against each entry. A plain entry such as example.org
     * accepts example.org and a.example.org but not badexample.org, while an entry with a leading
     * dot, .example.org, accepts only subdomains. Any of these gives false: a null URL,
     * about:blank, a non-https scheme, a URL without a host (the exception is swallowed) or an
     * empty list.
     */
    private boolean isAllowedHost(String url) {
        try {
            if (url == null || url.equals("about:blank")) {
                return false;
            }

            // Get host name; only an https page can be trusted to be the host's own
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }

            for (int i = 0; i < HashUtil.HOSTS.length; i++) {
                String allowed = HashUtil.HOSTS[i];

                String hostLower = host.toLowerCase();
                String allowedLower = allowed.toLowerCase();

                boolean allow = hostLower.equals(allowedLower)
                        || (allowedLower.startsWith(".")
                            ? hostLower.endsWith(allowedLower)
                            : hostLower.endsWith("." + allowedLower));

                if (allow) {
                    return true;
                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    //Opens a market link; called from JS through gotoPlay
    public static boolean openMarketLink(Context context, String url) {

        try {
            Uri uri = Uri.parse(url);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
            return true;
        } catch (ActivityNotFoundException e) {
            String str = context.getString(R.string.market_not_found);
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static void openBrowser(Context context, String url){
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("2048GAME", "Error loading browser", e);
        }
    }

    //Sends to JS the current visibility
    private void notifyVisibilityChanged() {
        try {
            // A detached view always reports false. The boolean is spliced into the script as the
            // JS literal true or false.
            visible = isShown() && attached;
            loadUrl("javascript:if (window.onVisibilityChanged) window.onVisibilityChanged(" + visible + ")");
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    private void setupWebView() {
        try {

            this.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    try {
                        // A page outside the host list gets null even when an allowed page came
                        // before it. The decision uses whatever URL getUrl returns at this point.
                        loggedUserInfo = isOnAllowedPage() ? userInfoJson : null;
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    super.onReceivedError(view, req, rerr);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Every link loads in this same view, and returning true stops the default
                        // handling, so the WebView never hands a URL to another app by itself.
                        view.loadUrl(url);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });

            WebSettings settings = getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            // The page calls the annotated bridge methods as s2j.name(). The WebView runs them on
            // its own background thread, which is why the UI work in JsBridge is posted to the
            // main Looper.
            this.addJavascriptInterface(new JsBridge(getContext()), "s2j");

            // Built once and shared: the bridge shows and hides it, and detaching dismisses it.
            progressDialog = ViewUtils.createProgressDialog(getContext(), null, getContext().getString(R.string.loading), true, true);

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

        // A separate try, so a failure in the setup above does not stop the user info from being
        // captured.
        try {
            {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null) {
                    JSONObject result = new JSONObject();

                    result.put("uid", user.getUid());
                    result.put("name", user.getDisplayName());
                    result.put("email", user.getEmail());
                    // org.json drops a key whose value is null, so a user with no photo or no name
                    // yields JSON without that key.
                    result.put("photoUrl", user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null);

                    userInfoJson = result.toString();
                }
            }

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }

    }

    //Java class called by JS
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Null unless a user was signed in at construction and the page started on an allowed
         * host.
         */
        @JavascriptInterface
        public String getLoggedUserInfo() {
            return loggedUserInfo;
        }

        @JavascriptInterface
        public boolean isAnalyticsEnabled() {
            try {
                return MainApp.isAnalyticsEnabled(getContext());
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            return false;
        }

        /**
         * Returns the value last set by notifyVisibilityChanged; it is not recomputed.
         */
        @JavascriptInterface
        public boolean isVisible() {
            try {
                return visible;
            } catch (Exception e) {

            }
            return false;
        }

        /**
         * Not gated on the host, unlike the actions that go through runOnMainIfLoaded.
         */
        @JavascriptInterface
        public void showProgressDialog() {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.show();
                        } catch (Exception e) {

                        }
                    }
                });

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        /**
         * Nothing is returned here: the token reaches the page later through window.onAuthToken,
         * and the request is dropped when the page is not on an allowed host.
         */
        @JavascriptInterface
        public void requestAuthToken() {
            try {
                runOnMainIfLoaded(
                        new Runnable() {
                            @Override
                            public void run() {
                                getAuthToken();
                            }
                        }
                );

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        @JavascriptInterface
        public void hideProgressDialog() {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            progressDialog.hide();
                        } catch (Exception e) {

                        }
                    }
                });

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        /**
         * Runs openMarketLink with the page's url only when the page is on an allowed host.
         */
        @JavascriptInterface
        public void gotoPlay(final String url) {
            try {
                runOnMainIfLoaded(
                        new Runnable() {
                            @Override
                            public void run() {
                                openMarketLink(context, url);
                            }
                        }
                );

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        @JavascriptInterface
        public void openExternalUrl(final String url) {
            try {
                runOnMainIfLoaded(
                        new Runnable() {
                            @Override
                            public void run() {
                                openBrowser(context, url);
                            }
                        }
                );

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        @JavascriptInterface
        public boolean isPackageInstalled(String packageName) {
            try {
                return AppUtils.isPackageInstalled(getContext(), packageName);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 0 when the package is missing or the lookup fails.
         */
        @JavascriptInterface
        public int getPackageVersionCode(String packageName) {
            try {
                return getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @JavascriptInterface
        public String getPackageName() {
            try {
                return AppUtils.getPackageName();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Always returns false. onReady runs later on the main thread, and if no LoadListener is
         * set the call does nothing.
         */
        @JavascriptInterface
        public boolean ready() {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            loadListener.onReady();
                        } catch (Exception e) {

                        }
                    }
                });

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            return false;
        }

        /**
         * Same pattern as ready, for onClose.
         */
        @JavascriptInterface
        public void close() {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            loadListener.onClose();
                        } catch (Exception e) {

                        }
                    }
                });

            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
        }

        @JavascriptInterface
        public boolean log(String msg) {
            try {
                Log.i("2048GAME_WEBVIEW", msg);
            } catch (Exception e) {

            }
            return false;
        }
    }

    /**
     * The host check runs when the posted task executes, not when the bridge call arrives, so a
     * navigation in between can drop the action. A null action is ignored.
     */
    protected void runOnMainIfLoaded(final Runnable action) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (isOnAllowedPage() && action != null) {
                            action.run();
                        }
                    } catch (Exception e) {
                        Log.e("2048GAME", "Error", e);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    /**
     * Callers reach this from WebView callbacks or posted main-thread tasks, where getUrl may be
     * read.
     */
    protected boolean isOnAllowedPage() {
        return isAllowedHost(getUrl());
    }

    public void showBlankPage() {
        this.loadUrl("about:blank");
    }

    /**
     * Request auth token of the logged user
     */
    public void getAuthToken() {
        // getIdToken(true) forces a refresh instead of returning a cached token. On success the
        // page gets the token in quotes. With no user, a failed task or a failed setup it gets the
        // JS literal null, because the Java null concatenates to the text null.
        try {
            FirebaseUser user = SignInActivity.getCurrentUser();

            if (user == null) {
                loadUrl("javascript:if (window.onAuthToken) window.onAuthToken(" + null + ")");
                return;
            }

            // The completion listener runs on the main thread, where loadUrl is called.
            user.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    String idToken = task.getResult().getToken();

                                    loadUrl("javascript:if (window.onAuthToken) window.onAuthToken('" + idToken + "')");

                                } else {
                                    Log.e("2048GAME", "Error ", task.getException());

                                    loadUrl("javascript:if (window.onAuthToken) window.onAuthToken(" + null + ")");
                                }

                            } catch (Exception e) {
                                Log.e("2048GAME", "Error", e);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);

            try {
                loadUrl("javascript:if (window.onAuthToken) window.onAuthToken(" + null + ")");
            } catch (Exception e2) {
                Log.e("2048GAME", "Error", e2);
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        this.notifyVisibilityChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before notifying, so the page receives false. If dismiss throws, the
        // notification is skipped as well, since both share one try.
        this.attached = false;

        try {
            progressDialog.dismiss();
            this.notifyVisibilityChanged();
        } catch (Exception e) {

        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.notifyVisibilityChanged();
    }

    /**
     * Must be set before the page calls ready or close; otherwise those calls end in a swallowed
     * exception and do nothing.
     */
    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }
}
