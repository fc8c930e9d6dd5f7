/*
 * Drives MainActivity under Robolectric through its first-start account migration and its later
 * starts. Each test seeds state (the eaw.twa preferences, an old LevelDB file, browsers in the
 * package manager), calls start, then inspects the intent the activity fired. launched checks the
 * finish and the display mode, afterTimeout first lets five seconds pass, and page fires the
 * WebView's page-finished hook so that a test can answer the script the activity ran. The old
 * account is handed over as a #migrate= fragment on the URL.
 */
package com.valmerio.empiresatwar;

import static com.valmerio.empiresatwar.LegacyStorageTest.A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "https://game.example/?src=twa&appv=1.0&appvc=1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the activity's own preference file, which the tests read and seed through
     * migrate2.checked and migrate2.secret.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("eaw.twa", Context.MODE_PRIVATE);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The intent that the activity started, checked for the immersive display mode. */
    private static Intent launched(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The activity must finish as it hands over to the browser, and the cast below fails
        // unless the mode is immersive.
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        TrustedWebActivityDisplayMode mode = TrustedWebActivityDisplayMode.fromBundle(
                intent.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE));
        assertTrue(((TrustedWebActivityDisplayMode.ImmersiveMode) mode).isSticky());
        return intent;
    }

    private static Intent afterTimeout(MainActivity activity) {
        // Five seconds of main-looper time let the activity's pending timeout run, so it launches
        // with whatever it has found by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return launched(activity);
    }

    private static ShadowWebView page(MainActivity activity) throws Exception {
        // reader is private, so reflection fetches the WebView to let the test drive its client
        // directly.
        Field reader = MainActivity.class.getDeclaredField("reader");
        reader.setAccessible(true);
        WebView view = (WebView) reader.get(activity);
        // Reporting the origin's page as loaded makes the activity evaluate its script, and the
        // returned shadow keeps that script's callback.
        shadowOf(view).getWebViewClient().onPageFinished(view, MainActivity.ORIGIN + "/");
        return shadowOf(view);
    }

    private void oldLevelDb(String secret) throws Exception {
        File dir = new File(app.getApplicationInfo().dataDir, "app_webview/Default/Local Storage/leveldb");
        assertTrue(dir.mkdirs());
        // The entry is written in the same raw format that LegacyStorageTest builds.
        Files.write(new File(dir, "000003.log").toPath(), LegacyStorageTest.record(MainActivity.ORIGIN, secret));
    }

    /**
     * Registers an activity that answers https VIEW intents, plus a Custom Tabs service only when
     * customTabs is true.
     */
    private void browser(String pkg, boolean customTabs) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Browser");
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        if (!customTabs) return;
        ComponentName service = new ComponentName(pkg, pkg + ".Tabs");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void firstStartWithoutOldAccountLaunchesPlainUrl() {
        Intent intent = afterTimeout(start());
        assertEquals(Uri.parse(URL), intent.getData());
        // No browser is registered here, so the intent names no package.
        assertNull(intent.getPackage());
        assertTrue(prefs.getBoolean("migrate2.checked", false));
    }

    @Test
    public void oldAccountFromWebViewRidesInFragment() throws Exception {
        MainActivity activity = start();
        // evaluateJavascript delivers its result as a JSON literal, hence the surrounding quotes.
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + A + "\"");
        assertEquals(URL + "#migrate=" + A, launched(activity).getDataString());
    }

    @Test
    public void oldAccountFromLevelDbAfterTimeout() throws Exception {
        oldLevelDb(A);
        assertEquals(URL + "#migrate=" + A, afterTimeout(start()).getDataString());
    }

    @Test
    public void invalidPageValueFallsBackToLevelDb() throws Exception {
        oldLevelDb(A);
        MainActivity activity = start();
        // The 5-character value is refused, and the activity uses the LevelDB value at once rather
        // than waiting out the timeout.
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"short\"");
        assertEquals(URL + "#migrate=" + A, launched(activity).getDataString());
    }

    @Test
    public void laterStartsLaunchAtOnceWithThreeHandoversPerBrowser() {
        // Seeds the state of a start that already found the secret; commit writes it before the
        // activity reads it.
        prefs.edit().putBoolean("migrate2.checked", true).putString("migrate2.secret", A).commit();
        browser("org.example.browser", true);
        for (int i = 0; i < 4; i++) {
            // There is no idling here: with migrate2.checked set, the activity launches during
            // setup.
            Intent intent = launched(start());
            assertEquals("org.example.browser", intent.getPackage());
            // The first three starts carry the fragment and the fourth carries none.
            assertEquals(i < 3 ? "migrate=" + A : null, intent.getData().getFragment());
        }
        // Once com.android.chrome is installed it is picked instead, and its count starts over at
        // three handovers.
        browser("com.android.chrome", true);
        for (int i = 0; i < 4; i++) {
            Intent intent = launched(start());
            assertEquals("com.android.chrome", intent.getPackage());
            assertEquals(i < 3, intent.getData().getFragment() != null);
        }
    }

    @Test
    public void chromeChannelWithCustomTabsIsPreferred() {
        prefs.edit().putBoolean("migrate2.checked", true).commit();
        // com.chrome.beta offers no Custom Tabs service, so it is passed over for
        // org.example.browser, which does.
        browser("com.chrome.beta", false);
        browser("org.example.browser", true);
        assertEquals("org.example.browser", launched(start()).getPackage());
        browser("com.chrome.dev", true);
        // com.chrome.dev was registered last, but because it offers Custom Tabs it wins over
        // org.example.browser.
        assertEquals("com.chrome.dev", launched(start()).getPackage());
    }
}
