/*
 * Checks how SocialProvider manages the device session against HubStandIn. Concurrent first calls
 * trigger one registration and all reuse its session, and after a logout the saved device's
 * session is restored instead of registering again. inTransaction batches calls into one HTTP
 * request, and failed calls are also published on errors().
 */
package com.brivivel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends HubTestSupport {

    @Test
    public void firstCallsRegisterOnceAndCarryTheIssuedSession() {
        SocialProvider provider = component().socialProvider();
        // merge subscribes to both calls at once, so two requests race for a session that has not
        // been issued yet.
        single(Observable.merge(provider.hubSettings(), provider.eventList()).toList());

        assertEquals(1, calls("device.registerWithSession").size());
        String session = component().persistenceManager().getSessionId();
        assertEquals(session, calls("hub.settings").get(0).session);
        assertEquals(session, calls("event.list").get(0).session);
        assertTrue(component().persistenceManager().getDeviceId().startsWith("device-"));
    }

    @Test
    public void removedSessionIsRestoredForTheSavedDevice() {
        SocialProvider provider = component().socialProvider();
        PersistenceManager persistence = component().persistenceManager();
        single(provider.hubSettings());
        String firstSession = persistence.getSessionId();
        single(provider.logout());

        single(provider.hubSettings());

        assertEquals(1, calls("device.registerWithSession").size());
        // restoreSession is sent under the device id, not under a session, as the call's session
        // field shows.
        assertEquals(persistence.getDeviceId(), calls("device.restoreSession").get(0).session);
        assertNotEquals(firstSession, persistence.getSessionId());
        assertEquals(persistence.getSessionId(), calls("hub.settings").get(1).session);
    }

    @Test
    public void inTransactionSendsOneBatch() {
        SocialProvider provider = component().socialProvider();
        single(provider.hubSettings());
        // Counts HTTP requests only from this point, after the first call has set up the session,
        // so registration traffic is excluded.
        int before = hub.httpRequests.get();

        TestSubscriber<HubSettings> subscriber = await(
                provider.inTransaction(Observable.merge(provider.hubSettings(), provider.hubSettings())), 2);

        assertEquals(2, subscriber.getOnNextEvents().size());
        // Two calls and one request: both hubSettings calls travel together.
        assertEquals(before + 1, hub.httpRequests.get());
    }

    @Test
    public void failedCallIsSeenOnErrors() {
        SocialProvider provider = component().socialProvider();
        TestSubscriber<Throwable> errors = new TestSubscriber<>();
        // Subscribed before the failing call, so the error is caught when it is published.
        provider.errors().subscribe(errors);

        await(provider.attendeeFetch("nobody"), 1).assertError(JsonRpcException.class);

        // mRpcError.code carries the hub's 404 for an unknown attendee.
        assertEquals(404, ((JsonRpcException) errors.getOnNextEvents().get(0)).mRpcError.code);
    }
}
