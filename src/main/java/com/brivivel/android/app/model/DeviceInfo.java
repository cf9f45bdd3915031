package com.brivivel.android.app.model;

/**
 * Passed along as the hub sends it; the app reads none of its members.
 */
public class DeviceInfo {
}
