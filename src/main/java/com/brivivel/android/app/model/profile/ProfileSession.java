/*
 * A profile session as the hub lists it, with its current flag.
 */
package com.brivivel.android.app.model.profile;

public class ProfileSession {
    public boolean current;
}
