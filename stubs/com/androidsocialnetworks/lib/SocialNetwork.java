/*
 * Keeps all state in the object and works synchronously: requestLogin either throws or stores a
 * fresh random token, and the friend calls throw IllegalStateException until a login has
 * succeeded.
 */
package com.androidsocialnetworks.lib;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for one network of the social networks library (a sign-in service, not served here).
 * Login connects it and issues a token, add-friend records the friend, and check-friend answers
 * from what was added. A refusing network (the user cancels) fails its login.
 */
public class SocialNetwork {
    public static final int TWITTER = 1;
    public static final int LINKEDIN = 2;

    private final int id;
    private final Set<String> friends = new HashSet<>();
    private AccessToken accessToken;
    private boolean refusing;

    SocialNetwork(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public boolean isConnected() {
        return accessToken != null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public void requestLogin() {
        if (refusing) {
            throw new IllegalStateException("login cancelled");
        }
        accessToken = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public boolean requestCheckIsFriend(String userId) {
        checkConnected();
        return friends.contains(userId);
    }

    public void requestAddFriend(String userId) {
        checkConnected();
        friends.add(userId);
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("not connected");
        }
    }

    @Override
    public String toString() {
        return id == TWITTER ? "twitter" : "linkedin";
    }

    public static class AccessToken {
        public final String token;
        public final String secret;

        AccessToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }
}
