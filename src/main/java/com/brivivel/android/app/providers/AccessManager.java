/*
 * Keeps the hashed access code in the default shared preferences and passes it to request
 * functions. withAccessToken reads the stored hash lazily. authorizeNewToken hashes and stores a
 * new code, runs the request with it and starts that work at once, logging any failure.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;

import javax.inject.Inject;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.functions.Func1;
import timber.log.Timber;

@AppStageScope
public class AccessManager {

    private static final String ACCESS_CODE_KEY = "access_code";

    private final SharedPreferences mSharedPreferences;

    private final Single<String> accessTokenSingle;

    /**
     * System.nanoTime of the latest authorizeNewToken call; onBound compares against it to tell a
     * stale request from the newest one.
     */
    private volatile long lastTestRequestTime;

    @Inject
    public AccessManager(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // fromCallable reads preferences on each subscription, so a hash stored later is picked
        // up; it emits null when none is stored.
        accessTokenSingle = Single.fromCallable(() -> getSavedAccessToken());
    }

    <T> Observable<T> withAccessToken(Func1<String, Observable<T>> tokenFunction) {
        return accessTokenSingle.flatMapObservable(tokenFunction);
    }

    <T> Observable<T> authorizeNewToken(Func1<String, Observable<T>> tokenFunction,
                                        String accessToken) {
        final long requestTime = lastTestRequestTime = System.nanoTime();

        Observable<T> updateObservable = RxUtils.async(() -> Utils.hashAccessCode(accessToken))
                .flatMap(hashedToken -> {
                    // The hash is committed synchronously before the request runs, so it stays
                    // stored even if that request fails.
                    mSharedPreferences.edit()
                            .putString(ACCESS_CODE_KEY, hashedToken)
                            .commit();

                    return tokenFunction
                            .call(hashedToken)
                            .doOnNext(BoundCallback.bind(this, requestTime));
                })
                .cache();


        // cache shares one run between this subscription and the caller's, so the update starts
        // now and runs once; the returned stream drops this subscription when the caller
        // unsubscribes.
        Subscription subscription = updateObservable
                .subscribe(result -> {
                }, error -> Timber.e(error, "error happened while updating access token"));

        return updateObservable.doOnUnsubscribe(subscription::unsubscribe);
    }

    void onBound(long requestTime, Object result) {
        // only the most recent update request is reported as applied
        if (lastTestRequestTime == requestTime) {
            Timber.d("access token updated");
        } else {
            Timber.d("access token update request is stale");
        }
    }

    public String getSavedAccessToken() {
        return mSharedPreferences.getString(ACCESS_CODE_KEY, null);
    }

    public void clearAccessCode() {
        mSharedPreferences.edit().putString(ACCESS_CODE_KEY, null).apply();
    }
}
