/*
 * Supplies the app stage configuration, first from the stored copy (or, with nothing stored, the
 * bundled config.json), then from network fetches that are stored again in encrypted form.
 * getApplicationConfig builds one shared stream and triggers fetches through the requests subject,
 * throttled by update to one per 30 seconds unless forced. Failed triggered fetches are published
 * on the errors subject and fall back to the stored copy, as does a 304 reply. The provider also
 * exposes stored theme colors and wraps demo, event-card and access-code calls, turning a 403
 * invalid-access-code reply into SecurityRestException.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.dagger.annotations.EventId;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.Appearance;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rest.SecurityRestException;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import timber.log.Timber;

@AppStageScope
public class HoustonProvider {
    private static final String TAG = "App config provider";
    // automatically update app config if it was not updated during last 30 seconds
    private static final long SYNC_DURATION_SECONDS = 30;
    @Inject Context context;
    @Inject RestClient restClient;
    @Inject SocialProvider socialProvider;
    @Inject ObjectMapper objectMapper;
    @Inject PersistenceManager persistenceManager;
    @Inject AccessManager accessManager;
    @Inject AppMetadataHelper appMetadataHelper;
    @Inject @EventId String eventId;
    @Inject @ApiKey String apiKey;
    private Observable<AppStageConfig> mConfigObservable;
    /**
     * System.nanoTime of the last triggered fetch, read and written only by update under the lock.
     */
    private volatile long configLastUpdateTime;
    /**
     * Each emission asks the config stream to fetch again; a PublishSubject delivers only to
     * subscribers present at that moment.
     */
    private final PublishSubject<Void> requests = PublishSubject.create();
    /**
     * Failures of fetches triggered through requests; a failure of the first network load is not
     * published here.
     */
    private final PublishSubject<Throwable> errors = PublishSubject.create();


    @Inject
    HoustonProvider() {
    }

    public synchronized Observable<AppStageConfig> getApplicationConfig() {
        // The first call builds the stream and forces a fetch; later calls fetch only when the
        // last trigger is at least 30 seconds old.
        if (mConfigObservable == null) {
            mConfigObservable = createAppObservable();
            update(true);
        } else {
            update(false);
        }
        return mConfigObservable;
    }


    private Observable<AppStageConfig> createAppObservable() {
        // Saved config first, dropping null when nothing is stored; once that completes, the first
        // network load and triggered reloads are merged. A failed triggered reload falls back to
        // getSavedConfig, which can emit null because the notNull filter covers only the first
        // read.
        return Observable.concat(getSavedConfigObservable()
                        .filter(RxUtils.notNull),
                Observable.merge(loadLatest().onErrorResumeNext(Observable.empty()),
                        requests.flatMap(v -> loadLatest()
                                .doOnError(errors::onNext)
                                .onErrorResumeNext(err -> Observable.just(getSavedConfig())))
                )
        )
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1)
                .refCount();
    }

    public Observable<Pair<Integer, Integer>> getApplicationColors() {
        return Observable
                .concat(
                        getSavedApplicationColors(),
                        persistenceManager.getApplicationColorsUpdates().switchMap((Void v) -> getSavedApplicationColors())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1).refCount();
    }

    public Observable<Pair<Integer, Integer>> getSavedApplicationColors() {
        return RxUtils.async(
                () -> {
                    Timber.d("subscribe to saved color");
                    return persistenceManager.getApplicationColors();
                },
                Schedulers.computation()
        );
    }

    public Observable<AppStageConfig> getSavedConfigObservable() {
        return RxUtils.async(() -> {
            Timber.d("subscribe to saved config");
            return getSavedConfig();
        }, Schedulers.computation());
    }

    public Observable<AppStageConfig> pullAndCache() {
        Timber.d("pull and cache");
        return loadLatest();
    }

    private static boolean checkNotModified(Throwable error) {
        // A Retrofit error without a response, such as a network failure, does not count as a 304.
        if (error instanceof RetrofitError) {
            Response response = ((RetrofitError) error).getResponse();
            return response != null
                    && response.getStatus() == HttpURLConnection.HTTP_NOT_MODIFIED;
        } else if (error instanceof JsonRpcException) {
            return ((JsonRpcException) error).mRpcError.code == 304;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored config, decrypting it when needed. With nothing stored and either no
     * event id or a single app, it parses the bundled config.json and stores it. Exceptions are
     * logged rather than thrown, so callers can get null.
     */
    private AppStageConfig getSavedConfig() {
        AppStageConfig appStageConfig = null;
        Timber.tag(TAG).d("reading saved config");
        try {
            String savedConfig = persistenceManager.getAppConfig();
            if (!TextUtils.isEmpty(savedConfig)) {
                if (Utils.isEncrypted(savedConfig)) {
                    savedConfig = Utils.decrypt(savedConfig);
                }
                appStageConfig = objectMapper.readValue(savedConfig, AppStageConfig.class);
                appStageConfig.postParseValidate();
            } else if (eventId == null || appMetadataHelper.isSingle()){
                String assetConfig;
                try (InputStream jsonStream = context.getAssets().open("config.json")) {
                    assetConfig = Okio.buffer(Okio.source(jsonStream)).readUtf8();
                }
                String encryptedConfig;
                // The stored form is always encrypted: an encrypted asset is kept as is and
                // decrypted for parsing, while a plain one is encrypted for storage.
                if (Utils.isEncrypted(assetConfig)) {
                    Timber.tag(TAG).d("asset config is encrypted");
                    encryptedConfig = assetConfig;
                    assetConfig = Utils.decrypt(assetConfig);
                } else {
                    Timber.tag(TAG).d("asset config is decrypted");
                    encryptedConfig = Utils.encrypt(assetConfig);
                }
                appStageConfig = objectMapper.readValue(assetConfig, AppStageConfig.class);
                appStageConfig.postParseValidate();
                persistenceManager.saveApplicationConfig(encryptedConfig, appStageConfig.hash);
                if (appStageConfig.data.getType() == ConfigDetails.AppStageType.application) {
                    saveAppearanceColors(((AppConfigDetails) appStageConfig.data).appearance);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "can't read saved config");
        }

        return appStageConfig;
    }

    private Observable<AppStageConfig> loadLatest() {
        // defer reads the current version at each subscription, so every triggered reload sends
        // the version stored at that moment.
        return Observable.defer(() -> {
            Timber.tag(TAG).d("loading from network");
            return appStageConfig(Long.toString(persistenceManager.getCurrentApplicationVersion()));
        })
                .subscribeOn(Schedulers.io());
    }

    private synchronized void update(boolean force) {
        final long currentTime = System.nanoTime();
        // toSeconds truncates. With the last trigger 29.9 s ago the difference is 29, so nothing
        // happens; at 30 s a fetch is requested.
        if (force
                || TimeUnit.NANOSECONDS.toSeconds(currentTime - configLastUpdateTime)
                >= SYNC_DURATION_SECONDS) {
            configLastUpdateTime = currentTime;
            requests.onNext(null);
        }
    }

    public Observable<Boolean> refresh() {
        // Emits true at once, then false once the config stream delivers another value or ends.
        // skip(1) drops the first delivered value, which is the replayed one when a config is
        // already cached. materialize turns an error into a notification, so the result never
        // fails, and both the value and the completion of first map to false.
        Observable<Boolean> result = Observable
                .concat(Observable.just(true),
                        getApplicationConfig().skip(1).first().materialize().map(notification -> false)
                )
                .cache()
                .observeOn(AndroidSchedulers.mainThread());

        // Forces a fetch regardless of the 30-second window.
        update(true);

        return result;
    }

    public Observable<Boolean> requestADemo(final String fullName, final String email,
                                            final String companyName, final String industry) {
        return accessManager.withAccessToken(hashedToken -> restClient.requestADemo(
                new RpcRequest("hub.requestDemo", fullName, email, companyName, industry),
                apiKey,
                hashedToken
        ))

                .compose(HoustonProvider.<Response>mapAccessError())

                .map(response -> response.getStatus() == HttpURLConnection.HTTP_OK)

                .onErrorReturn(error -> false);
    }

    public Observable<Throwable> errors() {
        return errors.asObservable();
    }

    /**
     * Fetches the config for the given version, validates it, saves its colors and stores it
     * encrypted with its hash. A serialization failure is only logged, so the config is still
     * emitted; a 304 reply yields the stored config instead of an error.
     */
    private Observable<AppStageConfig> appStageConfig(String versionHash) {
        return socialProvider
                .registeredRequest(
                        new RpcRequest("hub.snapshot.fetchPersonalized", versionHash),
                        AppStageConfig.class)

                .compose(mapAccessError())

                .observeOn(Schedulers.io())
                .doOnNext(appStageConfig -> {
                    appStageConfig.postParseValidate();
                    try {
                        if (appStageConfig.data.getType() == ConfigDetails.AppStageType.application) {
                            saveAppearanceColors(((AppConfigDetails) appStageConfig.data).appearance);
                        }
                        String encryptedConfig = Utils.encrypt(objectMapper.writeValueAsString(appStageConfig));
                        persistenceManager.saveApplicationConfig(encryptedConfig, appStageConfig.hash);
                    } catch (JsonProcessingException e) {
                        Timber.tag(TAG).d("can't save config");
                    }
                })
                .onErrorResumeNext(error -> checkNotModified(error)
                        ? Observable.just(getSavedConfig())
                        : Observable.<AppStageConfig>error(error));
    }

    private void saveAppearanceColors(Appearance appearance) {
        int bgColor = Utils.getBackgroundColor(context, appearance);
        int fgColor = Utils.getForegroundColor(appearance);
        persistenceManager.saveApplicationColors(bgColor, fgColor);
    }

    public Observable<Map<String, EventCardResponse>> eventCards(final Map<String, Integer> cardVersions) {
        // Uses the stored hashed token, which is null when none is stored; access errors are
        // mapped as in the other calls.
        return accessManager.withAccessToken(token -> restClient.eventCards(
                new RpcRequest("hub.snapshot.eventCard", cardVersions),
                apiKey,
                token
        ))
                .compose(HoustonProvider.<Map<String, EventCardResponse>>mapAccessError());
    }

    public Observable<String> updateAppAccessCode(String accessCode) {
        // Emits the hashed token only after a config fetch made with it succeeds. Access-code
        // rejections arrive already mapped by mapAccessError; other Retrofit errors are unwrapped
        // to their cause when they have one.
        return accessManager.authorizeNewToken(hashedToken -> appStageConfig("0")
                        .map(appStageConfig -> hashedToken), accessCode)
                .compose(RxUtils.mapError(error -> {
                    if (error instanceof RetrofitError && error.getCause() != null) {
                        error = error.getCause();
                    }

                    return error;
                }));
    }

    /**
     * For a 403 whose body contains "Invalid Access Code", replaces the error with
     * SecurityRestException carrying the body and status; reading the body consumes its stream.
     * Any exception while checking, such as a missing response on a network error, leaves the
     * original error unchanged.
     */
    private static <T> Observable.Transformer<T, T> mapAccessError() {
        return RxUtils.mapError(error -> {
            try {
                if (error instanceof RetrofitError) {
                    Response response = ((RetrofitError) error).getResponse();
                    if (response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                        BufferedSource source = Okio.buffer(Okio.source(response.getBody().in()));
                        String answer = source.readUtf8();
                        source.close();
                        if (answer.contains("Invalid Access Code")) {
                            error = new SecurityRestException(answer, response.getStatus());
                        }
                    }
                }
            } catch (Exception e) {
                //leave error unchanged
            }

            return error;
        });
    }
}
