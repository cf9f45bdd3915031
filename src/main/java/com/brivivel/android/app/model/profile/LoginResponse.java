/*
 * Hub reply to a login, carrying the new session id string.
 */
package com.brivivel.android.app.model.profile;

public class LoginResponse {
    public String session;
}
