/*
 * Shows and wires the social-network buttons on an attendee profile. bindView binds the views,
 * then combines the attendee, the is-own-profile flag and hub settings, so every change re-runs
 * bindSocialButtons. That method hides any button whose network is disabled or has no id, and
 * hides the container when all four are hidden. Facebook and Google open a one-item profile
 * dialog. Twitter and LinkedIn are rebuilt on each login-state change: a friend check decides
 * whether a connect option is offered, and connecting starts a login, add-friend and check-routine
 * chain. All subscriptions go into the composite that bindView returns.
 */
package com.brivivel.android.app.fragments.profiles;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.datasets.HubSettingsReactiveDataset;
import com.brivivel.android.app.providers.datasets.ProfileReactiveDataset;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.IntentUtils;
import com.brivivel.android.app.utils.Triple;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

public class AttendeeSocialController {

    @Inject ProfileReactiveDataset profileDataset;
    @Inject SocialProvider socialProvider;
    @Inject ObjectMapper objectMapper;
    @Inject HubSettingsReactiveDataset hubSettingsDataset;
    @Inject FlowUtils flowUtils;

    /**
     * Set by bindView and used for string lookups, dialogs, browser intents and error alerts.
     */
    private BaseAppActivity context;
    /**
     * Keyed by button view, this holds the one live login-state subscription per button so a
     * rebuild can drop the old one before adding its replacement.
     */
    private final Map<View, Subscription> loginStateSubscriptions = new HashMap<>();

    /**
     * Holds the same four buttons as the single fields below, so the container-visibility scan can
     * loop over them.
     */
    @BindViews({R.id.twitter_button, R.id.linkedin_button, R.id.google_plus_button, R.id.facebook_button})
    List<View> allViews;
    @BindView(R.id.twitter_button) View mTwitterButton;
    @BindView(R.id.linkedin_button) View mLinkedInButton;
    @BindView(R.id.google_plus_button) View mGooglePlusButton;
    @BindView(R.id.facebook_button) View mFacebookButton;

    @Inject
    AttendeeSocialController() {}

    /**
     * The returned subscription owns every subscription started here and in later rebinds, so
     * unsubscribing it stops all updates, friend checks and connect chains.
     */
    public Subscription bindView(final View container,
                                 final AttendeeProfileHost host,
                                 final com.androidsocialnetworks.lib.SocialNetworkManager socialNetworks,
                                 final BaseAppActivity context) {
        this.context = context;
        // Binding has to happen before the subscription below emits, because bindSocialButtons
        // reads the bound button fields.
        ButterKnife.bind(this, container);

        Observable<Attendee> attendeeObservable = host.getAttendeeObservable();
        Observable<Boolean> isMe = host.isMe();

        CompositeSubscription subscriptions = new CompositeSubscription();

        // combineLatest emits only once all three sources have produced a value, then again
        // whenever any one of them changes, and each emission rebinds all buttons on the main
        // thread.
        subscriptions
                .add(
                        Observable.combineLatest(attendeeObservable, isMe, hubSettingsDataset.getUpdates(),
                                AttendeeSocialController::createAttendeeSettingsTriple)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(triple -> bindSocialButtons(container, socialNetworks, subscriptions, triple),
                                        AttendeeSocialController::logLoadError));

        return subscriptions;
    }

    /**
     * Reorders the combineLatest arguments (attendee, isMe, settings) into the triple's order
     * (attendee, settings, isMe).
     */
    static Triple<Attendee, HubSettings, Boolean> createAttendeeSettingsTriple(Attendee attendee, Boolean isMe, HubSettings settings) {
        return Triple.create(attendee, settings, isMe);
    }

    final void bindSocialButtons(View container, com.androidsocialnetworks.lib.SocialNetworkManager socialNetworks,
                                 CompositeSubscription subscriptions,
                                 Triple<Attendee, HubSettings, Boolean> settingsTriple) {
        Attendee attendee = settingsTriple.first;
        HubSettings settings = settingsTriple.second;
        boolean isMe = settingsTriple.third;

        // The ids in this map, under the keys twitter, linkedin, google and facebook, decide
        // button visibility and are the ids used for the Facebook and Google links and for friend
        // checks.
        Map<String, String> social = attendee.profile.social;

        setFieldVisibility(social.get("twitter"), settings.twitterLogin, mTwitterButton);
        setFieldVisibility(social.get("linkedin"), settings.linkedinLogin, mLinkedInButton);
        setFieldVisibility(social.get("google"), settings.googleLogin, mGooglePlusButton);
        setFieldVisibility(social.get("facebook"), settings.facebookLogin, mFacebookButton);

        // the container is shown as soon as any of the social buttons is visible
        int visibility = View.GONE;
        // The loop stops at the first button that is not GONE. For example, Twitter GONE and then
        // LinkedIn VISIBLE leaves visibility as VISIBLE, so the container shows.
        for (int i = 0; i < allViews.size() && visibility == View.GONE; i++) {
            visibility = allViews.get(i).getVisibility();
        }

        container.setVisibility(visibility);

        // Facebook and Google get a plain profile dialog that does not depend on login state.
        simpleSocialNetworkButton(mFacebookButton,
                context.getString(R.string.show_facebook_profile),
                SocialNetwork.facebook,
                social.get("facebook"));

        simpleSocialNetworkButton(mGooglePlusButton,
                context.getString(R.string.show_googleplus_profile),
                SocialNetwork.google,
                social.get("google"));

        // For Twitter, the profile link is built from the name read out of the profile's
        // twitter_metadata setting, not from the social id.
        peculiarSocialNetworkButton(mTwitterButton,
                new SocialActionItem(context.getString(R.string.follow_on_twitter),
                                        context.getString(R.string.show_twitter_profile),
                                        socialNetworks.getTwitterSocialNetwork(),
                                        SocialNetwork.twitter
                ),
                social.get("twitter"),
                () -> getTwitterName(attendee),
                settings.twitterConnections,
                isMe,
                subscriptions
        );

        // For LinkedIn, the profile link is built from the profileURL stored in the
        // linkedin_metadata setting.
        peculiarSocialNetworkButton(mLinkedInButton,
                new SocialActionItem(
                        context.getString(R.string.connect_on_linkedin),
                        context.getString(R.string.show_linkedin_profile),
                        socialNetworks.getLinkedInSocialNetwork(),
                        SocialNetwork.linkedin
                ),
                social.get("linkedin"),
                () -> getLinkedinProfileUrl(attendee),
                settings.linkedinConnections,
                isMe,
                subscriptions
        );
    }

    /**
     * Parses the twitter_metadata setting as a JSON map of strings. It returns "name", or
     * "nickname" when "name" is null or empty. Parse failures surface as exceptions to the caller,
     * which handleActionChoice catches.
     */
    final String getTwitterName(Attendee attendee) throws IOException {
        String twitterMetadata = attendee.profile.settings.get("twitter_metadata");
        JavaType type = objectMapper.getTypeFactory()
                .constructMapType(HashMap.class, String.class, String.class);
        Map<String, String> twitterMap = objectMapper
                .readValue(twitterMetadata, type);

        String twitterName = twitterMap.get("name");
        if (TextUtils.isEmpty(twitterName)) {
            twitterName = twitterMap.get("nickname");
        }

        return twitterName;
    }

    /**
     * Parses the linkedin_metadata setting as a JSON string map and returns its profileURL entry,
     * which may be null if the key is absent.
     */
    final String getLinkedinProfileUrl(Attendee attendee) throws IOException {
        String linkedInMetadata = attendee.profile.settings.get("linkedin_metadata");
        JavaType type = objectMapper.getTypeFactory()
                .constructMapType(HashMap.class, String.class, String.class);
        Map<String, String> linkedInMap = objectMapper
                .readValue(linkedInMetadata, type);
        return linkedInMap.get("profileURL");
    }

    /**
     * Reached when combineLatest fails. The chain then ends, and the buttons are not rebound
     * again.
     */
    static void logLoadError(Throwable e) {
        Timber.e(e, "can not load attendee");
    }

    private void simpleSocialNetworkButton(final View button,
                                           final String title,
                                           final SocialNetwork network,
                                           final String id) {
        button.setOnClickListener(v -> showSocialProfileDialog(title, network, id, v));
    }

    /**
     * Shows a dialog with the single title entry. Picking it opens the profile in a browser.
     */
    final void showSocialProfileDialog(final String title, final SocialNetwork network, final String id, View v) {
        new AlertDialog.Builder(context)
                .setAdapter(
                        new ArrayAdapter<>(context,
                                R.layout.dialog_text_item,
                                Collections.singletonList(title)),
                        (dialog, which) -> openSocialProfile(network, id, dialog, which))
                .create()
                .show();
    }

    /**
     * Ignores the dialog and the chosen index, because the dialog has only one entry.
     */
    final void openSocialProfile(final SocialNetwork network, final String id, DialogInterface dialog, int which) {
        IntentUtils.openBrowser(context,
                Utils.getValidSocialNetworkLink(network, id));
    }

    /**
     * Rebuilds the button for every login-state emission. The result subscription joins the shared
     * composite and replaces the button's previous one, so it lives until the button is bound again
     * or bindView's subscription ends.
     */
    private void peculiarSocialNetworkButton(final View button,
                                             final SocialActionItem item,
                                             final String id,
                                             final Callable<String> nameProvider,
                                             final boolean socialConnectionSettingsEnabled,
                                             final boolean isMe,
                                             final CompositeSubscription subscriptions) {
        Subscription previous = loginStateSubscriptions.get(button);
        if (previous != null) {
            subscriptions.remove(previous);
        }
        // Each login-state emission runs one friend check. The result comes back on the main
        // thread, so setupActionButton can touch the view.
        Subscription loginState = flowUtils.loginedState().flatMapSingle(logged -> resolveFriendState(socialConnectionSettingsEnabled, isMe, item, id, logged))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isFriend -> setupActionButton(item, button, nameProvider, id, socialConnectionSettingsEnabled, isMe, subscriptions, isFriend));
        // Recorded so that the next rebuild of this same button can remove and unsubscribe this
        // subscription; removing a subscription from a CompositeSubscription unsubscribes it.
        loginStateSubscriptions.put(button, loginState);
        subscriptions.add(loginState);
    }

    /**
     * A remote friend check runs only when logged in, connections are enabled in hub settings, the
     * profile is not the user's own, and item.client.isConnected() holds. Otherwise the result is false and
     * only the profile option is shown.
     */
    static Single<Boolean> resolveFriendState(boolean socialConnectionSettingsEnabled, boolean isMe, SocialActionItem item, String id, Boolean logged) {
        if (logged && socialConnectionSettingsEnabled && !isMe && item.client.isConnected()) {
            // An error from the check is replaced by false before RxUtils.not is applied, so a
            // failed check still yields a value instead of ending the login-state stream.
            return SocialManagerUtils.checkFriendObservable(item.client, id)
                    .onErrorResumeNext(AttendeeSocialController::emptyFriendState)
                    .map(RxUtils.not)
                    .toSingle();
        } else {
            return Single.just(false);
        }
    }

    /**
     * Fallback value used when the friend check fails.
     */
    static Observable<Boolean> emptyFriendState(Throwable e) {
        return Observable.just(false);
    }

    /**
     * Label order fixes the dialog indices: index 0 is always the profile entry, and index 1,
     * present only when isFriend is true, is the connect/follow entry.
     */
    final void setupActionButton(SocialActionItem item, View button, Callable<String> nameProvider, String id, boolean socialConnectionSettingsEnabled, boolean isMe, CompositeSubscription subscriptions, Boolean isFriend) {
        List<String> labels = new ArrayList<>(2);
        labels.add(item.profileLabel);
        if (isFriend) {
            labels.add(item.followLabel);
        }

        // Re-enables the button after connectAction disabled it, once the restored login-state
        // stream emits again.
        button.setEnabled(true);
        button.setOnClickListener(v -> showActionDialog(labels, nameProvider, item, button, id, socialConnectionSettingsEnabled, isMe, subscriptions, v));
    }

    final void showActionDialog(final List<String> labels, final Callable<String> nameProvider, final SocialActionItem item, final View button, final String id, final boolean socialConnectionSettingsEnabled, final boolean isMe, final CompositeSubscription subscriptions, View v) {
        new AlertDialog.Builder(context)
                .setAdapter(new ArrayAdapter<>(context, R.layout.dialog_text_item, labels),
                        (dialog, which) -> handleActionChoice(nameProvider, item, button, id, socialConnectionSettingsEnabled, isMe, subscriptions, dialog, which))
                .create()
                .show();
    }

    final void handleActionChoice(Callable<String> nameProvider, final SocialActionItem item, View button, String id, boolean socialConnectionSettingsEnabled, boolean isMe, CompositeSubscription subscriptions, DialogInterface dialog, int which) {
        // Index 0 is the profile label. Any other index can only be 1, the connect label, which is
        // added only when isFriend was true.
        if (which == 0) {
            try {
                // Both name providers parse JSON and may throw. Any failure is caught below and
                // reported to the user instead of opening the browser.
                String profileName = nameProvider.call();
                IntentUtils.openBrowser(context, Utils.getValidSocialNetworkLink(item
                        .network, profileName));
            } catch (Throwable e) {
                Utils.userError(context, e, context.getString(R.string.can_not_open_profile_error), item.network + " profile open error");
            }
        } else {
            //connect
            connectAction(button, item, id, nameProvider, socialConnectionSettingsEnabled, isMe, subscriptions);
        }
    }

    /**
     * The button stays disabled until the connect chain ends, which blocks repeated taps. The
     * doOnTerminate action then rebinds the button, and that rebinding re-enables it.
     */
    private void connectAction(final View button, final SocialActionItem item, final String id, final Callable<String> nameProvider, final boolean socialConnectionSettingsEnabled, final boolean isMe, final CompositeSubscription subscriptions) {
        // Disabling it here pairs with setupActionButton re-enabling it after
        // restorePeculiarButton resubscribes.
        button.setEnabled(false);

        // Logs in with the network client, then sends the friend request for this id. Results
        // arrive on the main thread, and the chain joins the shared composite so unbinding cancels
        // it.
        subscriptions.add(
                SocialManagerUtils.loginObservable(item.client)
                        .flatMap(i -> addFriendObservable(item, id, i))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnTerminate(() -> restorePeculiarButton(button, item, id, nameProvider, socialConnectionSettingsEnabled, isMe, subscriptions))
                        .subscribe(integer -> startRoutine(subscriptions, item, integer),
                                e -> logConnectError(id, item, e))
        );
    }

    /**
     * The value emitted by login is ignored; only the client and the attendee id drive the
     * request.
     */
    static Observable<Integer> addFriendObservable(SocialActionItem item, String id, Integer i) {
        return SocialManagerUtils.addFriendObservable(item.client, id);
    }

    /**
     * Runs from doOnTerminate after both success and error. It resubscribes the login-state stream
     * so the button reflects the new friend state.
     */
    final void restorePeculiarButton(final View button, final SocialActionItem item, final String id, final Callable<String> nameProvider, final boolean socialConnectionSettingsEnabled, final boolean isMe, final CompositeSubscription subscriptions) {
        peculiarSocialNetworkButton(button, item, id, nameProvider, socialConnectionSettingsEnabled, isMe, subscriptions);
    }

    /**
     * For each successful add-friend result, starts the check routine, tied to the shared
     * composite; it is skipped when no context is set.
     */
    final void startRoutine(CompositeSubscription subscriptions, SocialActionItem item, Integer integer) {
        if (context != null) {
            subscriptions.add(
                    SocialManagerUtils.startSNcheckRoutine(context,
                            item.client,
                            profileDataset,
                            socialProvider,
                            objectMapper)
            );
        }
    }

    /**
     * Logs the failure with the id and client, and shows a connection-failed alert when a context
     * is available.
     */
    final void logConnectError(String id, SocialActionItem item, Throwable e) {
        Timber.e(e, "can not add friend %s to SN %s", id, item.client);
        if (context != null) {
            Utils.showAlert(context, context.getString(R.string.connection_failed));
        }
    }

    /**
     * Visible only when the network is enabled in hub settings and the id is non-empty. For
     * example, enabled with id null gives GONE, and enabled with "abc" gives VISIBLE.
     */
    private static void setFieldVisibility(String value, boolean enabled, View view) {
        view.setVisibility(enabled && !TextUtils.isEmpty(value)
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Pairs the two dialog labels with the library client used for login and friend calls, and
     * with the app's network enum used to build profile links.
     */
    static class SocialActionItem {
        final String profileLabel;
        final String followLabel;
        final com.androidsocialnetworks.lib.SocialNetwork client;
        final SocialNetwork network;

        /**
         * The follow label comes first here, and callers pass the follow/connect string before the
         * profile string.
         */
        private SocialActionItem(String followLabel, String profileLabel, com.androidsocialnetworks.lib.SocialNetwork client, SocialNetwork network) {
            this.profileLabel = profileLabel;
            this.followLabel = followLabel;
            this.client = client;
            this.network = network;
        }
    }
}
