/*
 * Hub reply listing a profile's sessions; items is null when absent.
 */
package com.brivivel.android.app.model.profile;

import java.util.List;

public class ProfileSessionListResponse {
    public List<ProfileSession> items;
}
