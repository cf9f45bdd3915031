/*
 * Small RxJava 1 helpers: a null check and a negation for filter and map, a way to run a Callable
 * lazily on a scheduler (io by default), and a transformer that rewrites errors before they reach
 * subscribers.
 */
package com.brivivel.android.app.utils.rx;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class RxUtils {
    public static final Func1<Object, Boolean> notNull = value -> value != null;
    public static final Func1<Boolean, Boolean> not = value -> !value;

    private RxUtils() {
    }

    /**
     * Emits the callable's value, null included, computed on the io scheduler.
     */
    public static <T> Observable<T> async(Callable<T> callable) {
        return async(callable, Schedulers.io());
    }

    public static <T> Observable<T> async(Callable<T> callable, Scheduler scheduler) {
        // fromCallable defers the call until subscription, and subscribeOn moves only that call,
        // not the downstream work, to the given scheduler.
        return Observable.fromCallable(callable).subscribeOn(scheduler);
    }

    /**
     * Replaces an error with the one the function maps it to.
     */
    public static <T> Observable.Transformer<T, T> mapError(Func1<Throwable, Throwable> mapper) {
        return observable -> observable.onErrorResumeNext(error -> Observable.error(mapper.call(error)));
    }
}
