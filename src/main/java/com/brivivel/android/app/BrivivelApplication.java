/*
 * Sets up the app process at start: logging, the shared dependency component, and usage reporting.
 * The component is built before any reporting because the install check reads the saved device id
 * through it. getComponent then hands this same instance to every activity.
 */
package com.brivivel.android.app;

import android.app.Application;

import com.brivivel.android.app.dagger.AppStageComponent;
import com.brivivel.android.app.dagger.AppStageModule;
import com.brivivel.android.app.dagger.DaggerAppStageComponent;
import com.brivivel.android.app.keen.AppKeenHelper;
import com.brivivel.android.app.keen.BaseKeenHelper;

import timber.log.Timber;

public class BrivivelApplication extends Application {
    private AppStageComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        component = DaggerAppStageComponent.builder().appStageModule(new AppStageModule(this)).build();

        BaseKeenHelper.initializeKeen(this, BaseKeenHelper.SCOPE_APP);
        AppKeenHelper keenHelper = new AppKeenHelper();
        // no device id is saved until the first start registers one
        if (component.persistenceManager().getDeviceId() == null) {
            keenHelper.reportInstall();
        }
        // Sent on every process start, after the install report when there is one.
        keenHelper.reportSession();
    }

    public AppStageComponent getComponent() {
        return component;
    }
}
