/*
 * Retrofit interface for the hub's REST calls, created by AppStageModule on the shared adapter, so
 * bodies and replies go through its Jackson mapper. Both calls post a JSON-RPC request object as
 * the body.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import rx.Observable;

/**
 * The hub's REST endpoints. A null access token sends no token header.
 */
public interface RestClient {
    /**
     * Returns Retrofit's raw response, so the caller reads status and body itself.
     */
    @POST("/rest/requestDemo")
    Observable<Response> requestADemo(@Body RpcRequest request,
                                      @Header("X-Api-Key") String apiKey,
                                      @Header("X-Access-Token") String accessToken);

    @POST("/rest/eventCards")
    Observable<Map<String, EventCardResponse>> eventCards(@Body RpcRequest request,
                                                          @Header("X-Api-Key") String apiKey,
                                                          @Header("X-Access-Token") String accessToken);
}
