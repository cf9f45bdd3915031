package com.androidsocialnetworks.lib;

/**
 * Stand-in for the social networks library's manager (a sign-in service, not served here): it
 * holds one Twitter and one LinkedIn network.
 */
public class SocialNetworkManager {
    private final SocialNetwork twitter = new SocialNetwork(SocialNetwork.TWITTER);
    private final SocialNetwork linkedIn = new SocialNetwork(SocialNetwork.LINKEDIN);

    public SocialNetwork getTwitterSocialNetwork() {
        return twitter;
    }

    public SocialNetwork getLinkedInSocialNetwork() {
        return linkedIn;
    }
}
