package com.brivivel.android.app.providers;

/**
 * Forwards each value to the access manager together with the key fixed at bind time.
 */
final class BoundCallback implements rx.functions.Action1 {
    private final AccessManager manager;
    private final long key;

    private BoundCallback(AccessManager manager, long key) {
        this.manager = manager;
        this.key = key;
    }

    public static rx.functions.Action1 bind(AccessManager manager, long key) {
        return new BoundCallback(manager, key);
    }

    @Override
    public void call(Object o) {
        manager.onBound(key, o);
    }
}
