/*
 * Checks the analytics events the app reports into HubStandIn's keenEvents. A start reports an
 * install and a session, a later start with a saved device id reports only a session, and a helper
 * whose scope is the studio scope sends nothing.
 */
package com.brivivel.android.app;

import static org.junit.Assert.assertEquals;

import com.brivivel.android.app.keen.BaseKeenHelper;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeenTest extends HubTestSupport {

    private List<String> actions(String collection) {
        List<String> actions = new ArrayList<>();
        // Events are added while the test reads them, so the loop iterates a copy.
        for (JsonNode event : new ArrayList<>(hub.keenEvents)) {
            if (event.path("collection").asText().equals(collection)) {
                actions.add(event.path("action").asText() + " " + event.path("platform").asText()
                        + " " + event.path("build").asText());
            }
        }
        return actions;
    }

    private List<String> awaitActions(String collection, int count) throws InterruptedException {
        // Polls every 10 ms for up to about 2 s and then returns whatever is there, so a shortfall
        // shows up in the assertion.
        for (int i = 0; i < 200 && actions(collection).size() < count; i++) {
            Thread.sleep(10);
        }
        return actions(collection);
    }

    @Test
    public void startReportsAnInstallOnceAndASessionEachTime() throws Exception {
        // the reports of the start before the hub ran are done with by then
        Thread.sleep(1000);
        hub.keenEvents.clear();

        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(List.of("install Android v2.7.7.9", "session Android v2.7.7.9"), awaitActions("app_usage", 2));

        component().persistenceManager().saveDeviceId("device-1");
        RuntimeEnvironment.getApplication().onCreate();
        awaitActions("app_usage", 3);
        assertEquals("session Android v2.7.7.9", actions("app_usage").get(2));
    }

    @Test
    public void helperOfAnotherScopeSendsNothing() throws Exception {
        new BaseKeenHelper("studio_usage") {
            @Override
            protected String getScope() {
                return SCOPE_STUDIO;
            }
        }.reportSession();

        // Waits the full 2 s for one event and expects none, so a late report within that window
        // is still caught.
        assertEquals(List.of(), awaitActions("studio_usage", 1));
    }
}
