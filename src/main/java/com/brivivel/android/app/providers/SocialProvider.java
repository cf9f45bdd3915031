/*
 * Wraps every backend RPC the app makes behind a lazily resolved session id. Each public method
 * builds an RpcRequest from a method name and arguments, then goes through registeredRequest or
 * registeredEventRequest, which waits on sessionIdSingle before rpcCall gets an access token from
 * AccessManager and sends the request through RpcApiClient. The session id is taken from memory if
 * present; otherwise from persistence; otherwise a device id is read and used to restore a session
 * or register a new device. Concurrent callers share one such lookup chain. Login and logout
 * responses update both the in-memory and the persisted session id, and the inTransaction methods
 * bracket work with beginBatch and commitBatch.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.text.TextUtils;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.dagger.annotations.AppId;
import com.brivivel.android.app.dagger.annotations.EventId;
import com.brivivel.android.app.dagger.annotations.IsSingle;
import com.brivivel.android.app.model.DeviceInfo;
import com.brivivel.android.app.model.DeviceSessionIdsResponse;
import com.brivivel.android.app.model.PollsListResponse;
import com.brivivel.android.app.model.Rating;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.ads.AdsListResponse;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.attendee.AttendeeListResponse;
import com.brivivel.android.app.model.attendee.AttendeeStreamResponse;
import com.brivivel.android.app.model.attendee.LeaderboardListResponse;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.BriefcaseListResponse;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.BadgeAttributes;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.profile.ProfileSession;
import com.brivivel.android.app.model.profile.ProfileSessionListResponse;
import com.brivivel.android.app.model.profile.tags.BadgeTagsListResponse;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.model.rss.RssFeedResponse;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.attachment.Attachment;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.functions.Func0;
import rx.subjects.PublishSubject;

@AppStageScope
public class SocialProvider {
    @Inject Context context;

    /**
     * Field-injected, so it is still null while the constructor runs; it is first read inside
     * rpcCall, which only runs once a request is subscribed.
     */
    @Inject AccessManager accessManager;

    /**
     * In-memory session id, where null means not yet resolved or cleared by a logout path.
     * cacheSession writes it under the session lock, while storeLogin and the logout handlers
     * write it directly; AtomicReference keeps each single read or write atomic.
     */
    private final AtomicReference<String> sessionId = new AtomicReference<>();

    /**
     * Built once, but each subscription re-enters subscribeSession through Observable.create, so
     * later subscribers see the current cached id rather than a replay of the first. toSingle
     * turns an empty or multi-value emission into an error.
     */
    private final Single<String> sessionIdSingle;

    private final String mApiKey;

    /**
     * Fixed per app, for example an app id of "x" gives "app.x". It is sent with every call next
     * to the per-call session signature.
     */
    private final String signatureKey;

    private final RpcApiClient mRpcClient;

    private final PersistenceManager persistenceManager;

    /**
     * Default event key for registeredRequest and for the unregistered restore and register calls.
     * Only checkin and checkout pass a different key.
     */
    private final String mEventKey;

    /**
     * Receives every failure raised in rpcCall. It is a PublishSubject, so only those subscribed
     * to errors() at the moment of failure see it; nothing is replayed.
     */
    private final PublishSubject<Throwable> errors = PublishSubject.create();

    /**
     * With isSingle true and an api key of "k", the event key becomes "s_k" and the injected
     * eventKey is ignored; with isSingle false, eventKey is used as given.
     */
    @Inject
    public SocialProvider(@AppId String appId,
                          @ApiKey String apiKey,
                          @EventId String eventKey,
                          @IsSingle boolean isSingle,
                          RpcApiClient rpcApiClient,
                          PersistenceManager pm) {
        mApiKey = apiKey;
        mRpcClient = rpcApiClient;
        signatureKey = "app." + appId;
        persistenceManager = pm;
        // a single-event app addresses its event through the api key
        mEventKey = isSingle ? "s_" + mApiKey : eventKey;

        // Nothing runs here: Observable.create defers all work until subscription, so the
        // persistence reads and network calls wait until the first registered request.
        sessionIdSingle = getSessionObservable().toSingle();
    }

    /**
     * The lock and pending slot are created once per call and captured by the lambda. Because this
     * is called only from the constructor, every subscriber of sessionIdSingle shares them.
     */
    private Observable<String> getSessionObservable() {
        final Object lock = new Object();
        final AtomicReference<Observable<String>> pending = new AtomicReference<>();
        return Observable.create(subscriber -> subscribeSession(lock, pending, subscriber));
    }

    // Emits the cached session id, or joins the one shared load/restore/register chain in flight.
    final void subscribeSession(Object lock, AtomicReference<Observable<String>> pending, Subscriber<? super String> subscriber) {
        // Holding the lock across the check and the creation means that when several subscribers
        // arrive with no cached id, only the first builds a chain and the rest join it. Java
        // monitors are reentrant, so the chain's own callbacks can take the same lock if they run
        // on this thread.
        synchronized (lock) {
            String sessionId = this.sessionId.get();
            // Fast path: after one chain has succeeded, or after a login, no persistence or
            // network work is repeated.
            if (sessionId != null) {
                subscriber.onNext(sessionId);
                subscriber.onCompleted();
            } else {
                Observable<String> observable = pending.get();
                if (observable == null) {
                    // The chain reads the persisted session id off the caller's thread and falls
                    // back to the device path when it is missing. It then caches the result and
                    // clears pending when it terminates. cache() lets all subscribers share a
                    // single run and replays its result, so concurrent first requests trigger at
                    // most one restore or registration. On error nothing is cached, so the next
                    // subscription starts over.
                    observable = RxUtils.async(this.persistenceManager::getSessionId)
                            .flatMap(this::sessionOrDevice)
                            .doOnNext(id -> cacheSession(lock, id))
                            .doOnTerminate(() -> clearPending(lock, pending)).cache();
                    // Publishing the chain before subscribing lets any subscriber arriving
                    // meanwhile join it instead of starting a second registration.
                    pending.set(observable);
                }

                // Passing false gives this wrapper its own subscription list, so unsubscribing the
                // caller does not unsubscribe the shared chain through it. Each signal is simply
                // forwarded to the caller.
                observable.subscribe(new Subscriber<String>(subscriber, false) {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(String sessionId) {
                        subscriber.onNext(sessionId);
                    }
                });
            }
        }
    }

    /**
     * A persisted session id is used as is. For example, a stored "abc" emits "abc" with no
     * network call. When it is null, the device id is read, and restoreOrRegister decides which
     * RPC to make.
     */
    final Observable<String> sessionOrDevice(String savedSessionId) {
        return savedSessionId != null ? Observable.just(savedSessionId) : this.getDeviceObservable().flatMap(this::restoreOrRegister);
    }

    /**
     * The value received here is the device id emitted by getDeviceObservable. If it is null, the
     * device registers and the session is taken from the response. Otherwise device.restoreSession
     * is sent with this value in the sessionId slot, and the returned string is persisted as the
     * new session id.
     */
    final Observable<String> restoreOrRegister(String savedSessionId) {
        Observable<String> chain;
        if (savedSessionId == null) {
            chain = this.registerWithSession().doOnNext(this::saveRegistration).map(SocialProvider::extractSession);
        } else {
            chain = this.restoreSession(savedSessionId).doOnNext(this.persistenceManager::saveSessionId);
        }

        return chain;
    }

    /**
     * Runs before extractSession maps the response, so the device id and session id are both
     * persisted and the crash reporter is tagged with the device id before the session id reaches
     * cacheSession.
     */
    final void saveRegistration(DeviceSessionIdsResponse resp) {
        this.persistenceManager.saveDeviceId(resp.device);
        Crashlytics.setUserIdentifier(resp.device);
        this.persistenceManager.saveSessionId(resp.session);
    }

    /**
     * Narrows the registration response to the session string, so both branches of
     * restoreOrRegister emit the same type.
     */
    static String extractSession(DeviceSessionIdsResponse resp) {
        return resp.session;
    }

    /**
     * Null ids are never cached, so the fast path in subscribeSession cannot emit null from the
     * cache, and a null result leaves the next subscription to rerun the chain.
     */
    final void cacheSession(Object lock, String sessionId) {
        if (sessionId != null) {
            synchronized (lock) {
                this.sessionId.set(sessionId);
            }
        }
    }

    /**
     * Shared by the session and device chains. Clearing under the same lock used for
     * check-and-create keeps a finished chain from being cleared while another subscriber is
     * deciding whether to join it.
     */
    static void clearPending(Object lock, AtomicReference<Observable<String>> pending) {
        synchronized (lock) {
            pending.set(null);
        }
    }

    /**
     * Unlike the session observable, this builds a fresh lock, cache and pending slot each time it
     * is called. sessionOrDevice calls it on every fallback, so a cached device id lives only as
     * long as the returned observable.
     */
    private Observable<String> getDeviceObservable() {
        final Object lock = new Object();
        final AtomicReference<String> refDeviceId = new AtomicReference<>();
        final AtomicReference<Observable<String>> refPending = new AtomicReference<>();
        return Observable.create(subscriber -> subscribeDevice(lock, refDeviceId, refPending, subscriber));
    }

    // Emits the cached device id, or joins the one shared load in flight.
    final void subscribeDevice(Object lock, AtomicReference<String> refDeviceId, AtomicReference<Observable<String>> refPending, Subscriber<? super String> subscriber) {
        // Same pattern as subscribeSession: emit the cached device id, or join the single pending
        // load under the lock.
        synchronized (lock) {
            String deviceId = refDeviceId.get();
            if (deviceId != null) {
                subscriber.onNext(deviceId);
                subscriber.onCompleted();
            } else {
                Observable<String> pending = refPending.get();


                if (pending == null) {
                    // Reads the persisted device id off the caller's thread, caches it when
                    // non-null, and clears the pending slot on completion or error. cache() shares
                    // one read among concurrent subscribers.
                    pending = RxUtils.async(this.persistenceManager::getDeviceId)
                            .doOnNext(id -> cacheDevice(lock, refDeviceId, id))
                            .doOnTerminate(() -> clearPending(lock, refPending)).cache();
                    refPending.set(pending);
                }

                // Own subscription list, forwarding each signal to the caller, as in
                // subscribeSession.
                pending.subscribe(new Subscriber<String>(subscriber, false) {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(String deviceId) {
                        subscriber.onNext(deviceId);
                    }
                });
            }
        }
    }

    /**
     * A null device id is not cached, so a later subscription to the same observable reads
     * persistence again.
     */
    static void cacheDevice(Object lock, AtomicReference<String> refDeviceId, String deviceId) {
        if (deviceId != null) {
            synchronized (lock) {
                refDeviceId.set(deviceId);
            }
        }
    }

    /**
     * Resets the device slot under the same lock as cacheDevice, so the next subscription reloads
     * from persistence.
     */
    static void clearDevice(Object lock, AtomicReference<String> refDeviceId) {
        synchronized (lock) {
            refDeviceId.set(null);
        }
    }

    /**
     * Passes both the fixed signature key built from the app id and the per-call session
     * signature, which is null for unregistered requests.
     */
    final <T> Observable<T> callRpc(RpcRequest request, Class<T> responseClass, String eventKey, String sessionSignature, String sessionId, String accessToken) {
        // The event key goes through normalizeEventId, which returns it unchanged, and the api key
        // and app-derived signature key are added to every call.
        return this.mRpcClient.call(request, responseClass, this.mApiKey, this.normalizeEventId(eventKey), this.signatureKey, sessionSignature, sessionId, accessToken);
    }

    /**
     * The access manager supplies the token, and the lambda builds the actual RPC for it.
     * doOnError copies each failure to errors and still delivers it to the caller's onError.
     */
    private <T> Observable<T> rpcCall(final RpcRequest request, final Class<T> responseClass, final String eventKey,
                                  final String sessionSignature, final String sessionId) {
        return accessManager.withAccessToken(token -> callRpc(request, responseClass, eventKey, sessionSignature, sessionId, token))
                .doOnError(errors::onNext);
    }

    /**
     * Used only by restoreSession and registerWithSession, which run inside the session chain.
     * They must not wait on sessionIdSingle: doing so would make the pending chain wait on itself
     * and never finish.
     */
    private <T> Observable<T> unregisteredRequest(RpcRequest request, Class<T> responseClass, String sessionId) {
        return rpcCall(request, responseClass, mEventKey, null, sessionId);
    }

    /**
     * Here the resolved session id travels in the sessionSignature slot and the sessionId slot is
     * null; unregistered calls are the reverse.
     */
    final <T> Observable<T> registeredRpc(RpcRequest request, Class<T> responseClass, String eventKey, String sessionSignature) {
        return rpcCall(request, responseClass, eventKey, sessionSignature, null);
    }

    private <T> Observable<T> registeredEventRequest(final RpcRequest request, final Class<T> responseClass,
                                                 final String eventKey) {
        // The session id is resolved again on each subscription, so a request made after login or
        // logout uses the id current at that time.
        return sessionIdSingle.flatMapObservable(sessionId -> registeredRpc(request, responseClass, eventKey, sessionId));
    }

    public <T> Observable<T> registeredRequest(RpcRequest request, Class<T> responseClass) {
        return registeredEventRequest(request, responseClass, mEventKey);
    }

    /**
     * serialize orders failures that may be pushed from different threads, and asObservable hides
     * the subject so callers can only read from it.
     */
    public Observable<Throwable> errors() {
        return this.errors.asObservable().serialize();
    }

    public Observable<String> deviceSubscribe(String deviceToken) {
        // Registers the push token for this device under the "gcm" channel, using the session's
        // default event.
        return registeredRequest(new RpcRequest("device.subscribe", "gcm", deviceToken), String.class);
    }

    public Observable<String> deviceDescribe(DeviceInfo deviceInfo) {
        return registeredRequest(new RpcRequest("device.describe", deviceInfo), String.class);
    }

    private Observable<String> restoreSession(final String savedSessionId) {
        return unregisteredRequest(
                new RpcRequest("device.restoreSession"),
                String.class,
                savedSessionId);
    }

    /**
     * Sends a fixed platform argument list with no session id. The response carries both the new
     * device id and session id, which saveRegistration persists.
     */
    private Observable<DeviceSessionIdsResponse> registerWithSession() {
        return unregisteredRequest(
                new RpcRequest("device.registerWithSession", Arrays.asList("android", "v2.7.7.9", "1")),
                DeviceSessionIdsResponse.class, null);
    }

    public Observable<EventResponse> eventList() {
        return registeredRequest(new RpcRequest("event.list"), EventResponse.class);
    }

    /**
     * Every login-style call stores the returned session only on success; a failed login leaves
     * the current session untouched.
     */
    private Observable<LoginResponse> loginRequest(RpcRequest request) {
        return registeredRequest(request, LoginResponse.class).doOnNext(this::storeLogin);
    }

    /**
     * Updates memory first, so registered requests subscribed afterwards hit the fast path with
     * the new id, and then persists it for the next app start.
     */
    final void storeLogin(LoginResponse loginResponse) {
        sessionId.set(loginResponse.session);
        persistenceManager.saveSessionId(loginResponse.session);
    }

    /**
     * After a successful logout, the next registered request finds no session in memory or storage
     * and goes back through the device restore path.
     */
    public Observable<String> logout() {
        return registeredRequest(new RpcRequest("device.logout"), String.class).doOnNext(this::clearSessionAfterLogout);
    }

    final void clearSessionAfterLogout(String s) {
        sessionId.set(null);
        persistenceManager.removeSessionId();
    }

    public Observable<LoginResponse> login(SocialNetwork type, String token) {
        return loginRequest(new RpcRequest("device.loginIntoProfile", type, token));
    }

    public Observable<LoginResponse> login(String user, String pass) {
        return loginRequest(new RpcRequest("device.loginIntoProfile", "brivivel", user, pass));
    }

    public Observable<LoginResponse> register(String user, String pass) {
        return loginRequest(new RpcRequest("device.createOrAcceptProfile", "brivivel", user, pass));
    }

    public Observable<ProfileSessionListResponse> logoutFrom(final String token) {
        return registeredRequest(
                new RpcRequest("device.logoutByToken", token),
                ProfileSessionListResponse.class).doOnNext(this::clearIfCurrent);
    }

    /**
     * Clears the session only if the returned list has an item flagged current. An empty list, or
     * one without that flag, leaves the session in place; several flagged items just clear it
     * repeatedly.
     */
    final void clearIfCurrent(ProfileSessionListResponse profileSessionListResponse) {
        for (ProfileSession session : profileSessionListResponse.items) {
            if (session.current) {
                sessionId.set(null);
                persistenceManager.removeSessionId();
            }
        }
    }

    public Observable<String> logoutFromAll() {
        // Unlike logoutFrom, the local session is cleared on any successful response, whatever it
        // contains.
        return registeredRequest(new RpcRequest("device.logoutAll"), String.class).doOnNext(this::clearSessionAfterLogoutAll);
    }

    final void clearSessionAfterLogoutAll(String s) {
        sessionId.set(null);
        persistenceManager.removeSessionId();
    }

    public Observable<String[]> profileSave(BadgeAttributes attributes) {
        return registeredRequest(new RpcRequest("profile.save", attributes), String[].class);
    }

    /**
     * Sends the network type as its string form, while login passes the SocialNetwork value itself
     * to the RpcRequest.
     */
    public Observable<String> profileConnect(SocialNetwork type, String token) {
        return registeredRequest(new RpcRequest("profile.connect", type.toString(), token), String.class);
    }

    public Observable<String> profileConnect(String user, String pass) {
        return registeredRequest(new RpcRequest("profile.connect", "brivivel", user, pass), String.class);
    }

    public Observable<String> profileDisconnect(SocialNetwork type, String token) {
        return registeredRequest(new RpcRequest("profile.disconnect", type.toString(), token), String.class);
    }

    /**
     * The boolean and string overloads differ only in the type of the value sent for the setting.
     */
    public Observable<String> profileSettings(String setting, boolean value) {
        return registeredRequest(
                new RpcRequest("profile.settings", setting, value),
                String.class);
    }

    public Observable<String> profileSettings(String setting, String value) {
        return registeredRequest(
                new RpcRequest("profile.settings", setting, value),
                String.class);
    }

    public Observable<Profile> myProfile() {
        return registeredRequest(new RpcRequest("profile.me"), Profile.class);
    }

    public Observable<BadgeTagsListResponse> badgeTagsList() {
        return registeredRequest(new RpcRequest("badge.listTags"), BadgeTagsListResponse.class);
    }

    /**
     * Uses the given event key instead of the default, but the session id still comes from the
     * shared sessionIdSingle.
     */
    public Observable<String[]> checkin(String eventKey) {
        return registeredEventRequest(new RpcRequest("event.checkin"), String[].class, eventKey);
    }

    public Observable<String> checkout(String eventKey) {
        return registeredEventRequest(new RpcRequest("event.checkout"), String.class, eventKey);
    }

    // event ids are passed through unchanged
    private String normalizeEventId(String eventId) {
        return eventId;
    }

    public Observable<AttendeeStreamResponse> attendeeAllStream(String lastSyncCursor) {
        // TextUtils.isEmpty treats both null and "" as no cursor, so either one sends the request
        // without a cursor argument.
        return TextUtils.isEmpty(lastSyncCursor) ?
                registeredRequest(new RpcRequest("attendee.allWithCursor"), AttendeeStreamResponse.class) :
                registeredRequest(new RpcRequest("attendee.allWithCursor", lastSyncCursor), AttendeeStreamResponse.class);
    }

    public Observable<Attendee> attendeeMe() {
        return registeredRequest(new RpcRequest("attendee.me"), Attendee.class);
    }

    public Observable<LeaderboardListResponse> attendeeLeaderboard() {
        return registeredRequest(new RpcRequest("attendee.top"), LeaderboardListResponse.class);
    }

    public Observable<String[]> chatSend(String recipientId, String text, String replyId) {
        return registeredRequest(new RpcRequest("chat.send", recipientId, text, replyId), String[].class);
    }

    public Observable<ChatMessagesResponse> chatFetch(String lastKnown) {
        // Null or empty lastKnown fetches without a cursor; otherwise the value is sent as the
        // only argument.
        return TextUtils.isEmpty(lastKnown) ? registeredRequest(new RpcRequest("chat.fetch"), ChatMessagesResponse.class) : registeredRequest(new RpcRequest("chat.fetch", lastKnown), ChatMessagesResponse.class);

    }

    public Observable<String[]> timelineCreatePost(String text, List<? extends Attachment> attachments, Map<String, Boolean> privacy) {
        return registeredRequest(new RpcRequest("content.post.create", text, attachments, privacy), String[].class);
    }

    public Observable<String[]> timelineCreatePhoto(String caption, String location, List<Attachment> attachments, Map<String, Boolean> privacy) {
        return registeredRequest(new RpcRequest("content.photo.create", caption, location, attachments, privacy), String[].class);
    }

    public Observable<String[]> timelineEditPost(String contentId, String text, String contentVersionToken, List<? extends Attachment> attachments) {
        return registeredRequest(new RpcRequest("content.post.edit", contentId, text, contentVersionToken, attachments), String[].class);
    }

    public Observable<String[]> timelineEditPhoto(String contentId, String text, String contentVersionToken, List<Attachment> attachments) {
        return registeredRequest(new RpcRequest("content.photo.edit", contentId, text, contentVersionToken, attachments), String[].class);
    }

    public Observable<TimeLineResponse> timelineFetch(String lastKnownCursor) {
        // Only null omits the cursor; an empty string is sent as a cursor argument, unlike
        // attendeeAllStream and chatFetch.
        return lastKnownCursor == null ? registeredRequest(new RpcRequest("timeline.fetch"), TimeLineResponse.class) : registeredRequest(new RpcRequest("timeline.fetch", lastKnownCursor), TimeLineResponse.class);
    }

    public Observable<AttendeeListResponse> recentAttendees() {
        return registeredRequest(new RpcRequest("recent.attendees"), AttendeeListResponse.class);
    }

    public Observable<String> like(String contentId) {
        return registeredRequest(new RpcRequest("content.like", contentId), String.class);
    }

    public Observable<String> unlike(String contentId) {
        return registeredRequest(new RpcRequest("content.unlike", contentId), String.class);
    }

    public Observable<TimelineDetails> fetchTimelinePostThread(String contentId) {
        return registeredRequest(new RpcRequest("content.post.fetchThread", contentId), TimelineDetails.class);
    }

    public Observable<TimelineDetails> fetchTimelinePhotoThread(String contentId) {
        return registeredRequest(new RpcRequest("content.photo.fetchThread", contentId), TimelineDetails.class);
    }

    public Observable<String[]> replyTo(String originalTitle, String replyText) {
        return registeredRequest(new RpcRequest("content.replyTo", originalTitle, replyText), String[].class);
    }

    public Observable<String[]> editReply(String originalTitle, String replyText, String commentRef) {
        return registeredRequest(new RpcRequest("content.editReply", originalTitle, replyText, commentRef), String[].class);
    }

    public Observable<String> contentHide(String title) {
        return registeredRequest(new RpcRequest("content.hide", title), String.class);
    }

    public Observable<String> contentUnhide(String contentId) {
        return registeredRequest(new RpcRequest("content.unhide", contentId), String.class);
    }

    public Observable<String> contentMarkInappropriate(String contentId) {
        return registeredRequest(new RpcRequest("content.markAsInappropriate", contentId), String.class);
    }

    public Observable<AttendeeActivityItemsResponse> activityFetch(String lastKnown, String attendeeId) {
        // The attendee id is always the first argument, and the cursor is added second only when
        // it is non-null.
        return lastKnown == null ? registeredRequest(new RpcRequest("activity.fetch", attendeeId), AttendeeActivityItemsResponse.class) : registeredRequest(new RpcRequest("activity.fetch", attendeeId, lastKnown), AttendeeActivityItemsResponse.class);
    }

    public Observable<Attendee> attendeeFetch(String id) {
        return registeredRequest(new RpcRequest("attendee.fetch", id), Attendee.class);
    }

    public Observable<NotificationListResponse> notifyFetch(String lastSync) {
        // As in timelineFetch, only null omits the sync cursor.
        return lastSync == null ? registeredRequest(new RpcRequest("notify.fetch"), NotificationListResponse.class) : registeredRequest(new RpcRequest("notify.fetch", lastSync), NotificationListResponse.class);
    }

    public Observable<String[]> briefcaseSave(Briefcase item) {
        return registeredRequest(new RpcRequest("briefcase.save", item), String[].class);
    }

    public Observable<BriefcaseListResponse> briefcaseSync(String lastKnownCursor) {
        // A null cursor requests a full sync; any other value, including "", is sent as the
        // cursor.
        return lastKnownCursor == null ? registeredRequest(new RpcRequest("briefcase.sync"), BriefcaseListResponse.class) : registeredRequest(new RpcRequest("briefcase.sync", lastKnownCursor), BriefcaseListResponse.class);
    }

    public Observable<String[]> vote(String pollObjectId, int position) {
        // A negative position fails at once with an error observable, without resolving a session
        // or sending anything.
        if (position < 0) {
            return Observable.error(new IllegalArgumentException("position should >= 0"));
        } else {
            // Converts the zero-based position to the one-based value sent to the server: position
            // 0 sends 1, and position 2 sends 3.
            return registeredRequest(new RpcRequest("poll.vote", pollObjectId, position + 1), String[].class);
        }
    }

    public Observable<PollsListResponse> pollsForSession(String sessionId) {
        return registeredRequest(new RpcRequest("poll.linkedTo", sessionId), PollsListResponse.class);
    }

    public Observable<PollsListResponse> pollsForTimeline() {
        return registeredRequest(new RpcRequest("poll.linkedToTimeline"), PollsListResponse.class);
    }

    public Observable<String> profileResendVerification() {
        return registeredRequest(new RpcRequest("account.resendVerificationEmail"), String.class);
    }

    public Observable<String> profileResetPasswordEmail(String email) {
        return registeredRequest(new RpcRequest("account.sendResetPasswordLink", email), String.class);
    }

    public Observable<String> accountChangePassword(String oldPass, String newPass) {
        return registeredRequest(new RpcRequest("account.changePassword", oldPass, newPass), String.class);
    }

    public Observable<String> accountChangeCredentials(String newEmail, String password) {
        return registeredRequest(new RpcRequest("account.changeCredentials", newEmail, password), String.class);
    }

    public Observable<AdsListResponse> adsAll(String lastKnown) {
        // Null or empty lastKnown requests all ads without a cursor, matching attendeeAllStream.
        return TextUtils.isEmpty(lastKnown) ?
                registeredRequest(new RpcRequest("ads.all"), AdsListResponse.class) :
                registeredRequest(new RpcRequest("ads.all", lastKnown), AdsListResponse.class);
    }

    public Observable<Rating> rating(String objectId) {
        return registeredRequest(new RpcRequest("rating.fetch", objectId), Rating.class);
    }

    public Observable<HubSettings> hubSettings() {
        return registeredRequest(new RpcRequest("hub.settings"), HubSettings.class);
    }

    public Observable<RssFeedResponse> getRssFeed(String url) {
        return registeredRequest(new RpcRequest("rss.fetchFeed", url), RssFeedResponse.class);
    }

    /**
     * Opens a batch, runs the handler on the calling thread and commits in finally, so the batch
     * is committed even if the handler throws. The requests here are lazy, so only work the
     * handler actually subscribes to runs between the two calls.
     */
    public <T> T inTransaction(Func0<T> handler) {
        try {
            mRpcClient.beginBatch();
            return handler.call();
        } finally {
            mRpcClient.commitBatch();
        }
    }

    /**
     * The batch is opened on each subscription rather than once, so subscribing the returned
     * observable twice opens and commits two batches.
     */
    public <T> Observable<T> inTransaction(final Observable<T> observable) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                subscribeTo(subscriber);
            }

            public void subscribeTo(Subscriber<? super T> subscriber) {
                mRpcClient.beginBatch();
                try {
                    // The source is subscribed between begin and commit. Its subscription is
                    // attached to the caller so it is unsubscribed with it.
                    subscriber.add(observable.subscribe(subscriber));
                } finally {
                    // Runs even if subscribing throws. The Subscription returned by commitBatch is
                    // attached to the caller, so it is unsubscribed along with the caller.
                    subscriber.add(mRpcClient.commitBatch());
                }
            }
        });
    }
}
