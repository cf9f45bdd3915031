package com.brivivel.android.app.providers;

/**
 * Forwards each value to the access manager together with the request time fixed at bind time.
 */
final class BoundCallback implements rx.functions.Action1<Object> {
    private final AccessManager manager;
    private final long requestTime;

    private BoundCallback(AccessManager manager, long requestTime) {
        this.manager = manager;
        this.requestTime = requestTime;
    }

    public static rx.functions.Action1<Object> bind(AccessManager manager, long requestTime) {
        return new BoundCallback(manager, requestTime);
    }

    @Override
    public void call(Object result) {
        manager.onBound(requestTime, result);
    }
}
