/*
 * Opens a URL in whatever app handles viewing it.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {
    private IntentUtils() {
    }

    public static void openBrowser(Context context, String url) {
        // Throws ActivityNotFoundException when no app can view the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
