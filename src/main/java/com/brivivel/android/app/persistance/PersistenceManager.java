/*
 * Keeps the app's state in one private preferences file and writes each change with commit, so a
 * following read already sees it. Colour saves also signal listeners through a subject. The config
 * string and its hash are written together so they always match.
 */
package com.brivivel.android.app.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's stored state: the config with its hash, its colours, and the device and session ids.
 */
public class PersistenceManager {
    private static final String CONFIG = "app_config";
    private static final String CONFIG_HASH = "app_config_hash";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String FOREGROUND_COLOR = "foreground_color";
    private static final String DEVICE_ID = "device_id";
    private static final String SESSION_ID = "session_id";

    private final SharedPreferences preferences;
    /**
     * Fires after each colour save; it keeps no value, so new listeners read the current pair from
     * getApplicationColors.
     */
    private final PublishSubject<Void> colorUpdates = PublishSubject.create();

    public PersistenceManager(Context context) {
        preferences = context.getSharedPreferences("app_stage", Context.MODE_PRIVATE);
    }

    public void saveApplicationConfig(String config, long hash) {
        // One edit holds both keys, so a stored config never pairs with another config's hash.
        preferences.edit().putString(CONFIG, config).putLong(CONFIG_HASH, hash).commit();
    }

    public String getAppConfig() {
        return preferences.getString(CONFIG, null);
    }

    /**
     * The hash of the saved config, 0 when none is saved.
     */
    public long getCurrentApplicationVersion() {
        return preferences.getLong(CONFIG_HASH, 0);
    }

    public void saveApplicationColors(int backgroundColor, int foregroundColor) {
        preferences.edit().putInt(BACKGROUND_COLOR, backgroundColor).putInt(FOREGROUND_COLOR, foregroundColor).commit();
        // Fired after commit returns, so a listener that reads the colours gets the new pair.
        colorUpdates.onNext(null);
    }

    /**
     * Background and foreground colour, or null when none are saved.
     */
    public Pair<Integer, Integer> getApplicationColors() {
        // Both colours are always saved in one edit, so checking the background key alone tells
        // whether a pair exists.
        if (!preferences.contains(BACKGROUND_COLOR)) {
            return null;
        }
        return Pair.create(preferences.getInt(BACKGROUND_COLOR, 0), preferences.getInt(FOREGROUND_COLOR, 0));
    }

    public Observable<Void> getApplicationColorsUpdates() {
        return colorUpdates.asObservable();
    }

    public void saveDeviceId(String deviceId) {
        preferences.edit().putString(DEVICE_ID, deviceId).commit();
    }

    public String getDeviceId() {
        return preferences.getString(DEVICE_ID, null);
    }

    public void saveSessionId(String sessionId) {
        preferences.edit().putString(SESSION_ID, sessionId).commit();
    }

    public String getSessionId() {
        return preferences.getString(SESSION_ID, null);
    }

    /**
     * Only the session id goes; the device id stays, so a later start is not counted as an
     * install.
     */
    public void removeSessionId() {
        preferences.edit().remove(SESSION_ID).commit();
    }
}
