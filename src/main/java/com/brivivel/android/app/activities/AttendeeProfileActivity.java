/*
 * Profile screen that picks the attendee source from its intent and lets the social controller
 * bind the social section to it. It acts as the AttendeeProfileHost the controller reads, and the
 * binding subscription lives from onCreate to onDestroy.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.profiles.AttendeeProfileHost;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.SocialProvider;

import rx.Observable;
import rx.Subscription;

/**
 * Shows the attendee whose id it is given, or with none the user's own profile.
 */
public class AttendeeProfileActivity extends BaseAppActivity implements AttendeeProfileHost {
    public static final String EXTRA_ATTENDEE_ID = "attendee_id";

    final SocialNetworkManager socialNetworks = new SocialNetworkManager();
    private Observable<Attendee> attendee;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendee_profile);
        String attendeeId = getIntent().getStringExtra(EXTRA_ATTENDEE_ID);
        SocialProvider socialProvider = getComponent().socialProvider();
        // cache() makes every subscriber share one fetch and its result, instead of each
        // subscription asking the hub again.
        attendee = (attendeeId == null ? socialProvider.attendeeMe() : socialProvider.attendeeFetch(attendeeId)).cache();
        subscription = getComponent().attendeeSocialController()
                .bindView(findViewById(R.id.social_container), this, socialNetworks, this);
    }

    @Override
    protected void onDestroy() {
        // Stops the binding made in onCreate so it no longer updates this screen.
        subscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    public Observable<Attendee> getAttendeeObservable() {
        return attendee;
    }

    @Override
    public Observable<Boolean> isMe() {
        // Derived from the same extra as onCreate, so it is true exactly when attendeeMe was used.
        return Observable.just(getIntent().getStringExtra(EXTRA_ATTENDEE_ID) == null);
    }
}
