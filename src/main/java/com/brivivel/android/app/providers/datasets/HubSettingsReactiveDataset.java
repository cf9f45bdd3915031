/*
 * Single app-wide source of hub settings that passes SocialProvider's request straight through and
 * keeps no latest value, unlike ProfileReactiveDataset.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.providers.SocialProvider;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class HubSettingsReactiveDataset {
    private final SocialProvider socialProvider;

    /**
     * Dagger builds it through this constructor; the scope makes it one per component.
     */
    @Inject
    HubSettingsReactiveDataset(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    /**
     * The hub's settings, fetched on each subscription.
     */
    public Observable<HubSettings> getUpdates() {
        return socialProvider.hubSettings();
    }
}
