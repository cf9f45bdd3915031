package com.brivivel.android.app.model.attendee;

/**
 * Passed along as the hub sends it; the app reads none of its members.
 */
public class LeaderboardListResponse {
}
