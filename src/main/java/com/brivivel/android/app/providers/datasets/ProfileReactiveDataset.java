/*
 * Caches the user's profile in a subject so all screens share its latest value, and replaces that
 * value whenever refresh is called.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.SocialProvider;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

/**
 * The user's profile from the hub; null while the device is logged into none.
 */
@AppStageScope
public class ProfileReactiveDataset {
    private final SocialProvider socialProvider;
    private final BehaviorSubject<Profile> profile = BehaviorSubject.create();

    @Inject
    ProfileReactiveDataset(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    /**
     * The latest profile, then each refreshed one; the first subscriber starts the first fetch.
     */
    public Observable<Profile> getUpdates() {
        // hasValue stays false until the first fetch answers, so each call made before then starts
        // its own fetch.
        if (!profile.hasValue()) {
            refresh();
        }
        return profile.asObservable();
    }

    public Subscription refresh() {
        // Any error is stored as null, so screens treat a failed fetch as logged out.
        return socialProvider.myProfile().subscribe(profile::onNext, error -> profile.onNext(null));
    }
}
