/*
 * Sends Keen analytics events from a per-instance background thread. initializeKeen configures the
 * shared Keen client once and sets a process-wide scope. Each subclass instance names a collection
 * and reports only when its getScope() equals that scope. Reports are string key/value pairs
 * merged into createParams() and added to the collection.
 */
package com.brivivel.android.app.keen;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import com.brivivel.android.app.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Base class for all object who help to create keen events.
 */
public abstract class BaseKeenHelper {

    public static final String SCOPE_STUDIO = "studioScope";
    public static final String SCOPE_APP = "builderAppScope";

    /**
     * Static and shared by all helpers. It stays null until initializeKeen gets through setup,
     * which mutes every sendReport.
     */
    private static String keenReportScope;

    /**
     * Each instance owns its own HandlerThread, so event building and addEvent run off the
     * caller's thread, in posting order.
     */
    private final Handler reportHandler;
    private final String collectionName;

    /**
     * Must run before reports can go out. Any exception is only logged; if it is thrown before the
     * scope is set, the scope stays null and reporting stays off.
     */
    public static void initializeKeen (Context context, String scope) {
        try {
            AndroidKeenClientBuilder keenClientBuilder = new AndroidKeenClientBuilder(context);
            KeenClient keen = keenClientBuilder.build();
            KeenClient.initialize(keen);
            keen.setDefaultProject(new KeenProject(context.getString(R.string.keen_project_id), context.getString(R.string.keen_write_key), context.getString(R.string.keen_read_key)));

            KeenClient.client().setGlobalProperties(new HashMap<String, Object>() {{
                put("platform", "Android");
                put("build", "v2.7.7.9");
            }});

            // Set after client setup, so reports are enabled only once project, global properties
            // and scope have all been configured.
            keenReportScope = scope;
            KeenClient.client().setBaseUrl(context.getString(R.string.keen_base_url));
        } catch (Exception ex) {
            Timber.e(ex, "Keen initialization error");
        }
    }

    public BaseKeenHelper(String collectionName) {
        final HandlerThread thread = new HandlerThread("KeenReportHandlerThread");
        thread.start();
        reportHandler = new Handler(thread.getLooper());

        this.collectionName = collectionName;
    }

    /**
     * Base fields for every event. Subclasses can override this to add their own fields, which the
     * report pairs then extend or overwrite.
     */
    protected Map<String, Object> createParams() {
        return new HashMap<>();
    }

    protected abstract String getScope();

    /**
     * params must alternate key, value. For example, ("action", "install") yields an event with
     * action=install plus the createParams fields.
     */
    protected void sendReport(final String... params) {
        if (KeenClient.isInitialized() && !TextUtils.isEmpty(keenReportScope)
                && keenReportScope.equals(getScope())) {
            Timber.d("Keen send report: %s", Arrays.asList(params));
            reportHandler.post(() -> buildAndSendReport(params));
        }
    }

    final void buildAndSendReport(final String[] params) {
        final Map<String, Object> event = createParams();

        // Steps two at a time over key/value pairs, and skips any pair whose key or value is null.
        for(int i = 0; i < params.length; i+=2) {
            String key   = params[i];
            String value = params[i + 1];

            if(key != null && value != null)
                event.put(key, value);
        }

        KeenClient.client().addEvent(collectionName, event);
    }

    public void reportInstall() {
        sendReport("action", "install");
    }

    public void reportSession() {
        sendReport("action", "session");
    }
}
