/*
 * Stand-in for Android Browser Helper's LauncherActivity, which no registry here serves: only the
 * members that MainActivity uses. onCreate launches at once when shouldLaunchImmediately();
 * launchTwa opens getLaunchingUrl() in getDisplayMode() through createTwaLauncher(), then finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityDisplayMode;

public abstract class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected abstract TrustedWebActivityDisplayMode getDisplayMode();

    protected abstract Uri getLaunchingUrl();

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }

    protected void launchTwa() {
        createTwaLauncher().launch(getLaunchingUrl(), getDisplayMode());
        finish();
    }
}
