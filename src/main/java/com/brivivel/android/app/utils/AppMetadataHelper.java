/*
 * Reads the manifest's meta-data once at construction and answers each getter from that bundle.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's identity from the manifest's meta-data.
 */
public class AppMetadataHelper {
    private final Bundle metaData;

    public AppMetadataHelper(Context context) {
        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // No meta-data in the manifest gives an empty bundle, so getters return null or false
            // instead of failing.
            metaData = bundle != null ? bundle : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of this app's own package; its failure is turned into an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }

    public boolean isSingle() {
        return metaData.getBoolean("com.brivivel.android.app.IS_SINGLE", false);
    }

    public String getAppId() {
        return metaData.getString("com.brivivel.android.app.APP_ID");
    }

    public String getApiKey() {
        return metaData.getString("com.brivivel.android.app.API_KEY");
    }

    public String getEventId() {
        return metaData.getString("com.brivivel.android.app.EVENT_ID");
    }
}
