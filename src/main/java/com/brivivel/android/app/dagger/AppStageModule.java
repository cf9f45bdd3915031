/*
 * Supplies the app-wide bindings: one JSON mapper, one REST adapter pointed at the hub URL
 * resource, and the REST and JSON-RPC clients built on that adapter. It also provides stored state
 * and the manifest values behind the qualified strings and flag.
 */
package com.brivivel.android.app.dagger;

import android.content.Context;
import android.support.annotation.Nullable;

import com.brivivel.android.app.R;
import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.dagger.annotations.AppId;
import com.brivivel.android.app.dagger.annotations.EventId;
import com.brivivel.android.app.dagger.annotations.IsSingle;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dagger.Module;
import dagger.Provides;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

@Module
public class AppStageModule {
    private final Context context;

    public AppStageModule(Context context) {
        // Keeps the application context so scoped objects that live as long as the component never
        // hold an activity.
        this.context = context.getApplicationContext();
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    @AppStageScope
    ObjectMapper provideObjectMapper() {
        // Ignoring unknown properties lets the member-less model classes parse any hub reply;
        // allowing empty beans lets them be written without error.
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    @Provides
    @AppStageScope
    RestAdapter provideRestAdapter(ObjectMapper objectMapper) {
        return new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.hub_url))
                .setConverter(new JacksonConverter(objectMapper))
                .build();
    }

    @Provides
    @AppStageScope
    RestClient provideRestClient(RestAdapter restAdapter) {
        return restAdapter.create(RestClient.class);
    }

    @Provides
    @AppStageScope
    RpcApiClient provideRpcApiClient(RestAdapter restAdapter, ObjectMapper objectMapper) {
        return new RpcApiClient(restAdapter, objectMapper);
    }

    @Provides
    @AppStageScope
    PersistenceManager providePersistenceManager() {
        return new PersistenceManager(context);
    }

    @Provides
    @AppStageScope
    AppMetadataHelper provideAppMetadataHelper() {
        return new AppMetadataHelper(context);
    }

    /**
     * Not scoped, but the helper behind it is, so the manifest is read once and the value is taken
     * from it on each injection.
     */
    @Provides
    @AppId
    String provideAppId(AppMetadataHelper helper) {
        return helper.getAppId();
    }

    @Provides
    @ApiKey
    String provideApiKey(AppMetadataHelper helper) {
        return helper.getApiKey();
    }

    @Provides
    @Nullable
    @EventId
    String provideEventId(AppMetadataHelper helper) {
        return helper.getEventId();
    }

    /**
     * False when the manifest does not set it.
     */
    @Provides
    @IsSingle
    boolean provideIsSingle(AppMetadataHelper helper) {
        return helper.isSingle();
    }
}
