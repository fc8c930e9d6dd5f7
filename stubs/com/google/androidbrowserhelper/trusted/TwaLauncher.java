/*
 * Stand-in for Android Browser Helper's TwaLauncher, which no registry here serves. It opens the
 * URL as a VIEW intent in the provider's package, with the display mode as an extra. It opens no
 * Custom Tabs session, so the session id and the token store go unused.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {
    private final Context context;
    private final String provider;

    /** Picks the browser with TwaProviderPicker. */
    public TwaLauncher(Context context) {
        this(context, TwaProviderPicker.pickProvider(context.getPackageManager()).provider, 0, null);
    }

    public TwaLauncher(Context context, String provider, int sessionId, TokenStore tokenStore) {
        this.context = context;
        this.provider = provider;
    }

    public void launch(Uri url, TrustedWebActivityDisplayMode displayMode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url)
                .putExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE, displayMode.toBundle());
        if (provider != null) intent.setPackage(provider);
        context.startActivity(intent);
    }
}
