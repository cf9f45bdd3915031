/*
 * Robolectric tests of the social buttons on the attendee profile screen. launch builds the
 * activity and can sign networks in before setup, and settle runs the looper until the hub answers
 * are bound. tap clicks a button and reads the labels of the latest AlertDialog, and choose clicks
 * one of those rows. The hub's settings decide which buttons show, and a network that is connected
 * for a registered user also offers a follow that calls profile.connect.
 */
package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.HubTestSupport;
import com.brivivel.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttendeeProfileTest extends HubTestSupport {
    private AttendeeProfileActivity activity;

    /** Starts the screen; networks to connect are signed in before it binds them. */
    private void launch(String attendeeId, boolean twitterConnected, boolean linkedInConnected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendeeProfileActivity.class)
                .putExtra(AttendeeProfileActivity.EXTRA_ATTENDEE_ID, attendeeId);
        ActivityController<AttendeeProfileActivity> controller = Robolectric.buildActivity(AttendeeProfileActivity.class, intent);
        // get() creates the activity without running its lifecycle, so its socialNetworks can be
        // signed in before setup() runs onCreate and binds the buttons.
        activity = controller.get();
        if (twitterConnected) {
            activity.socialNetworks.getTwitterSocialNetwork().requestLogin();
        }
        if (linkedInConnected) {
            activity.socialNetworks.getLinkedInSocialNetwork().requestLogin();
        }
        controller.setup();
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // The order is fixed (twitter, linkedin, google plus, facebook), and the expected lists
        // follow it.
        for (int id : new int[]{R.id.twitter_button, R.id.linkedin_button, R.id.google_plus_button, R.id.facebook_button}) {
            if (activity.findViewById(id).isShown()) {
                shown.add(activity.getResources().getResourceEntryName(id));
            }
        }
        return shown;
    }

    /** Taps the button and gives the labels of the dialog it opens. */
    private List<String> tap(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Assumes the tap opened an AlertDialog; any other latest dialog throws
        // ClassCastException.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add((String) list.getAdapter().getItem(i));
        }
        return labels;
    }

    private void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is built from the adapter only so there is a view to click, and the
        // position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Lets the hub's answers arrive and the main looper run what they post. */
    private static void settle() {
        // Twenty rounds of 20 ms, at least 400 ms in all.
        for (int i = 0; i < 20; i++) {
            idle(20);
        }
    }

    private String openedLink() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next opened
        // link, and it throws here if no activity was started.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void showsTheAllowedButtonsAndOpensTheProfile() {
        ((com.fasterxml.jackson.databind.node.ObjectNode) hub.data.get("hubSettings")).put("googleLogin", false);
        launch("a1", false, false);
        settle();
        assertEquals(List.of("twitter_button", "linkedin_button", "facebook_button"), shown());

        assertEquals(List.of("Show Facebook profile"), tap(R.id.facebook_button));
        choose(0);
        assertEquals("https://www.facebook.com/jane.doe", openedLink());

        assertEquals(List.of("Show Twitter profile"), tap(R.id.twitter_button));
        choose(0);
        assertEquals("https://twitter.com/janedoe", openedLink());
    }

    @Test
    public void containerHidesWhenNoButtonShows() {
        ((com.fasterxml.jackson.databind.node.ObjectNode) hub.data.get("hubSettings")).put("facebookLogin", false);
        launch("a2", false, false);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.social_container).getVisibility());
    }

    @Test
    public void followIsOfferedOnlyWhenAllowedAndConnects() {
        // The follow path needs a signed-in hub profile, which register creates here.
        single(component().socialProvider().register("eve", "pw"));
        launch("a1", true, false);
        settle();

        assertEquals(List.of("Show LinkedIn profile"), tap(R.id.linkedin_button));
        assertEquals(List.of("Show Twitter profile", "Follow on Twitter"), tap(R.id.twitter_button));
        // Row 1 is the follow, and the connect call it leads to sends twitter as the network.
        choose(1);
        settle();

        assertEquals("twitter", calls("profile.connect").get(0).params.get(0).asText());
        // Once the follow is done, the dialog no longer offers it.
        assertEquals(List.of("Show Twitter profile"), tap(R.id.twitter_button));
    }

    @Test
    public void failedConnectShowsTheAlert() {
        single(component().socialProvider().register("fay", "pw"));
        launch("a1", false, true);
        // Refusing is set after setup, so LinkedIn is already connected and only a later
        // requestLogin throws.
        activity.socialNetworks.getLinkedInSocialNetwork().setRefusing(true);
        settle();

        tap(R.id.linkedin_button);
        choose(1);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Connection failed", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The failure stops before the hub, so no profile.connect call is recorded.
        assertEquals(0, calls("profile.connect").size());
    }
}
