/*
 * Parsed app config: a hash and its details; postParseValidate rejects one without details.
 */
package com.brivivel.android.app.model.config;

public class AppStageConfig {
    public long hash;
    public ConfigDetails data;

    /**
     * A config without its details is unusable.
     */
    public void postParseValidate() {
        if (data == null) {
            throw new IllegalStateException("config has no data");
        }
    }
}
