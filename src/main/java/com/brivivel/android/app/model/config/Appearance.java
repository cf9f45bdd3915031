/*
 * Colour strings that Utils turns into colour ints, with defaults when empty.
 */
package com.brivivel.android.app.model.config;

public class Appearance {
    /** Colours as "#RRGGBB"; empty gives the app's default. */
    public String backgroundColor;
    public String foregroundColor;
}
