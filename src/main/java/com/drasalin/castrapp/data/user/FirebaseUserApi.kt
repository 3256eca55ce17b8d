/*
 * Exposes Firebase Realtime Database user data as RxJava streams, covering profiles, stats, chats,
 * channel last-message ids, paged feeds and block lists. Long-lived watches keep shared singleton
 * state, either a stored path with one listener feeding a relay or a reusable watcher object, so
 * repeated calls reuse a registration instead of stacking listeners. One-shot reads and writes are
 * wrapped in Single, Completable or Flowable through OnSubscribe classes. clear() detaches the
 * listeners tracked in these fields and resets the stored profile and stats paths.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.FirebaseSingleQueryChildWatcher
import com.drasalin.castrapp.data.FirebaseSingleQueryValueWatcher
import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import kotlin.Pair
import kotlin.jvm.internal.Ref

object FirebaseUserApi {

    /**
     * At most one profile listener exists at a time. When the path differs from the stored one,
     * the same listener is detached from the old path and attached to the new one; when the path
     * matches, nothing is registered again. Values come from profileRelay, which replays the
     * latest profile, so after switching uid a new subscriber can first get the previous user's
     * profile until the new snapshot arrives.
     */
    fun watchUserProfile(uid: String): Flowable<UserProfileDTO> {
        val ref = DbRefs.USERS.PROFILES + "/" + uid
        val userProfileRef = FirebaseDatabase.getInstance().getReference(ref)
        // True only for a non-null path that differs from ref; a null profileRef makes the safe
        // call yield null, so that case falls through to the else-if branch.
        if(profileRef?.equals(ref) == false){
            FirebaseDatabase.getInstance().getReference(profileRef).removeEventListener(profileValueEventListener)
            userProfileRef.addValueEventListener(profileValueEventListener)
            profileRef = ref
        } else if (profileRef == null){
            userProfileRef.addValueEventListener(profileValueEventListener)
            profileRef = ref
        }
        // LATEST keeps only the newest profile when downstream is slower than updates.
        return profileRelay.subscribeOn(Schedulers.io()).toFlowable(BackpressureStrategy.LATEST)
    }

    fun getUserProfileInformations(userId: String): Single<UserProfileDTO> {
        // A blank id returns an empty DTO without a database read, rather than building a path
        // with an empty uid segment.
        return if(userId.isBlank()) Single.just(UserProfileDTO())
        else Single.create(UserProfileInformationsSubscribe(userId))
    }

    fun setUserName(auth: AuthUser, name: String): Single<Unit> {
        return Single.create(SetUserNameOnSubscribe(name, auth))
    }

    fun setUserColor(userId: String, color: Int): Single<Unit> {
        return Single.create(SetUserColorOnSubscribe(userId, color))
    }

    fun setProfilePicture(uid: String, picture: Media): Single<Unit> {
        return Single.create(SetProfilePictureOnSubscribe(uid, picture))
    }

    /**
     * Shared by every watchUserProfile subscriber; internal visibility lets other code in the
     * module push profiles into it.
     */
    internal val profileRelay = BehaviorRelay.create<UserProfileDTO>()
    private val profileValueEventListener = ProfileValueEventListener()
    /**
     * Path the single profile listener is attached to; null means none is attached.
     */
    private var profileRef : String? = null

    fun checkUserNameAvailability(userId: String, name: String): Flowable<Boolean> {
        // The mapper is replaced on every call, so the shared watcher interprets results relative
        // to the latest userId only.
        mCheckUsernameAvailabilityWatcher.dataMapper = UserNameAvailabilityMapper(userId)
        // Selects entries under the usernames node whose stored value equals the requested name.
        val ref = FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.USERNAMES}")
                .orderByValue()
                .equalTo(name)
        ref.keepSynced(false)
        return mCheckUsernameAvailabilityWatcher.watch(ref)
    }

    fun clearCheckUsernameAvailability() {
        mCheckUsernameAvailabilityWatcher.clear()
    }

    /**
     * One watcher serves every availability check; clearCheckUsernameAvailability and clear() tear
     * it down.
     */
    private val mCheckUsernameAvailabilityWatcher = FirebaseSingleQueryValueWatcher<Boolean>(
        BackpressureStrategy.LATEST,
        CheckUsernameAvailabilityWatcher
    )

    // -------------------------------------------------
    // STATS
    // -------------------------------------------------

    fun getUserProfileStats(uid: String): Flowable<UserStatsDTO> {
        val ref = DbRefs.USERS.STATS + "/" + uid
        val userStatsRef = FirebaseDatabase.getInstance().getReference(ref)
        // Same single-listener swap as watchUserProfile, except statsRef is updated before the
        // listener is reattached.
        if(statsRef?.equals(ref) == false){
            FirebaseDatabase.getInstance().getReference(statsRef).removeEventListener(statsValueEventListener)
            statsRef = ref
            userStatsRef.addValueEventListener(statsValueEventListener)
        } else if (statsRef == null){
            userStatsRef.addValueEventListener(statsValueEventListener)
            statsRef = ref
        }
        return statsRelay.subscribeOn(Schedulers.io()).toFlowable(BackpressureStrategy.LATEST)
    }

    /**
     * Like profileRelay, it keeps its last value after clear(), so a later subscriber still gets
     * the previous stats first.
     */
    internal val statsRelay = BehaviorRelay.create<UserStatsDTO>()
    private val statsValueEventListener = StatsValueEventListener()
    private var statsRef : String? = null

    /**
     * Unlike getUserProfileStats, each subscription gets its own subscribe object rather than the
     * shared relay, and BUFFER keeps every snapshot instead of only the latest.
     */
    fun getUserStats(userId: String): Flowable<UserStatsDTO> {
        return Flowable.create(UserStatsFlowableSubscribe(userId), BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Keys are user ids used as the last path segment under the stats node; stopWatchingUserStats
     * rebuilds each path from its key.
     */
    internal val mLastUserStatsListeners = HashMap<String, ValueEventListener>()

    /**
     * Detaches every tracked listener, then empties the map so a second call does nothing.
     */
    fun stopWatchingUserStats() {
        for (listenerEntry: MutableMap.MutableEntry<String, ValueEventListener> in mLastUserStatsListeners) {
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.STATS}/${listenerEntry.key}")
                .removeEventListener(listenerEntry.value)
        }
        mLastUserStatsListeners.clear()
    }

    // -------------------------------------------------
    // PROFILE
    // -------------------------------------------------

    fun getUserProfile(userId: String): Flowable<UserProfileDTO> {
        return Flowable.create(UserProfileFlowableSubscribe(userId), BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Same layout as mLastUserStatsListeners, but the keys are segments under the profiles node.
     */
    internal val mLastUserProfileListeners = HashMap<String, ValueEventListener>()

    fun stopWatchingUserProfile() {
        for (listenerEntry: MutableMap.MutableEntry<String, ValueEventListener> in mLastUserProfileListeners) {
            FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.PROFILES}/${listenerEntry.key}")
                .removeEventListener(listenerEntry.value)
        }
        mLastUserProfileListeners.clear()
    }

    fun getSingleUserProfile(userId: String): Single<UserProfileDTO> {
        return Single.create(SingleUserProfileSubscribe(userId))
    }

    // -------------------------------------------------
    // PROFILE NAME
    // -------------------------------------------------

    fun getUserProfileName(userId: String): Single<String> {
        return Single.create(UserProfileNameSubscribe(userId))
    }

    // -------------------------------------------------
    // PROFILE PICTURE
    // -------------------------------------------------

    fun getUserProfilePicture(userId: String): Single<Result> {
        return Single.create(UserProfilePictureSubscribe(userId))
    }

    // -------------------------------------------------
    // CHATS
    // -------------------------------------------------

    internal fun parseDataSnapshotChat(dataSnapshot: DataSnapshot): UserChatDTO {
        // A node with no children, or with no "with" child, maps to an empty DTO, as does a null
        // getValue result, so callers never receive null.
        return if (!dataSnapshot.hasChildren() || !dataSnapshot.hasChild("with")) UserChatDTO()
        else dataSnapshot.getValue(UserChatDTO::class.java) ?: UserChatDTO()
    }

    fun getUserChat(userId: String, chatId: String): Single<UserChatDTO> {
        return Single.create(UserChatSubscribe(userId, chatId))
    }

    fun watchUserChats(userId: String): Flowable<IncomingData<UserChatDTO>> {
        // Only the latest path is remembered, so after watching two users only the second can be
        // cleared through stopWatchingUserChats.
        mWatchUserChatsRef = "/${DbRefs.USERS.CHATS}/$userId"
        return mChatsWatcher.watch("/${DbRefs.USERS.CHATS}/$userId")
    }

    private var mWatchUserChatsRef: String? = null

    private val mChatsWatcher = ChatsWatcher(BackpressureStrategy.BUFFER)

    /**
     * Clears only the remembered path; clear() instead calls mChatsWatcher.clear() directly.
     */
    fun stopWatchingUserChats() {
        val ref = mWatchUserChatsRef
        if (ref != null) {
            mChatsWatcher.clearRef(ref)
        }
    }

    // -------------------------------------------------
    // CHANNELS
    // -------------------------------------------------

    fun watchUserChannelLastMessageId(userId: String, channelId: String): Flowable<String> {
        // The ObjectRef is a mutable box created per call and shared by
        // LastMessageIdFlowableOnSubscribe and RemoveListenerAction, so both see the same listener
        // slot for this Flowable.
        val ref = FirebaseDatabase.getInstance().getReference("/${DbRefs.USERS.CHANNELS}/$userId/$channelId/lastMsgId")
        val listenerRef = Ref.ObjectRef<ValueEventListener>()
        listenerRef.element = null
        // doFinally runs after completion, error or cancellation, so the removal step runs however
        // the stream ends.
        return Flowable.create(LastMessageIdFlowableOnSubscribe(listenerRef, ref), BackpressureStrategy.LATEST)
        .doFinally(RemoveListenerAction(ref, listenerRef))
    }

    // -------------------------------------------------
    // FEED
    // -------------------------------------------------

    private val mFeedWatcher = FirebaseSingleQueryChildWatcher<Pair<String, FeedItemDTO>>(
        BackpressureStrategy.BUFFER,
        FeedWatcher
    )

    /**
     * Each FeedType has its own watcher (ALL above, CHATS here, FAVORITES below), so one feed can
     * be cleared while the others keep emitting.
     */
    private val mFeedChatWatcher = FirebaseSingleQueryChildWatcher<Pair<String, FeedItemDTO>>(
        BackpressureStrategy.BUFFER,
        FeedChatWatcher
    )

    private val mFeedFavoriteWatcher = FirebaseSingleQueryChildWatcher<Pair<String, FeedItemDTO>>(
        BackpressureStrategy.BUFFER,
        FeedFavoriteWatcher
    )

    fun feedHasItem(userId: String, feedType: FeedType): Single<Boolean> {
        return Single.create(FeedHasItemSubscribe(feedType, userId))
    }

    fun watchUserFeed(feedType: FeedType, userId: String): Flowable<IncomingData<Pair<String, FeedItemDTO>>> {
        val feedRef = feedType.ref.plus("/").plus(userId)
        // limitToLast on lastUpdate returns the newest page; for example, if PAGE_SIZE were 20 and
        // the feed held 50 items, only the 20 with the highest lastUpdate would be loaded.
        val query = FirebaseDatabase.getInstance().getReference(feedRef)
            .orderByChild("lastUpdate").limitToLast(Constants.Feed.PAGE_SIZE)
        // Because this when is an expression over FeedType, adding an enum constant stops
        // compilation until a watcher is chosen for it.
        return when(feedType) {
            FeedType.ALL -> mFeedWatcher.watch(query)
            FeedType.CHATS -> mFeedChatWatcher.watch(query)
            FeedType.FAVORITES -> mFeedFavoriteWatcher.watch(query)
        }
    }

    /**
     * A null feedType clears all three feed watchers; clear() relies on this.
     */
    fun clearWatchUserFeed(feedType: FeedType?){
        if(feedType == null) {
            mFeedWatcher.clear()
            mFeedChatWatcher.clear()
            mFeedFavoriteWatcher.clear()
        } else {
            when(feedType) {
                FeedType.ALL -> mFeedWatcher.clear()
                FeedType.CHATS -> mFeedChatWatcher.clear()
                FeedType.FAVORITES -> mFeedFavoriteWatcher.clear()
            }
        }
    }

    /**
     * lastUpdate and lastId act as the cursor handed to LoadFeedNextPageOnSubscribe for the next
     * page.
     */
    fun loadFeedNextPage(feedType: FeedType, userId: String, lastId: String, lastUpdate: Double): Flowable<Pair<String, FeedItemDTO>> {
        return Flowable.create(LoadFeedNextPageOnSubscribe(feedType, userId, lastUpdate, lastId), BackpressureStrategy.BUFFER)
    }

    fun removeFromFeed(feedType: FeedType, userId: String, itemId: String): Completable {
        return Completable.create(RemoveFromFeedOnSubscribe(userId, itemId))
    }

    fun setFeedItemExpanded(feedType: FeedType, userId: String, feedItemId: String, isExpanded: Boolean): Completable {
        return Completable.create(SetFeedItemExpandedOnSubscribe(feedType, userId, feedItemId, isExpanded))
    }

    // -------------------------------------------------
    // BLOCS
    // -------------------------------------------------

    fun blockUserId(authId: String, blockedId: String): Completable {
        // Blocking oneself completes at once with no write; the three methods below apply the same
        // self check, and their reads report false.
        return if(authId == blockedId) Completable.complete()
        else Completable.create(BlockUserIdSubscribe(authId, blockedId))
    }

    fun unblockUserId(authId: String, blockedId: String): Completable {
        return if(authId == blockedId) Completable.complete()
        else Completable.create(UnblockUserOnSubscribe(authId, blockedId))
    }

    fun isUserBlocked(authId: String, blockedId: String): Single<Boolean> {
        return if(authId == blockedId) Single.just(false) else Single.create(IsUserBlockedOnSubscribe(authId, blockedId))
    }

    fun watchUserBlocked(authId: String, blockedId: String): Observable<Boolean> {
        return if(authId == blockedId) Observable.just(false) else {
            val ref = "/${DbRefs.USERS.BLACKLISTS}/$authId/$blockedId"
            // One PublishRelay and one listener exist per blacklist path, and later calls for the
            // same pair share them. PublishRelay does not replay, so a subscriber arriving after
            // the initial snapshot waits for the next change.
            if (!mUserBlockedRelay.containsKey(ref)) {
                val relay = PublishRelay.create<Boolean>()
                mUserBlockedRelay[ref] = relay
                BlockedValueListener(relay).run {
                    FirebaseDatabase.getInstance().getReference(ref).addValueEventListener(this)
                    mUserBlockedListeners[ref] = this
                }
                relay
            } else {
                mUserBlockedRelay[ref] ?: Observable.just(false)
            }
        }
    }

    private val mUserBlockedRelay = HashMap<String, PublishRelay<Boolean>>()

    private val mUserBlockedListeners = HashMap<String, ValueEventListener>()

    /**
     * Detaches each tracked listener by its path, then drops the relays. A dropped relay never
     * completes, so its existing subscribers simply stop receiving values.
     */
    fun clearBlockedUserWatchers() {
        mUserBlockedListeners.keys.forEach { ref -> FirebaseDatabase.getInstance().getReference(ref)
            .removeEventListener(mUserBlockedListeners[ref]) }
        mUserBlockedListeners.clear()
        mUserBlockedRelay.clear()
    }

    /**
     * Nulling profileRef and statsRef makes the next watch call take the null branch and register
     * afresh; the remaining calls empty the per-id maps, chats, the username check, all feeds and
     * the block watchers.
     */
    fun clear() {
        if (profileRef != null) FirebaseDatabase.getInstance().getReference(profileRef).removeEventListener(profileValueEventListener)
        profileRef = null
        if (statsRef != null) FirebaseDatabase.getInstance().getReference(statsRef).removeEventListener(statsValueEventListener)
        statsRef = null
        stopWatchingUserProfile()
        stopWatchingUserStats()
        mChatsWatcher.clear()
        clearCheckUsernameAvailability()
        clearWatchUserFeed(null)
        clearBlockedUserWatchers()
    }

}
