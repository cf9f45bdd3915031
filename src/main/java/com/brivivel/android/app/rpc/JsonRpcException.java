/*
 * Unchecked error RpcApiClient raises per call; its message reads "code: message", e.g. "-32601:
 * Method not found".
 */
package com.brivivel.android.app.rpc;

/**
 * The error member of a JSON-RPC response.
 */
public class JsonRpcException extends RuntimeException {
    public final RpcError mRpcError;

    public JsonRpcException(RpcError rpcError) {
        super(rpcError.code + ": " + rpcError.message);
        mRpcError = rpcError;
    }

    public static class RpcError {
        public int code;
        public String message;
    }
}
