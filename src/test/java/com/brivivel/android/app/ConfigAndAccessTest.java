/*
 * Robolectric tests of the app config and the access-code flow against HubStandIn, which accepts
 * one access code. getApplicationConfig is expected to emit the bundled config first, with hash 1,
 * and then the hub's config, which is persisted encrypted along with its hash. Later pulls reuse
 * the saved config, and a refresh re-emits both config and colours. The access code is hashed,
 * saved and sent with hub calls only after the hub accepts it.
 */
package com.brivivel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.util.Pair;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.providers.AccessManager;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.rest.SecurityRestException;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndAccessTest extends HubTestSupport {
    private HoustonProvider houston;
    private PersistenceManager persistence;

    @Override
    protected String[] accessCodes() {
        // The hub accepts only this code, so the code "wrong" in the access test is refused.
        return new String[]{"open-sesame"};
    }

    @Before
    public void setUp() {
        houston = component().houstonProvider();
        persistence = component().persistenceManager();
    }

    /**
     * Edits the hub's served config in place, so the next fetch returns changed content.
     */
    private void setHubBackground(String color) {
        ((ObjectNode) hub.data.get("config").get("appearance")).put("backgroundColor", color);
    }

    @Test
    public void freshInstallShowsTheBundledThenTheHubConfigStoredEncrypted() {
        // Waits for two emissions: the bundled config, then the one fetched from the hub.
        List<AppStageConfig> configs = await(houston.getApplicationConfig(), 2).getOnNextEvents();

        assertEquals(1, configs.get(0).hash);
        long hubHash = configs.get(1).hash;
        assertNotEquals(1, hubHash);
        assertEquals(hubHash, persistence.getCurrentApplicationVersion());
        assertTrue(Utils.isEncrypted(persistence.getAppConfig()));
        assertTrue(Utils.decrypt(persistence.getAppConfig()).contains("#0B6E4F"));
    }

    @Test
    public void unchangedConfigKeepsTheSavedOne() {
        await(houston.getApplicationConfig(), 2);
        long saved = persistence.getCurrentApplicationVersion();

        assertEquals(saved, single(houston.pullAndCache()).hash);
        // The second fetchPersonalized call must send the saved hash as its first parameter. It is
        // get(1) because the initial config load made call 0.
        assertEquals(Long.toString(saved), calls("hub.snapshot.fetchPersonalized").get(1).params.get(0).asText());
    }

    @Test
    public void refreshBringsTheChangedConfigAndItsColours() {
        TestSubscriber<AppStageConfig> configs = await(houston.getApplicationConfig(), 2);
        TestSubscriber<Pair<Integer, Integer>> colors = await(houston.getApplicationColors(), 1);
        assertEquals(Pair.create(Color.parseColor("#0B6E4F"), Color.WHITE), colors.getOnNextEvents().get(0));
        setHubBackground("#8E1B3A");

        // Waits for three values or completion. The first value must be true and the second false,
        // and by then the config stream must have reached its third emission.
        TestSubscriber<Boolean> refresh = await(houston.refresh(), 3);

        assertEquals(Boolean.TRUE, refresh.getOnNextEvents().get(0));
        assertFalse(refresh.getOnNextEvents().get(1));
        assertEquals(3, configs.getOnNextEvents().size());
        assertEquals(persistence.getCurrentApplicationVersion(), configs.getOnNextEvents().get(2).hash);
        // The colour pair may arrive after the refresh values, so the looper runs in 10 ms steps
        // for up to about 2 s until a second pair shows.
        for (int i = 0; i < 200 && colors.getOnNextEvents().size() < 2; i++) {
            idle(10);
        }
        assertEquals(Color.parseColor("#8E1B3A"), (int) colors.getOnNextEvents().get(1).first);
    }

    @Test
    public void accessCodeIsStoredWhenAcceptedAndRefusedOtherwise() throws Exception {
        AccessManager access = component().accessManager();
        String hashed = single(houston.updateAppAccessCode("open-sesame"));
        assertEquals(Utils.hashAccessCode("open-sesame"), hashed);
        assertEquals(hashed, access.getSavedAccessToken());
        // The hub sees the hash as the access token, never the plain code.
        assertEquals(hashed, calls("hub.snapshot.fetchPersonalized").get(0).accessToken);
        assertTrue(single(houston.requestADemo("Ann Lee", "ann@example.com", "Acme", "events")));
        assertEquals("Acme", hub.demoRequests.get(0).get(2).asText());

        await(houston.updateAppAccessCode("wrong"), 1).assertError(SecurityRestException.class);
        // After a refused code, a demo request answers false rather than failing.
        assertFalse(single(houston.requestADemo("Ann Lee", "ann@example.com", "Acme", "events")));

        access.clearAccessCode();
        assertTrue(single(houston.eventCards(Collections.singletonMap("demo-event", 1))).containsKey("demo-event"));
        // With the code cleared, event cards still load, and the call goes out with no access
        // token.
        assertNull(calls("hub.snapshot.eventCard").get(0).accessToken);
    }

    @Test
    public void accessCodeUpdateKeepsTheServerError() {
        // Without a config entry the hub answers the code check with HTTP 500. That RetrofitError
        // must reach the subscriber as is, not mapped to a SecurityRestException.
        hub.data.remove("config");

        TestSubscriber<String> update = await(houston.updateAppAccessCode("open-sesame"), 1);

        update.assertError(RetrofitError.class);
        assertEquals(500, ((RetrofitError) update.getOnErrorEvents().get(0)).getResponse().getStatus());
    }
}
