package com.microsoft.azure.engagement.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class EngagementUtils {
    private EngagementUtils() {
    }

    /**
     * The application's manifest meta-data, an empty bundle when it has none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data.
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // an unknown package has no meta-data
        }
        // A new bundle on each call, so a caller that fills it affects no other caller.
        return new Bundle();
    }
}
