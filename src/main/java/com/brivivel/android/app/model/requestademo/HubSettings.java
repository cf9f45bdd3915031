/*
 * Hub flags saying which networks may be used for login and which for connections.
 */
package com.brivivel.android.app.model.requestademo;

public class HubSettings {
    public boolean twitterLogin;
    public boolean linkedinLogin;
    public boolean googleLogin;
    public boolean facebookLogin;
    public boolean twitterConnections;
    public boolean linkedinConnections;
}
