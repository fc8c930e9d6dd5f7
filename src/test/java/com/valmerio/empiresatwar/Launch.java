/*
 * Runs MainActivity once under Robolectric, started the way a home-screen launcher would start it,
 * and prints where it sent the user: the URL, the target package and the display-mode bundle of
 * the intent it started.
 */
package com.valmerio.empiresatwar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The app's start, with Robolectric as the phone's launcher: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Sends android.util.Log output to the console so the activity's log lines show up next to
        // the printout.
        ShadowLog.stream = System.out;
        MainActivity app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advances the main looper by five seconds so that delayed work the activity posted runs
        // before its result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + started.getData() + " in " + started.getPackage() + " with "
                + started.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE));
    }
}
