/*
 * Details Jackson builds when a config's type is "application", adding the appearance.
 */
package com.brivivel.android.app.model.config;

public class AppConfigDetails extends ConfigDetails {
    public Appearance appearance;
}
