/*
 * Builds reactive streams of the signed-in user's feed and applies feed edits, joining the auth,
 * user, channel and message Firebase APIs. A watched or paged feed event goes through mapFeedItem,
 * which picks a branch by which part of the item is set (channel, chat or news) and joins live
 * lookups into a FeedItem tagged with the event's IncomingType. Edit methods read the current auth
 * user once, fall back to an anonymous AuthUser if that read fails, and then run the write.
 * releaseFeed ends the watches that feed subscriptions rely on.
 */
package com.drasalin.castrapp.domain.feed

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.message.FirebaseMessageApi
import com.drasalin.castrapp.data.news.NewsDTO
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.data.user.UserChatDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.chat.Chat
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.drasalin.castrapp.domain.model.user.User

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Singleton, so its public fields are one shared copy for every caller in the process.
 */
object FeedInteractor {

    /**
     * Public mutable var on the singleton: any caller can replace the pair, and every caller then
     * sees the new value.
     */
    var mUserFeed: Pair<String, HashMap<String, FeedItem>> = Pair("", hashMapOf())

    var mUserChatsFeed: Pair<String, HashMap<String, FeedItem>> = Pair("", hashMapOf())

    var mUserFavoritesFeed: Pair<String, HashMap<String, FeedItem>> = Pair("", hashMapOf())

    /**
     * Completes only after both writes: the feed entry is removed first, then andThen removes the
     * user from the channel's members. If the first write fails, the second is never started and
     * the Single errors.
     */
    fun removeChannelFromFeed(feedType: FeedType, channelId: String): Single<Unit> {
        // firstOrError takes just the current auth value and does not follow later sign-ins. An
        // error or an empty stream is replaced by an anonymous AuthUser, so the writes still run
        // with that user's uid.
        return FirebaseAuthApi.currentAuthUser.firstOrError()
            .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
            .flatMap {
                FirebaseUserApi.removeFromFeed(feedType, it.uid, channelId)
                    .andThen(
                        FirebaseChannelApi.removeFromMember(channelId, it.uid)
                    ).toSingle { Unit }
            }

    }

    /**
     * Unlike removeChannelFromFeed, this only removes the feed entry and changes no membership.
     */
    fun removeChatFromFeed(feedType: FeedType, chatId: String): Single<Unit> {
        return FirebaseAuthApi.currentAuthUser.firstOrError()
            .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
            .flatMap {
                FirebaseUserApi.removeFromFeed(feedType, it.uid, chatId)
                    .toSingle { Unit }

            }
    }

    /**
     * Follows every auth emission rather than the first one. Each emission starts its own
     * feedHasItem lookup, so one Boolean comes out per auth value.
     */
    fun hasFeedItem(feedType: FeedType): Flowable<Boolean> =
        FirebaseAuthApi.currentAuthUser
            .flatMapSingle {
                FirebaseUserApi.feedHasItem(it.uid, feedType)
            }





    /**
     * The branch is chosen by the first non-null field, checked in order channel, chat, news. An
     * item with both channel and chat set therefore takes the channel path, and an item with none
     * of them becomes FeedItem.Unknown.
     */
    internal fun mapFeedItem(
        authId: String,
        inc: IncomingData<Pair<String, FeedItemDTO>>
    ): Flowable<IncomingData<FeedItem>> {
                // These values are read once from the incoming event and reused in every later
                // emission of the returned stream.
                val id = inc.data.first
                val lastUpdate = inc.data.second.lastUpdate
                val open = inc.data.second.open

                return when {
                    // Channel path in stages: channel item, then stats, then unseen count, then
                    // the auth user's profile, then the auth user's message count, then the last
                    // message and its author's profile.
                    inc.data.second.channel != null -> {

                        FirebaseChannelApi.getChannelItem(id)
                            .flatMap {
                                // A deleted channel skips the live stats watch and emits once with
                                // an empty ChannelStatsDTO. The filter below keeps only stats
                                // whose id matches this item.
                                if (it.second.deleted != null)
                                    Flowable.just(
                                        Triple(
                                            it.first,
                                            it.second,
                                            ChannelStatsDTO()
                                        )
                                    )
                                else FirebaseChannelApi.watchChannelStats(id)
                                    .filter { stats -> stats.first == id }
                                    .map { stats ->
                                        Triple(
                                            it.first,
                                            it.second,
                                            stats.second
                                        )
                                    }
                            }
                            .flatMap { triple ->

                                if (triple.second.deleted != null)
                                    // The map values are typed Any and read back later with casts,
                                    // so the types matter: 0L is stored rather than 0 because the
                                    // cast to Long at the "unseenCount" read would throw for an
                                    // Int.
                                    Flowable.just(
                                        hashMapOf<String, Any>(
                                            "id" to triple.first,
                                            "item" to triple.second,
                                            "stats" to triple.third,
                                            "unseenCount" to 0L
                                        )
                                    )
                                else FirebaseUserApi.watchUserChannelLastMessageId(
                                    authId,
                                    triple.first
                                )
                                    .switchMap {
                                        // This counts messages in the channel after the user's
                                        // last seen message id. Every new last-seen id replaces
                                        // the earlier count watch.
                                        FirebaseMessageApi.watchChannelMessagesCountSince(
                                            triple.first,
                                            it
                                        )
                                    }
                                    .map { unseenCount ->
                                        hashMapOf(
                                            "id" to triple.first,
                                            "item" to triple.second,
                                            "stats" to triple.third,
                                            "unseenCount" to unseenCount
                                        )
                                    }
                            }
                            .flatMapSingle { itemMap ->

                                FirebaseUserApi.getSingleUserProfile(authId)
                                    .map {
                                        // apply changes this same map and returns it, so the next
                                        // stage reads "authProfile" back by key.
                                        itemMap.apply { put("authProfile", it) }
                                    }
                            }
                            .flatMapSingle { itemMap ->
                                val item = itemMap["item"] as ChannelItemDTO
                                // Deleted channels skip the count lookup and get 0L, again a Long
                                // to match the later cast.
                                if (item.deleted != null) {
                                    itemMap["authMessagesCount"] = 0L
                                    Single.just(itemMap)
                                } else {
                                    // Single lookup of how many messages the auth user has in this
                                    // channel, stored under "authMessagesCount".
                                    FirebaseChannelApi.getMemberMessagesCount(id, authId)
                                        .map {
                                            itemMap["authMessagesCount"] = it
                                            itemMap
                                        }
                                }
                            }
                            .switchMap { itemMap ->
                                val item = itemMap["item"] as ChannelItemDTO
                                val stats = itemMap["stats"] as ChannelStatsDTO
                                // Every key read here is written by an earlier stage. A missing
                                // key or a value of another type makes the cast throw and errors
                                // the stream.
                                val unseenCount = itemMap["unseenCount"] as Long
                                val authProfile = itemMap["authProfile"] as UserProfileDTO
                                val authMessagesCount = itemMap["authMessagesCount"] as Long
                                // Built from the channel item's fields plus the stats chosen
                                // above, which are empty for a deleted channel.
                                val channel = Channel(
                                    id,
                                    item.name,
                                    item.color,
                                    item.description,
                                    item.picture,
                                    stats = stats
                                )

                                // A deleted channel emits one ChannelFeed with no channel DTO,
                                // last message or author profile, and unseen and message counts of
                                // 0.
                                if (item.deleted != null)
                                    Flowable.just(
                                        IncomingData(
                                            FeedItem.ChannelFeed(
                                                lastUpdate,
                                                open,
                                                channel,
                                                null,
                                                null,
                                                null,
                                                unseenCount,
                                                authProfile,
                                                authMessagesCount
                                            ), inc.type
                                        )
                                    )
                                else return@switchMap (
                                        FirebaseMessageApi.watchLastChannelMessage(id)
                                            .filter { it.first == id }
                                            .flatMap { lastMessage ->

                                                FirebaseUserApi.getUserProfileInformations(lastMessage.second.authorId)
                                                    .map {
                                                        // The !! holds because this branch is only reached
                                                        // when channel was non-null. Each last-message event
                                                        // starts its own author profile lookup, and
                                                        // switchMap above drops this watch whenever an
                                                        // earlier stage emits a new map.
                                                        FeedItem.ChannelFeed(
                                                            lastUpdate,
                                                            open,
                                                            channel,
                                                            inc.data.second.channel!!,
                                                            lastMessage.second,
                                                            it,
                                                            unseenCount,
                                                            authProfile,
                                                            authMessagesCount
                                                        )
                                                    }
                                                    .map { IncomingData(it, inc.type) }
                                                    .toFlowable()
                                            }
                                        )
                            }
                    }
                    // A failed chat lookup is replaced with a default UserChatDTO so the stream
                    // goes on. The DTO is destructured into the other user's id and the last
                    // message id.
                    inc.data.second.chat != null ->
                        FirebaseUserApi.getUserChat(authId, id)
                            .onErrorReturn { UserChatDTO() }
                            .toFlowable()
                            .flatMap { (with, lastMsgId) ->

                                if (with.isBlank()) {
                                    // When the other user's id is blank (empty or whitespace
                                    // only), one placeholder ChatFeed with an empty Chat and User
                                    // is emitted and no message watch is started.
                                    Flowable.just(
                                        IncomingData(
                                            FeedItem.ChatFeed(
                                                id, lastUpdate,
                                                Chat("", User("", "", 0, null), null),
                                                null
                                            ), inc.type
                                        )
                                    )
                                } else
                                    FirebaseMessageApi.watchLastChatMessage(id)
                                        .filter { lastMessage -> lastMessage.first == id }
                                        .flatMap { lastMessage ->

                                            FirebaseUserApi.getUserProfileInformations(with)
                                                .map { profile ->
                                                    IncomingData(
                                                        FeedItem.ChatFeed(
                                                            id,
                                                            lastUpdate,
                                                            Chat(
                                                                id,
                                                                User(
                                                                    with, profile.name,
                                                                    profile.color, profile.picture
                                                                ),
                                                                lastMsgId
                                                            ),
                                                            lastMessage.second
                                                        ), inc.type
                                                    )
                                                }.toFlowable()
                                        }
                            }

                    inc.data.second.news != null -> {
                        // The when condition already checked news is non-null. The cast throws if
                        // the value is of another type.
                        val news = inc.data.second.news as NewsDTO
                        val feed = FeedItem.NewsFeed(
                            id, lastUpdate, news
                        )
                        // News items are emitted once and are not watched for later changes.
                        Flowable.just(IncomingData(feed, inc.type))
                    }

                    else -> Flowable.just(IncomingData(FeedItem.Unknown(id), inc.type))
                }
    }

    /**
     * Getting the user feed
     * @param feedType
     * @return Flowable<Pair<String, IncomingData<FeedItem>>>
     */
    fun getUserFeedItems(feedType: FeedType): Flowable<Pair<String, IncomingData<FeedItem>>> =
        FirebaseAuthApi.currentAuthUser
            .switchMap { auth ->

                FirebaseUserApi.watchUserFeed(feedType, auth.uid)
                    // A new event for an item replaces its earlier live lookups, so they can't bring back a removed or older item.
                    .groupBy { it.data.first }.flatMap { item -> item.switchMap { mapFeedItem(auth.uid, it) } }
                    .map { Pair(auth.uid, it) }
            }


    /**
     * Loading more user feed items
     * @param feedType
     * @param lastId
     * @param lastUpdate
     * @return Flowable<Pair<String, IncomingData<FeedItem>>>
     */
    fun loadNextUserFeedPage(
        feedType: FeedType,
        lastId: String,
        lastUpdate: Double
    ): Flowable<Pair<String, IncomingData<FeedItem>>> =
        FirebaseAuthApi.currentAuthUser
            .flatMap { (uid) ->
                FirebaseUserApi.loadFeedNextPage(
                    feedType,
                    uid,
                    lastId,
                    lastUpdate
                )
                    .flatMap { mapFeedItem(uid, IncomingData(it, IncomingType.ADDED)) }
                    .map { Pair(uid, it) }
            }


    /**
     * Returns a new list with change appended at the end. prev is copied, not changed: a prev of
     * two entries gives a result of three, and prev still has two. An entry with an id already in
     * the list is appended again, not merged.
     */
    private fun reduceToArray(
        prev: List<IncomingData<FeedItem>>,
        change: IncomingData<FeedItem>
    ): List<IncomingData<FeedItem>> {
        val newCs = prev.toMutableList()
        newCs.add(change)
        return newCs
    }

    /**
     * Auth is read once. Each new last seen message id then replaces the count watch for this channel.
     */
    fun getChannelMessagesCountSinceLastVisit(channelId: String): Observable<Long> =
        FirebaseAuthApi.currentAuthUser.firstOrError()
            .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
            .toFlowable()
            .flatMap { FirebaseUserApi.watchUserChannelLastMessageId(it.uid, channelId) }
            .switchMap { FirebaseMessageApi.watchChannelMessagesCountSince(channelId, it) }
            .toObservable()

    /**
     * Reads auth once with the same anonymous fallback as the remove methods, then writes the
     * expanded flag for one feed item. The Single emits Unit only after the write completes.
     */
    fun setFeedItemExpanded(
        feedType: FeedType,
        feedItemId: String,
        isExpanded: Boolean): Single<Unit> =
        FirebaseAuthApi.currentAuthUser.firstOrError()
            .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
            .flatMap {
                FirebaseUserApi.setFeedItemExpanded(
                    feedType,
                    it.uid,
                    feedItemId,
                    isExpanded
                ).toSingle { Unit }
            }


    /**
     * The feed watch is cleared only for the given feedType, but the last-channel-message watches
     * are all stopped, since that call takes no feed type.
     */
    fun releaseFeed(feedType: FeedType) {
        FirebaseUserApi.clearWatchUserFeed(feedType)
        FirebaseMessageApi.stopWatchingLastChannelsMessages()
    }

}
