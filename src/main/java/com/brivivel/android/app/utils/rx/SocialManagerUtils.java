/*
 * Wraps the blocking calls of a SocialNetwork in deferred observables that run on whichever thread
 * subscribes, and drives the connect routine. In that routine the network's access token is
 * serialised to JSON and sent to SocialProvider.profileConnect, and on success the profile dataset
 * is refreshed on the main thread. A failure in serialising the token, in the network or in the
 * provider reaches the single error handler, which shows the connection-failed message.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.brivivel.android.app.R;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.datasets.ProfileReactiveDataset;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The social networks' sign-in calls as observables.
 */
public final class SocialManagerUtils {
    private SocialManagerUtils() {
    }

    /**
     * Logs into the network and emits its id.
     */
    public static Observable<Integer> loginObservable(SocialNetwork network) {
        // Nothing runs until subscription. A login that throws becomes onError, and the id is read
        // only after login returns.
        return Observable.fromCallable(() -> {
            network.requestLogin();
            return network.getID();
        });
    }

    public static Observable<Boolean> checkFriendObservable(SocialNetwork network, String userId) {
        return Observable.fromCallable(() -> network.requestCheckIsFriend(userId));
    }

    /**
     * Adds the user as a friend and emits the network's id.
     */
    public static Observable<Integer> addFriendObservable(SocialNetwork network, String userId) {
        return Observable.fromCallable(() -> {
            network.requestAddFriend(userId);
            return network.getID();
        });
    }

    /**
     * Ties the connected network to the user's hub profile, then refreshes the profile.
     */
    public static Subscription startSNcheckRoutine(Context context, SocialNetwork network,
                                                   ProfileReactiveDataset profileDataset,
                                                   SocialProvider socialProvider, ObjectMapper objectMapper) {
        // Any id other than TWITTER, including an unknown one, maps to linkedin.
        com.brivivel.android.app.model.SocialNetwork type = network.getID() == SocialNetwork.TWITTER
                ? com.brivivel.android.app.model.SocialNetwork.twitter
                : com.brivivel.android.app.model.SocialNetwork.linkedin;
        // The token is read at subscription, not when the routine is built, so a login that
        // finished in between is seen. The returned Subscription lets the caller stop the refresh
        // or the alert.
        return Observable.fromCallable(() -> objectMapper.writeValueAsString(network.getAccessToken()))
                .flatMap(token -> socialProvider.profileConnect(type, token))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connected -> profileDataset.refresh(),
                        error -> Utils.userError(context, error, context.getString(R.string.connection_failed),
                                network + " profile connect error"));
    }
}
