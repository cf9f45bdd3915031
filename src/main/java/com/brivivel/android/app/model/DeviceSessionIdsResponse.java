/*
 * Hub reply carrying a device id and a session id as strings.
 */
package com.brivivel.android.app.model;

public class DeviceSessionIdsResponse {
    public String device;
    public String session;
}
