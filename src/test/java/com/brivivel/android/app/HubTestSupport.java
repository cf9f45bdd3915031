/*
 * Base class for the Robolectric tests. Each test gets a fresh HubStandIn, whose recorded calls
 * can be filtered by method name. The helpers let background Rx work and main-looper posts
 * interleave by idling the looper and sleeping in short steps.
 */
package com.brivivel.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brivivel.android.app.dagger.AppStageComponent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import hub.HubStandIn;
import rx.Observable;
import rx.observers.TestSubscriber;

/**
 * Starts the hub stand-in at the port of the app's hub setting for each test, and waits for
 * observables while running the main looper.
 */
public abstract class HubTestSupport {
    protected HubStandIn hub;

    /**
     * Subclasses return the codes the hub accepts; by default it accepts none.
     */
    protected String[] accessCodes() {
        return new String[0];
    }

    @Before
    public void startHub() throws Exception {
        // The port comes from the app's own hub_url resource, so the app's requests reach this
        // instance.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.hub_url)).getPort();
        hub = new HubStandIn(port, accessCodes());
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    protected static AppStageComponent component() {
        return ((BrivivelApplication) RuntimeEnvironment.getApplication()).getComponent();
    }

    /**
     * Subscribes and runs the main looper until the observable ends or has given count values.
     */
    protected static <T> TestSubscriber<T> await(Observable<T> observable, int count) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // The 10 s limit keeps a silent observable from hanging the test. On timeout the
        // subscriber is returned as is, and callers then fail on their own assertions.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (subscriber.getCompletions() == 0 && subscriber.getOnErrorEvents().isEmpty()
                && subscriber.getOnNextEvents().size() < count && System.nanoTime() < end) {
            idle(10);
        }
        return subscriber;
    }

    protected static <T> T single(Observable<T> observable) {
        TestSubscriber<T> subscriber = await(observable, 1);
        subscriber.assertNoErrors();
        // Throws IndexOutOfBoundsException if the observable completed or timed out without a
        // value.
        return subscriber.getOnNextEvents().get(0);
    }

    protected static void idle(long millis) {
        // Idling before and after the sleep runs both the work posted earlier and the work other
        // threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<HubStandIn.Call> calls(String method) {
        return hub.calls.stream().filter(call -> call.method.equals(method)).collect(java.util.stream.Collectors.toList());
    }
}
