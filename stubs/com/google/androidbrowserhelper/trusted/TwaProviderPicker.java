/*
 * Stand-in for Android Browser Helper's TwaProviderPicker, which no registry here serves: picks the
 * first installed browser (it opens https links) that offers a Custom Tabs service.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

public class TwaProviderPicker {

    public static class Action {
        /** The browser's package, or null when there is none. */
        public final String provider;

        Action(String provider) {
            this.provider = provider;
        }
    }

    public static Action pickProvider(PackageManager pm) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        for (ResolveInfo browser : pm.queryIntentActivities(view, 0)) {
            String p = browser.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(p);
            if (pm.resolveService(service, 0) != null) return new Action(p);
        }
        return new Action(null);
    }
}
