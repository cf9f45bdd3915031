/*
 * Only kept here, unlike Crashlytics, which attaches the identifier to its crash reports.
 */
package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report service, which is not served here: it only keeps the
 * user identifier that the app sets.
 */
public final class Crashlytics {
    private static volatile String userIdentifier;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
