/*
 * Launches the game as a Trusted Web Activity and, once per install, carries an old account secret
 * from the app's own WebView storage into the browser. On first run, readOldAccount asks a hidden
 * WebView for the key. Every outcome (script result, timeout or WebView failure) goes through
 * finishRead, which falls back to the LevelDB scan, saves the result and launches. getLaunchingUrl
 * then puts the saved secret in the URL fragment for a limited number of launches per browser,
 * counted under the package that provider() picks.
 */
package com.valmerio.empiresatwar;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.SessionStore;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Single TWA launcher activity.
 *
 * Migration: the old account lives in the WebView's private storage ("eaw.device" in
 * localStorage). On first run we read it via a throwaway WebView (or the leveldb files) and,
 * on the first launches per browser, put it in the fragment of the launch URL.
 */
public class MainActivity extends LauncherActivity {

    static final String TAG = "BanneronTWA";
    /**
     * Used as the WebView base URL so the page sees this origin's localStorage, as the marker for
     * the LevelDB scan, and as the launch URL.
     */
    static final String ORIGIN = "https://game.example";

    // Number of launches per browser that still carry the migration handover.
    private static final int MIGRATE_LAUNCHES = 3;
    private static final String PREFS = "eaw.twa";
    /**
     * Set once a read ends, found or not, so later starts skip the read and launch at once.
     */
    private static final String K_CHECKED = "migrate2.checked";
    private static final String K_SECRET = "migrate2.secret";
    /**
     * Prefix; the browser package is appended, e.g. migrate2.left:com.android.chrome, so each
     * browser has its own countdown.
     */
    private static final String K_LEFT = "migrate2.left:";

    // Timeout on the WebView read.
    private static final long READ_TIMEOUT_MS = 4000L;

    private static final List<String> CHROMES = Arrays.asList(
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary");

    private SharedPreferences prefs;
    // one-shot: every "finished" path crosses finishRead(); true ensures a single launch
    private boolean readDone = false;
    private WebView reader;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long t0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        t0 = SystemClock.uptimeMillis();
        // prefs is set before super.onCreate so that shouldLaunchImmediately, if the base class
        // asks it there, sees the stored flag.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        // Already launched (finishing) or migration already checked: nothing to read.
        if (isFinishing() || prefs.getBoolean(K_CHECKED, false)) return;
        readOldAccount();
    }

    /** LauncherActivity fast-path: launch only when there's nothing to read first. */
    @Override
    protected boolean shouldLaunchImmediately() {
        return prefs == null || prefs.getBoolean(K_CHECKED, false);
    }

    /** Reads the "eaw.device" key from the origin's localStorage via a transient WebView,
     *  with a hard timeout so we don't stay on the splash if the page doesn't return. */
    private void readOldAccount() {
        // Posted before the WebView is built so the timeout is already pending. finishRead cancels
        // it on whichever path ends first.
        main.postDelayed(() -> finishRead(null, "timeout"), READ_TIMEOUT_MS);
        try {
            reader = new WebView(this);
            WebSettings s = reader.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true); // localStorage read
            reader.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The script yields '' for a missing key or a storage error. unquoteJs turns
                    // that into null, which sends finishRead to the LevelDB fallback.
                    view.evaluateJavascript(
                            "(function(){try{return localStorage.getItem('eaw.device')||''}catch(e){return ''}})()",
                            raw -> finishRead(LegacyStorage.unquoteJs(raw), "webview"));
                }
            });
            // baseURL = ORIGIN: the page shares the origin's localStorage.
            reader.loadDataWithBaseURL(ORIGIN + "/",
                    "<!doctype html><title>.</title>", "text/html", "utf-8", null);
        } catch (Throwable t) {
            // Robustness: don't break the launch over migration (e.g. no WebView component).
            Log.w(TAG, "migration: WebView unavailable: " + t);
            finishRead(null, "no webview");
        }
    }

    private void finishRead(String value, String source) {
        // The timeout, the page callback and the error path can each arrive; only the first gets
        // through.
        if (readDone) return;
        // Fallback: nothing from the WebView → scan the WebView's leveldb files directly.
        if (!LegacyStorage.validSecret(value)) {
            // This also runs after a timeout, so a slow WebView still gets the file scan, logged
            // as e.g. timeout+leveldb.
            String s = LegacyStorage.scan(new File(getApplicationInfo().dataDir,
                    "app_webview/Default/Local Storage/leveldb"), ORIGIN);
            if (LegacyStorage.validSecret(s)) {
                source = source + "+leveldb";
                value = s;
            }
        }
        readDone = true;
        // Clears the pending timeout; the null token removes every callback queued on this
        // handler.
        main.removeCallbacksAndMessages(null);
        if (reader != null) {
            try { reader.destroy(); } catch (Throwable ignore) {}
            reader = null;
        }
        SharedPreferences.Editor e = prefs.edit().putBoolean(K_CHECKED, true);
        // With no valid value no secret is stored, so getLaunchingUrl adds no fragment.
        if (LegacyStorage.validSecret(value)) e.putString(K_SECRET, value);
        e.commit(); // commit: the migration decision must be on disk before launching
        Log.i(TAG, "migration: old account " + (LegacyStorage.validSecret(value) ? "found" : "none")
                + " (" + source + ") in " + (SystemClock.uptimeMillis() - t0) + " ms");
        // If the activity is already finishing there is no launch, but the checked flag stays
        // saved.
        if (!isFinishing()) launchTwa();
    }

    @Override
    protected TrustedWebActivityDisplayMode getDisplayMode() {
        // Sticky immersive fullscreen, laid out into the display cutout on short edges.
        return new TrustedWebActivityDisplayMode.ImmersiveMode(true,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    // --- browser selection: prefer a Chrome channel (launched with a token store);
    //     any other browser goes through the default path. ---
    private String chrome() {
        try {
            return CustomTabsClient.getPackageName(this, CHROMES, true);
        } catch (Exception e) { return null; }
    }

    private String provider; // cache

    private String provider() {
        // Resolved once and cached. The empty string marks that no browser was found, so later
        // calls skip the search.
        if (provider == null) {
            String p = chrome();
            if (p != null && CHROMES.contains(p)) {
                provider = p;
            } else {
                try {
                    provider = TwaProviderPicker.pickProvider(getPackageManager()).provider;
                } catch (Exception e) { provider = null; }
            }
            if (provider == null) provider = "";
            // visible in diagnostics: which way the launch goes
            Log.i(TAG, "browser: " + (provider.isEmpty() ? "none (WebView fallback)" : provider));
        }
        return provider;
    }

    @Override
    protected TwaLauncher createTwaLauncher() {
        String provider = provider();
        // Other browsers and the empty provider use the base launcher. A Chrome channel gets a
        // session keyed by the task id and a token store.
        if (!CHROMES.contains(provider)) return super.createTwaLauncher();
        return new TwaLauncher(this, provider,
                SessionStore.makeSessionId(getTaskId()), new SharedPreferencesTokenStore(this));
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri.Builder b = Uri.parse(ORIGIN + "/").buildUpon().appendQueryParameter("src", "twa");
        // app version (versionName/versionCode)
        try {
            PackageInfo pi =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            b.appendQueryParameter("appv", pi.versionName)
                    .appendQueryParameter("appvc", String.valueOf(pi.versionCode));
        } catch (Exception ignore) {}
        String secret = prefs == null ? null : prefs.getString(K_SECRET, null);
        String k = K_LEFT + provider();
        // Trace: a fresh key reads 3 and writes 2. Later launches write 1 and then 0, and from
        // then on no fragment is added for that browser.
        int left = prefs == null ? 0 : prefs.getInt(k, MIGRATE_LAUNCHES); // fresh install: all the attempts
        // secret is non-null only when prefs exists, so the edit below never meets null prefs.
        if (secret != null && left > 0) {
            // Handover in the fragment, which is not sent to the server.
            b.encodedFragment("migrate=" + Uri.encode(secret));
            // commit writes synchronously, so the lowered count is on disk before this URL is
            // used.
            prefs.edit().putInt(k, left - 1).commit();
            Log.i(TAG, "launch with the old account handover in " + provider()
                    + " (" + (left - 1) + " more launches)");
        }
        return b.build();
    }
}
