/*
 * Contract between a profile screen and the controllers that read the attendee it shows.
 */
package com.brivivel.android.app.fragments.profiles;

import com.brivivel.android.app.model.attendee.Attendee;

import rx.Observable;

/**
 * The screen that shows an attendee's profile.
 */
public interface AttendeeProfileHost {
    Observable<Attendee> getAttendeeObservable();

    /**
     * Whether the attendee shown is the user.
     */
    Observable<Boolean> isMe();
}
