/*
 * Networks Utils.getValidSocialNetworkLink builds profile links for; linkedin is its fallback
 * case.
 */
package com.brivivel.android.app.model;

public enum SocialNetwork {
    facebook, google, twitter, linkedin
}
