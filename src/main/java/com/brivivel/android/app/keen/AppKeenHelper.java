/*
 * Keen helper fixed to the name "app_usage" and the app scope, used at each start.
 */
package com.brivivel.android.app.keen;

/**
 * Reports the app's own usage: installs and sessions.
 */
public class AppKeenHelper extends BaseKeenHelper {
    public AppKeenHelper() {
        super("app_usage");
    }

    @Override
    protected String getScope() {
        return SCOPE_APP;
    }
}
