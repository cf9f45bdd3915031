package com.brivivel.android.app.model.timeline.attachment;

/**
 * Passed along as the hub sends it; the app reads none of its members.
 */
public class Attachment {
}
