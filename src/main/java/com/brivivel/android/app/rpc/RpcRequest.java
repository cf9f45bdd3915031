/*
 * JSON-RPC request body whose public fields Jackson writes as the request members.
 */
package com.brivivel.android.app.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One JSON-RPC 2.0 call.
 */
public class RpcRequest {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public final String jsonrpc = "2.0";
    /**
     * Unique within the process, starting at 1, so RpcApiClient can match batched answers.
     */
    public final long id = NEXT_ID.getAndIncrement();
    public final String method;
    public final List<Object> params;

    public RpcRequest(String method, Object... params) {
        this.method = method;
        this.params = Arrays.asList(params);
    }
}
