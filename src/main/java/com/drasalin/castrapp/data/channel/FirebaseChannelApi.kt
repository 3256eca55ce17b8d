/*
 * Exposes channel data from the Firebase Realtime Database as RxJava streams and writes. Each
 * method builds a path from a DbRefs constant and the given ids, then either wraps a read or
 * listener in a Single, Flowable, Observable or Completable source, or writes several paths in one
 * update. Long-lived listeners sit in shared watcher fields: a watch call gives a watcher a path,
 * and the matching stop or clear call releases it, so callers must pair every watch with one of
 * them. Role listeners are looked up by path in mWatchRoleRefs when they are stopped. Presence
 * writes pair an updateChildren map with onDisconnect handlers.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.data.FirebaseRefValueWatcher
import com.drasalin.castrapp.data.FirebaseSingleQueryChildWatcher
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import kotlin.jvm.internal.Ref

object FirebaseChannelApi {
    /**
     * One watcher instance serves every getChannelCreator call; LATEST keeps only the newest value
     * when a subscriber falls behind.
     */
    val mChannelCreatorWatcher: FirebaseRefValueWatcher<Result> = ChannelCreatorWatcher(BackpressureStrategy.LATEST)
    /**
     * Used only by watchChannelMembersCount and released by clearChannelMembersWatcher.
     */
    private var mChannelMembersWatcher = ChannelMembersWatcher(BackpressureStrategy.LATEST)
    /**
     * The three discovery watchers use BUFFER so no ranked child is dropped while a subscriber is
     * slow. Each is given its own mapper object that yields an id and rank pair.
     */
    val mDiscoverPublicActiveWatcher =
            FirebaseSingleQueryChildWatcher<Pair<String, Double>>(BackpressureStrategy.BUFFER, ActiveRankMapper)
    val mDiscoverPublicPopularWatcher =
            FirebaseSingleQueryChildWatcher<Pair<String, Double>>(BackpressureStrategy.BUFFER, PopularRankMapper)
    val mDiscoverPublicRecentWatcher =
            FirebaseSingleQueryChildWatcher<Pair<String, Double>>(BackpressureStrategy.BUFFER, RecentRankMapper)

    /**
     * Shared by every isChannelMember call, so stopWatchingChannelMembership releases them all
     * together.
     */
    private val mIsChannelMemberWatcher = IsChannelMemberWatcher(BackpressureStrategy.LATEST)
    val mIsRoomEmptyWatcher: FirebaseRefValueWatcher<Boolean> = RoomEmptyWatcher(BackpressureStrategy.LATEST)

    private val mPublicMembersChildEventListener = PublicMembersChildEventListener()
    /**
     * getChannelUsers returns this relay. A PublishRelay replays nothing, so a subscriber gets
     * only values emitted after it subscribes.
     */
    internal val mPublicMembersRelay: PublishRelay<String> = PublishRelay.create<String>()

    private val mStatsMemberWatcher = StatsMemberWatcher(BackpressureStrategy.LATEST)
    /**
     * Keys must match the path stopWatchingRole builds, leading slash included, or the lookup
     * there finds nothing.
     */
    internal var mWatchRoleRefs = HashMap<String, ValueEventListener>()
    /** Emitted by watchRole while the user has no role entry; Role.parseRole reads it as Member. */
    const val USER_NONE = "none"

    private val rulesWatcher = RulesWatcher(BackpressureStrategy.LATEST)

    /**
     * The one-shot read becomes a Flowable that emits at most one pair and then completes.
     */
    fun getChannelItem(channelId: String): Flowable<Pair<String, ChannelItemDTO>> = Single.create(ChannelItemSubscriber(channelId))
            .toFlowable()

    /**
     * The ref is built once and shared by the source that adds the listener and the action that
     * removes it.
     */
    fun watchChannelStats(channelId: String): Flowable<Pair<String, ChannelStatsDTO>> {
        val ref = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.STATS + "/" + channelId)

        // shared holder so the disposer can remove the listener the subscriber registers
        val valueListener = Ref.ObjectRef<ValueEventListener?>()
        valueListener.element = null

        // doFinally runs on completion, on error and on cancel, so the stats listener is removed
        // however the stream ends.
        return Flowable.create<Pair<String, ChannelStatsDTO>>(WatchChannelStatsSource(valueListener, channelId, ref)
        , BackpressureStrategy.LATEST).doFinally(WatchChannelStatsCancel(ref, valueListener))
    }

    fun getChannelStats(channelId: String): Single<Pair<String, ChannelStatsDTO>> {
        return Single.create(ChannelStatsSubscriber(channelId))
    }

    /**
     * Every subscription creates a new source, so two subscribers register two listeners.
     */
    fun watchRole(channelId: String, userId: String): Flowable<String> = Flowable.create<String>(WatchRoleOnSubscribe(channelId, userId), BackpressureStrategy.LATEST)

    /**
     * Rebuilds the same path form used as the map key. If no listener is stored, nothing happens.
     */
    fun stopWatchingRole(channelId: String, userId: String) {
        val ref = "/" + DbRefs.CHANNELS.ROLES + "/" + channelId + "/" + userId
        if (mWatchRoleRefs.containsKey(ref)) {
            FirebaseDatabase.getInstance().getReference(ref)
                    .removeEventListener(mWatchRoleRefs[ref]!!)
        }
    }

    fun getUserRoleInChannel(channelId: String, userId: String): Single<String> =
            Single.create(UserRoleInChannelSubscriber(channelId, userId))

    fun getChannelAdmins(channelId: String): Flowable<String> =
            Flowable.create<String>(ChannelAdminsSubscriber(channelId), BackpressureStrategy.BUFFER)

    fun getChannelModerators(channelId: String): Flowable<String> = Flowable.create<String>(ChannelModeratorsSubscriber(channelId), BackpressureStrategy.BUFFER)

    /**
     * The path ends at the member's own node, e.g. channel "c1" and member "u1" give
     * "/<MEMBERS>/c1/u1".
     */
    fun isChannelMember(channelId: String, memberId: String): Flowable<Boolean> {
        return mIsChannelMemberWatcher.watch("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId)
    }

    /**
     * Takes no path, unlike clearRef used for member stats and rules, so it releases every
     * membership watch at once.
     */
    fun stopWatchingChannelMembership() {
        mIsChannelMemberWatcher.clear()
    }

    /**
     * One-shot counterpart of isChannelMember that does not go through the shared watcher.
     */
    fun isChannelMemberSingle(channelId: String, memberId: String): Single<Boolean> =
            Single.create(ChannelMemberSingleSubscriber(channelId, memberId))

    /**
     * stopWatchingChannelMemberStats must build this exact string so that clearRef matches the
     * watch.
     */
    fun watchChannelMemberStats(channelId: String, memberId: String): Flowable<ChannelStatsMemberDTO> {
        val ref = "/" + DbRefs.CHANNELS.STATS_MEMBERS + "/" + channelId + "/" + memberId
        return mStatsMemberWatcher.watch(ref)
    }

    fun stopWatchingChannelMemberStats(channelId: String, memberId: String) {
        val ref = "/" + DbRefs.CHANNELS.STATS_MEMBERS + "/" + channelId + "/" + memberId
        mStatsMemberWatcher.clearRef(ref)
    }

    /**
     * Reads only the messages child of the member's stats node, not the whole stats object.
     */
    fun getMemberMessagesCount(channelId: String, memberId: String): Single<Long> {
        val ref = "/" + DbRefs.CHANNELS.STATS_MEMBERS + "/" + channelId + "/" + memberId + "/messages"
        return Single.create(MemberMessagesCountSubscriber(ref))
    }

    /**
     * Watches only the creator child of the channel's node under ALL.
     */
    fun getChannelCreator(channelId: String): Flowable<Result> {
        return mChannelCreatorWatcher.watch("/" + DbRefs.CHANNELS.ALL + "/" + channelId + "/creator")
    }

    fun stopChannelCreatorWatch() {
        mChannelCreatorWatcher.clear()
    }

    /**
     * The Boolean comes from RoomEmptyWatcher reading the channel's stats messages node.
     */
    fun isRoomEmpty(channelId: String): Flowable<Boolean> {
        return mIsRoomEmptyWatcher.watch("/" + DbRefs.CHANNELS.STATS + "/" + channelId + "/messages")
    }

    fun stopIsRoomEmptyWatcher() {
        mIsRoomEmptyWatcher.clear()
    }

    /**
     * Registers server-side presence fallbacks first, then reads the favorites entry once. The
     * write map is not applied here; it is passed to ConnectToChannelListener together with the
     * ids. ServerValue.TIMESTAMP is replaced by server time when written.
     */
    fun connectToChannel(channelId: String, memberId: String) {
        val childUpdates = HashMap<String, Any?>()
        childUpdates["/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/online"] = true
        childUpdates["/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/lastSeen"] = ServerValue.TIMESTAMP
        childUpdates["/" + DbRefs.USERS.FEED + "/" + memberId + "/" + channelId + "/lastUpdate"] = ServerValue.TIMESTAMP
        childUpdates["/" + DbRefs.USERS.FEED + "/" + memberId + "/" + channelId + "/channel/update"] = "opened"

        // If the connection drops, the server sets online to false and lastSeen to its own time
        // without the client.
        FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/online")
                .onDisconnect()
                .setValue(false)
        FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/lastSeen")
                .onDisconnect()
                .setValue(ServerValue.TIMESTAMP)

        // The result of this single read decides what ConnectToChannelListener does with
        // childUpdates.
        FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.USERS.FEED_FAVORITES + "/" + memberId + "/" + channelId)
                .addListenerForSingleValueEvent(ConnectToChannelListener(childUpdates, memberId, channelId))
    }

    /**
     * Writes the offline state directly and cancels the fallbacks set by connectToChannel.
     * lastMsgId is added only when lastMessageId is non-null; a null leaves the stored value
     * untouched.
     */
    fun disconnectFromChannel(channelId: String, memberId: String, lastMessageId: String?) {
        val childUpdates = HashMap<String, Any>()
        childUpdates["/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/online"] = false
        childUpdates["/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/lastSeen"] = ServerValue.TIMESTAMP

        lastMessageId?.let {
            childUpdates["/" + DbRefs.USERS.CHANNELS + "/" + memberId + "/" + channelId + "/lastMsgId"] = it
        }

        childUpdates["/" + DbRefs.USERS.CHANNELS + "/" + memberId + "/" + channelId + "/lastUpdate"] = ServerValue.TIMESTAMP

        // Both onDisconnect handlers are cancelled before the write, so a later drop cannot
        // overwrite the state written here.
        FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/online")
                .onDisconnect()
                .cancel()
        FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId + "/" + memberId + "/lastSeen")
                .onDisconnect()
                .cancel()

        // The root ref is used because every key in childUpdates is an absolute path. One
        // updateChildren call writes all of them together.
        FirebaseDatabase.getInstance()
                .getReference()
                .updateChildren(childUpdates)
    }

    fun removeFromMember(channelId: String, memberId: String): Completable =
            Completable.create(RemoveFromMember(channelId, memberId))

    /**
     * The three next-page methods differ only in the ref they pass. startRank and lastId mark
     * where the previous page stopped.
     */
    private fun discoverPublicChannelsNextPageWithRef(ref: String, lastId: String, startRank: Double): Flowable<Pair<String, Double>> {
        return Flowable.create<Pair<String, Double>>(ChannelsNextPageFlowable(ref, startRank, lastId),
                BackpressureStrategy.BUFFER)
    }

    /**
     * First page: the PAGE_SIZE children with the lowest rank. Further pages come from
     * discoverPublicActiveChannelsNextPage, using the last item's id and rank.
     */
    fun discoverPublicActiveChannels(): Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>> {
        val query = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.PUBLIC)
                .orderByChild("rank").limitToFirst(Constants.Discovery.PAGE_SIZE)
        // flatMap turns each id and rank pair into IncomingData carrying the channel item.
        return mDiscoverPublicActiveWatcher.watch(query).flatMap(DiscoverActiveChannelsFunction)
    }

    fun discoverPublicActiveChannelsNextPage(lastId: String, startRank: Double): Flowable<Pair<String, Double>> {
        return discoverPublicChannelsNextPageWithRef(DbRefs.CHANNELS.PUBLIC, lastId, startRank)
    }


    fun discoverPublicPopularChannels(): Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>> {
        val query = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.PUBLIC_POPULAR)
                .orderByChild("rank").limitToFirst(Constants.Discovery.PAGE_SIZE)
        return mDiscoverPublicPopularWatcher.watch(query).flatMap(DiscoverPopularChannelsFunction)
    }

    fun discoverPublicPopularChannelsNextPage(lastId: String, startRank: Double): Flowable<Pair<String, Double>> {
        return discoverPublicChannelsNextPageWithRef(DbRefs.CHANNELS.PUBLIC_POPULAR, lastId, startRank)
    }


    fun discoverPublicRecentChannels(): Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>> {
        val query = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.PUBLIC_RECENT)
                .orderByChild("rank").limitToFirst(Constants.Discovery.PAGE_SIZE)
        // Unlike active and popular, recent channels go through DiscoverChannelItemMapper.
        return mDiscoverPublicRecentWatcher.watch(query).flatMap(DiscoverChannelItemMapper)
    }

    fun discoverPublicRecentChannelsNextPage(lastId: String, startRank: Double): Flowable<Pair<String, Double>> {
        return discoverPublicChannelsNextPageWithRef(DbRefs.CHANNELS.PUBLIC_RECENT, lastId, startRank)
    }

    /**
     * Uses doOnCancel, not doFinally as watchChannelStats does, so the listener is removed only
     * when the subscriber cancels, not when the stream completes or errors.
     */
    fun watchChannelFavorite(userId: String, channelId: String): Flowable<Boolean> {
        val ref = "/" + DbRefs.USERS.FEED_FAVORITES + "/" + userId + "/" + channelId

        // shared holder so the cancel action can remove the listener the subscriber registers
        val valueListener = Ref.ObjectRef<ValueEventListener?>()
        valueListener.element = null

        return Flowable.create<Boolean>(WatchChannelFavoriteSource(valueListener, ref),
                BackpressureStrategy.LATEST).doOnCancel(WatchChannelFavoriteCancel(ref, valueListener))
    }

    fun addChannelToFavorite(userId: String, channelId: String): Single<Boolean> =
            Single.create(AddChannelToFavoriteSingle(userId, channelId))

    fun removeChannelFromFavorite(userId: String, channelId: String): Single<Boolean> =
            Single.create(RemoveChannelFromFavorite(userId, channelId))

    /**
     * push().key makes both ids on the client without writing anything: the channel id under ALL
     * and the task id under the channel-create queue. CreateChannelObservable receives both.
     */
    fun createChannel(name: String, userId: String): Observable<Result> {
        val channelId = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.CHANNELS.ALL).push().key
        val taskId = FirebaseDatabase.getInstance()
                .getReference("/" + DbRefs.QUEUES.TASKS.CHANNEL_CREATE).push().key

        return Observable.create(CreateChannelObservable(name, userId, taskId, channelId))
    }

    fun deleteChannel(channelId: String, userId: String): Single<Unit> =
            Single.create(DeleteChannelSingle(userId, channelId))

    fun banUser(channelId: String, userId: String, bannedId: String, reason: String): Single<Unit> =
            Single.create(BanUserSingle(userId, bannedId, channelId, reason))

    fun inviteUser(channelId: String, userId: String, invitedId: String): Single<Unit> =
            Single.create(InviteUserSubscriber(userId, channelId, invitedId))

    fun setRole(channelId: String, userId: String, memberId: String, role: String): Single<Unit> =
            Single.create(SetRoleSource(channelId, userId, memberId, role))

    fun warnUser(channelId: String, userId: String, warnedId: String, reason: String): Single<Unit> =
            Single.create(WarnUserSource(channelId, userId, warnedId, reason))

    /**
     * rulesWatcher is shared; stopWatchingChannelRules must build the same path for clearRef to
     * match.
     */
    fun watchChannelRules(channelId: String): Flowable<ChannelRulesDTO> {
        return rulesWatcher.watch("/" + DbRefs.CHANNELS.RULES + "/" + channelId)
    }

    fun stopWatchingChannelRules(channelId: String) {
        rulesWatcher.clearRef("/" + DbRefs.CHANNELS.RULES + "/" + channelId)
    }

    /**
     * Gets both the current and the new rules, so the source can compare them.
     */
    fun setChannelRules(channelId: String, currentRules: ChannelRulesDTO, newRules: ChannelRulesDTO): Observable<Result> =
            Observable.create<Result>(SetChannelRulesSource(currentRules, newRules, channelId))

    fun checkChannelNameAvailability(name: String): Single<Boolean> {
        // TODO check IF NAME already exists in the channels/all
        return Single.just(true)
    }

    fun removeFeedInvite(uid: String, channelId: String): Single<Unit> =
            Single.create<Unit>(RemoveFeedInvite(uid, channelId))

    fun removeBanItemFromFeed(uid: String, channelId: String): Single<Unit> =
            Single.create<Unit>(RemoveBanItemFromFeed(uid, channelId))

    fun removeWarnItemFromFeed(uid: String, channelId: String): Single<Unit> =
            Single.create<Unit>(RemoveWarnItemFromFeedSource(uid, channelId))

    fun removeUserFromChannel(uid: String, channelId: String): Single<Unit> =
            Single.create<Unit>(RemoveUserFromChannelSource(uid, channelId))

    fun watchChannelMembersCount(channelId: String): Flowable<Long> {
        return mChannelMembersWatcher.watch("/" + DbRefs.CHANNELS.STATS + "/" + channelId + "/members")
    }

    /**
     * With startKey, startAt is inclusive, so the first child returned is the previous page's last
     * key. E.g. after a page ending in "m", the query returns "m" plus up to PAGE_SIZE new keys.
     * startKey goes to the subscriber with the query.
     */
    fun getChannelMembersPage(channelId: String, startKey: String?): Flowable<String> {
        val query = startKey?.let {
            FirebaseDatabase.getInstance()
                    .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId)
                    .orderByKey().startAt(it)
                    .limitToFirst(Constants.Channel.Members.PAGE_SIZE + 1) // +1 item - last used key
        } ?: run {
            FirebaseDatabase.getInstance()
                    .getReference("/" + DbRefs.CHANNELS.MEMBERS + "/" + channelId)
                    .orderByKey()
                    .limitToFirst(Constants.Channel.Members.PAGE_SIZE)
        }

        // BUFFER keeps every member key of the page while the subscriber is slow.
        return Flowable.create<String>(ChannelMembersPageSubscriber(query, startKey), BackpressureStrategy.BUFFER)
    }

    fun clearChannelMembersWatcher() {
        mChannelMembersWatcher.clear()
    }

    /**
     * The path has no leading slash, unlike the other methods. One listener instance is shared by
     * every call.
     */
    fun getChannelUsers(cid: String): Flowable<String> {
        val query = FirebaseDatabase.getInstance()
                .getReference(DbRefs.CHANNELS.MEMBERS + "/" + cid)

        // The listener is added as soon as this method is called, before anything subscribes to
        // the returned stream.
        query.addChildEventListener(mPublicMembersChildEventListener)

        // doFinally removes the listener from this query when the stream completes, errors or is
        // cancelled.
        return mPublicMembersRelay
                .subscribeOn(Schedulers.io())
                .toFlowable(BackpressureStrategy.BUFFER)
                .doFinally { query.removeEventListener(mPublicMembersChildEventListener) }
    }

    /**
     * Removes every stored role listener and clears each watcher field. Listeners from
     * watchChannelStats, watchChannelFavorite and getChannelUsers are tied to their own streams
     * and are not touched here.
     */
    fun clear() {
        // The values are read by key during iteration, so the map must not change while this loop
        // runs.
        for (ref in mWatchRoleRefs.keys) {
            FirebaseDatabase.getInstance().getReference(ref).removeEventListener(mWatchRoleRefs[ref]!!)
        }
        rulesWatcher.clear()
        mStatsMemberWatcher.clear()
        mIsChannelMemberWatcher.clear()
        mChannelCreatorWatcher.clear()
        mIsRoomEmptyWatcher.clear()
        mDiscoverPublicActiveWatcher.clear()
        mDiscoverPublicPopularWatcher.clear()
        mDiscoverPublicRecentWatcher.clear()
        clearChannelMembersWatcher()
    }
}
