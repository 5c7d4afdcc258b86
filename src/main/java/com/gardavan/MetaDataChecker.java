/*
 * Reports whether the app's manifest declares the org.mobilytics.appname meta-data key, which
 * decides whether the ad library hooks are used.
 */
package com.gardavan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

final class MetaDataChecker {
    private static final String TAG = MetaDataChecker.class.getSimpleName();

    private MetaDataChecker() {
        // nothing
    }

    static boolean hasAppNameMetadata(Context context) {
        try {
            ApplicationInfo info = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data in the manifest, metaData is null; the resulting exception is
            // caught and the method returns false.
            return info.metaData.containsKey("org.mobilytics.appname");
        } catch (Exception ex) {
            Log.w(TAG, ex);
            return false;
        }
    }
}
