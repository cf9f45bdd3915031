/*
 * Derives the login state from the shared profile dataset.
 */
package com.brivivel.android.app.utils;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.providers.datasets.ProfileReactiveDataset;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class FlowUtils {
    private final ProfileReactiveDataset profileDataset;

    @Inject
    FlowUtils(ProfileReactiveDataset profileDataset) {
        this.profileDataset = profileDataset;
    }

    /**
     * Whether the device is logged into a profile: true while the hub gives the user's profile.
     */
    public Observable<Boolean> loginedState() {
        // distinctUntilChanged drops repeats, so refreshing a profile that is still there emits
        // nothing new; a failed fetch, stored as null, emits false.
        return profileDataset.getUpdates().map(profile -> profile != null).distinctUntilChanged();
    }
}
