/*
 * Sends JSON-RPC requests to the hub's /rpc endpoint and hands each subscriber the typed result. A
 * call is built lazily: at subscription it either joins an open batch or is sent alone on the io
 * scheduler. send posts the body, parses the reply into a tree and matches answers to calls by
 * request id. It then completes each call's subject, so results reach subscribers whichever path
 * was taken.
 */
package com.brivivel.android.app.rpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

/**
 * JSON-RPC over HTTP. Between beginBatch and commitBatch, subscribed calls are queued and then sent
 * together as one batch in one HTTP request, with the headers of the first queued call.
 */
public class RpcApiClient {

    interface RpcService {
        /**
         * A blocking Retrofit method that returns only after the reply arrives, so send is always
         * run on Schedulers.io.
         */
        @POST("/rpc")
        Response send(@Body Object body,
                      @Header("X-Api-Key") String apiKey,
                      @Header("X-Event-Key") String eventKey,
                      @Header("X-Signature-Key") String signatureKey,
                      @Header("X-Session-Signature") String sessionSignature,
                      @Header("X-Session-Id") String sessionId,
                      @Header("X-Access-Token") String accessToken);
    }

    private static class PendingCall {
        final RpcRequest request;
        final Class<?> responseClass;
        final String[] headers;
        /**
         * AsyncSubject replays its last value to late subscribers, so a subscriber attached after
         * send finished still gets the result.
         */
        final AsyncSubject<Object> result = AsyncSubject.create();

        PendingCall(RpcRequest request, Class<?> responseClass, String[] headers) {
            this.request = request;
            this.responseClass = responseClass;
            this.headers = headers;
        }
    }

    private final RpcService service;
    private final ObjectMapper objectMapper;
    /**
     * Null when no batch is open; read and replaced only while holding this object's lock.
     */
    private List<PendingCall> batch;

    public RpcApiClient(RestAdapter restAdapter, ObjectMapper objectMapper) {
        this.service = restAdapter.create(RpcService.class);
        this.objectMapper = objectMapper;
    }

    @SuppressWarnings("unchecked")
    public <T> Observable<T> call(RpcRequest request, Class<T> responseClass, String apiKey, String eventKey,
                                  String signatureKey, String sessionSignature, String sessionId,
                                  String accessToken) {
        // Deferred so the batch check happens at subscription, not when call is invoked; each
        // subscription makes its own pending call.
        return Observable.defer(() -> {
            PendingCall call = new PendingCall(request, responseClass,
                    new String[]{apiKey, eventKey, signatureKey, sessionSignature, sessionId, accessToken});
            synchronized (this) {
                if (batch != null) {
                    batch.add(call);
                    // Nothing is sent yet; this subject completes when commitBatch sends the
                    // batch.
                    return (Observable<T>) call.result;
                }
            }
            // No batch is open, so this call is posted alone off the calling thread, and its
            // subject then supplies the result.
            return Observable.fromCallable(() -> send(Collections.singletonList(call)))
                    .subscribeOn(Schedulers.io())
                    .flatMap(sent -> (Observable<T>) call.result);
        });
    }

    /**
     * A second call while a batch is open keeps the same list.
     */
    public synchronized void beginBatch() {
        if (batch == null) {
            batch = new ArrayList<>();
        }
    }

    public Subscription commitBatch() {
        final List<PendingCall> calls;
        synchronized (this) {
            calls = batch;
            // Taken and cleared under the lock, so calls subscribed from now on are sent alone
            // rather than lost.
            batch = null;
        }
        if (calls == null || calls.isEmpty()) {
            return Subscriptions.empty();
        }
        // Sent off the calling thread; failures reach each call's subscriber through its subject,
        // so the handler here only logs.
        return Observable.fromCallable(() -> send(calls))
                .subscribeOn(Schedulers.io())
                .subscribe(sent -> { }, error -> Timber.e(error, "batch failed"));
    }

    /**
     * Sends the calls, one alone or as a batch, and hands each its result or error.
     */
    private boolean send(List<PendingCall> calls) {
        // Every call in a batch is sent with the first call's headers.
        String[] h = calls.get(0).headers;
        try {
            Object body = calls.size() == 1 ? calls.get(0).request : requestsOf(calls);
            Response response = service.send(body, h[0], h[1], h[2], h[3], h[4], h[5]);
            JsonNode root = objectMapper.readTree(response.getBody().in());
            Map<Long, JsonNode> answers = new HashMap<>();
            // A single reply is an object and a batch an array; e.g. ids 5, 6, 7 answered in any
            // order still map to their own calls. An answer without an id maps to 0, which no
            // request uses.
            for (JsonNode node : root.isArray() ? root : Collections.singletonList(root)) {
                answers.put(node.path("id").asLong(), node);
            }
            for (PendingCall call : calls) {
                deliver(call, answers.get(call.request.id));
            }
        } catch (Exception e) {
            // One network or parse failure fails every call sent together.
            for (PendingCall call : calls) {
                call.result.onError(e);
            }
        }
        // The value only gives fromCallable something to emit.
        return true;
    }

    /**
     * A call with no matching answer errors instead of waiting forever.
     */
    private void deliver(PendingCall call, JsonNode node) throws Exception {
        if (node == null) {
            call.result.onError(new IllegalStateException("no response to " + call.request.method));
        } else if (node.hasNonNull("error")) {
            call.result.onError(new JsonRpcException(
                    objectMapper.treeToValue(node.get("error"), JsonRpcException.RpcError.class)));
        } else {
            call.result.onNext(objectMapper.treeToValue(node.get("result"), call.responseClass));
            call.result.onCompleted();
        }
    }

    private static List<RpcRequest> requestsOf(List<PendingCall> calls) {
        List<RpcRequest> requests = new ArrayList<>();
        for (PendingCall call : calls) {
            requests.add(call.request);
        }
        return requests;
    }
}
