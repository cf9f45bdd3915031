/*
 * Exercises the SocialProvider calls one by one against HubStandIn. Each test checks both what a
 * call returns and what it sent, meaning the params list and the session the hub recorded for the
 * latest call of that method.
 */
package com.brivivel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import hub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocialCallsTest extends HubTestSupport {
    private SocialProvider provider;
    private PersistenceManager persistence;

    @Before
    public void setUp() {
        provider = component().socialProvider();
        persistence = component().persistenceManager();
    }

    private HubStandIn.Call last(String method) {
        // Returns the latest recorded call of that method, and throws if none was made.
        return calls(method).get(calls(method).size() - 1);
    }

    @Test
    public void loginReplacesTheSessionAndLogoutRemovesIt() {
        LoginResponse registered = single(provider.register("ann", "secret"));
        assertEquals(registered.session, persistence.getSessionId());
        // Register sends a fixed first parameter before the username and password.
        assertEquals("[\"brivivel\",\"ann\",\"secret\"]", last("device.createOrAcceptProfile").params.toString());

        await(provider.login("ann", "wrong"), 1).assertError(JsonRpcException.class);
        LoginResponse login = single(provider.login("ann", "secret"));
        assertEquals(login.session, persistence.getSessionId());
        // The login call goes out under the session from register, and its reply replaces that
        // session.
        assertEquals(registered.session, last("device.loginIntoProfile").session);

        single(provider.logoutFromAll());
        assertNull(persistence.getSessionId());
    }

    @Test
    public void logoutFromClearsTheLocalSessionOnlyWhenListedAsCurrent() {
        // Register followed by login gives two sessions for one account, and only the second stays
        // local.
        String other = single(provider.register("bob", "pw")).session;
        String mine = single(provider.login("bob", "pw")).session;

        single(provider.logoutFrom(other));
        assertEquals(mine, persistence.getSessionId());
        // Only logging out the current session clears the stored one.
        single(provider.logoutFrom(mine));
        assertNull(persistence.getSessionId());
    }

    @Test
    public void profileAndAccount() {
        single(provider.register("cy", "old"));
        assertTrue(single(provider.myProfile()) instanceof Profile);
        // An empty BadgeAttributes still yields a one-element array from profileSave.
        assertEquals(1, single(provider.profileSave(new com.brivivel.android.app.model.profile.BadgeAttributes())).length);
        assertEquals("notifyActivityUpdated", single(provider.profileSettings("notifyActivityUpdated", true)));
        assertEquals("cy", single(provider.accountChangePassword("old", "new")));
        // The password is now "new", so a second change from "old" fails.
        await(provider.accountChangePassword("old", "again"), 1).assertError(JsonRpcException.class);
        assertEquals("[\"notifyActivityUpdated\",true]", last("profile.settings").params.toString());
        assertEquals(persistence.getSessionId(), last("account.changePassword").session);
    }

    @Test
    public void eventAndAttendees() {
        // checkin returns the key it was given as a one-element array.
        assertArrayEquals(new String[]{"s_demo-api-key"}, single(provider.checkin("s_demo-api-key")));
        Attendee attendee = single(provider.attendeeFetch("a1"));
        assertEquals("janedoe", attendee.profile.social.get("twitter"));
        single(provider.attendeeAllStream(""));
        // An empty cursor is left out of params, while "c1" is sent as the only parameter.
        assertEquals("[]", last("attendee.allWithCursor").params.toString());
        single(provider.attendeeAllStream("c1"));
        assertEquals("[\"c1\"]", last("attendee.allWithCursor").params.toString());
    }

    @Test
    public void chatAndTimeline() {
        single(provider.register("dee", "pw"));
        String message = single(provider.chatSend("a1", "hello", null))[0];
        single(provider.chatFetch(null));
        // A null third argument is still sent, as JSON null.
        assertEquals("[\"a1\",\"hello\",null]", last("chat.send").params.toString());
        assertTrue(message.startsWith("chat-"));

        String post = single(provider.timelineCreatePost("first post", Collections.emptyList(),
                Collections.singletonMap("public", true)))[0];
        assertEquals(post, single(provider.like(post)));
        single(provider.replyTo(post, "nice"));
        single(provider.fetchTimelinePostThread(post));
        // Liking an unknown content id fails on the hub side.
        await(provider.like("content-none"), 1).assertError(JsonRpcException.class);
    }

    @Test
    public void pollsSettingsAndFeeds() {
        single(provider.vote("p1", 0));
        // Option index 0 goes out as 1, so the call shifts the index by one.
        assertEquals("[\"p1\",1]", last("poll.vote").params.toString());
        int sent = hub.calls.size();
        // A negative option fails with IllegalArgumentException before anything is sent, as the
        // unchanged call count shows.
        await(provider.vote("p1", -1), 1).assertError(IllegalArgumentException.class);
        assertEquals(sent, hub.calls.size());

        assertTrue(single(provider.hubSettings()).twitterLogin);
        single(provider.getRssFeed("http://localhost:8765/feed"));
        // An unknown feed path comes back as a JsonRpcException.
        await(provider.getRssFeed("http://localhost:8765/none"), 1).assertError(JsonRpcException.class);
    }
}
