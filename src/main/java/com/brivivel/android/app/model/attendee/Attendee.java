/*
 * Attendee as the hub sends it; only the profile's social and settings maps are modelled.
 */
package com.brivivel.android.app.model.attendee;

import java.util.Map;

public class Attendee {
    public AttendeeProfile profile;

    public static class AttendeeProfile {
        /** Network name to the attendee's id on it. */
        public Map<String, String> social;
        public Map<String, String> settings;
    }
}
