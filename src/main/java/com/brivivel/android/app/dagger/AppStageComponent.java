/*
 * Dagger component that exposes the app-wide objects activities reach through
 * BrivivelApplication.getComponent(). Scoped bindings are created once per component, so repeated
 * calls for them return the same instance.
 */
package com.brivivel.android.app.dagger;

import com.brivivel.android.app.fragments.profiles.AttendeeSocialController;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.providers.AccessManager;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SocialProvider;

import dagger.Component;

@AppStageScope
@Component(modules = AppStageModule.class)
public interface AppStageComponent {
    PersistenceManager persistenceManager();

    AccessManager accessManager();

    SocialProvider socialProvider();

    HoustonProvider houstonProvider();

    AttendeeSocialController attendeeSocialController();
}
