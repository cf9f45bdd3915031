package com.brivivel.android.app.model.timeline;

/**
 * Passed along as the hub sends it; the app reads none of its members.
 */
public class TimeLineResponse {
}
