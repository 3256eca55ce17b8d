/*
 * Drives one feed tab by merging a stream of feed snapshots with a has-items flag into a single
 * FeedViewState that is rendered on the main thread. watchFeed starts from the auth user and seeds
 * a scan with the cached feed from FeedInteractor. It then folds server updates, paging results
 * and removal requests into that feed through reduceFeed and wraps each snapshot as an UpdateFeed
 * action. reduceFeed writes every result back into the FeedInteractor cache for this tab's
 * FeedType, so the map outlives unbind and is reused on a later bind for the same uid. Each bind
 * is expected to be followed by unbind, which releases the feed and disposes the subscription.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs

import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.domain.feed.FeedInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.containers.feed.FeedAction
import com.drasalin.castrapp.ui.containers.feed.FeedViewState
import com.drasalin.castrapp.ui.containers.feed.relays.FeedChannelRemoveRelay
import com.drasalin.castrapp.ui.containers.feed.relays.FeedChatRemoveRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Subclasses only choose the tab through getFeedType; all the stream wiring and reducing is
 * shared.
 */
abstract class FeedTabPresenter {

    abstract fun getFeedType(): FeedType

    private var mDisposable: Disposable? = null

    /**
     * Used as the scan seed on every bind, so a rebind starts from the last reduced state rather
     * than an empty one.
     */
    private var mCurrentState = FeedViewState()

    fun bind(view: FeedTabController) {
        // Both sources feed one scan, so feed updates and has-item flags are applied in whatever
        // order they arrive.
        val allObs = Flowable.merge(watchFeed(view), watchFeedHasItem())

        mDisposable = allObs
            .scan(mCurrentState) { state, action ->
                reduceViewState(state, action)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // scan emits its seed first, so the view gets the previous state as soon as it
                // binds.
                view.render(it)
            }, { it.printStackTrace() })
    }

    fun unbind() {
        FeedInteractor.releaseFeed(getFeedType())
        mDisposable?.dispose()
        mDisposable = null
    }

    fun reduceViewState(prev: FeedViewState, change: FeedAction): FeedViewState {
        return when (change) {
            is FeedAction.UpdateFeed -> {
                // Items are shown newest first: lastUpdate values 5, 9 and 7 render as 9, 7, 5.
                // hasFeedItem is recomputed from the map, overriding any earlier flag.
                prev.copy(
                    feed = ArrayList(change.feed.values.sortedBy { it.lastUpdate }.reversed()),
                    hasFeedItem = change.feed.isNotEmpty()
                )
            }
            is FeedAction.UpdateHasFeedItem -> {
                prev.copy(
                    hasFeedItem = change.hasFeedItem
                )
            }
            else -> prev
        }.also {
            // Runs for every branch, including unknown actions, so mCurrentState always equals the
            // state last emitted by scan.
            mCurrentState = it
        }
    }

    private fun watchFeedHasItem(): Flowable<FeedAction> {
        // Each boolean from the interactor becomes an UpdateHasFeedItem action for the reducer.
        return FeedInteractor.hasFeedItem(getFeedType())
            .map {
                FeedAction.UpdateHasFeedItem(it)
            }
    }

    private fun watchFeed(view: FeedTabController): Flowable<FeedAction> {
        // Every auth emission starts a new inner scan. flatMap keeps earlier inner streams running
        // alongside it.
        return UserInteractor.getAuthUser().flatMap { auth ->
            val currentFeed = when (getFeedType()) {
                // The cached feed is reused only when it belongs to the current uid; otherwise the
                // scan starts from an empty map tagged with the new uid.
                FeedType.ALL -> if (auth.uid == FeedInteractor.mUserFeed.first) {
                    FeedInteractor.mUserFeed
                } else {
                    Pair(auth.uid, HashMap<String, FeedItem>())
                }
                FeedType.CHATS -> if (auth.uid == FeedInteractor.mUserChatsFeed.first) {
                    FeedInteractor.mUserChatsFeed
                } else {
                    Pair(auth.uid, HashMap<String, FeedItem>())
                }
                FeedType.FAVORITES -> if (auth.uid == FeedInteractor.mUserFavoritesFeed.first) {
                    FeedInteractor.mUserFavoritesFeed
                } else {
                    Pair(auth.uid, HashMap<String, FeedItem>())
                }
            }

            val allObs = Flowable.merge(
                FeedInteractor.getUserFeedItems(getFeedType()),
                loadMorePageIntent(view),
                removeChannelFromFeedIntent(),
                removeChatFromFeedIntent()
            )

            // scan emits currentFeed before any event, so a cached feed is shown without waiting
            // for the network.
            allObs.scan(
                currentFeed
            ) { (id, feed), (eId, data) ->
                reduceFeed(Pair(id, feed), Pair(eId, data))
            }.map {
                FeedAction.UpdateFeed(it.second)
            }
        }
    }

    internal fun reduceFeed(
        prev: Pair<String, HashMap<String, FeedItem>>,
        change: Pair<String, IncomingData<FeedItem>>
    ): Pair<String, HashMap<String, FeedItem>> {
        // An event for a different uid discards the previous user's items. Otherwise the map is
        // copied so the prior snapshot is left untouched.
        val feedItems = if (change.first != prev.first) {
            HashMap<String, FeedItem>()
        } else {
            HashMap(prev.second)
        }

        val (data, type) = change.second

        when (type) {
            IncomingType.REMOVED -> {
                // Removal only happens when this tab holds the id. It is then deleted from all
                // three caches so other tabs do not show it.
                if (feedItems.containsKey(data.id)) {
                    feedItems.remove(data.id)
                    FeedInteractor.mUserFeed.second.remove(data.id)
                    FeedInteractor.mUserChatsFeed.second.remove(data.id)
                    FeedInteractor.mUserFavoritesFeed.second.remove(data.id)
                }
            }
            else -> {
                // An existing item is only replaced when the incoming one has a newer or equal last message
                if (feedItems[data.id] is FeedItem.ChannelFeed && data is FeedItem.ChannelFeed) {
                    val oldMsg = (feedItems[data.id] as FeedItem.ChannelFeed).lastMsg
                    val newMsg = data.lastMsg
                    // A missing lastMsg on either side lets the incoming item replace the old one
                    // unconditionally.
                    if (oldMsg == null || newMsg == null) {
                        feedItems[data.id] = data
                    } else {
                        // Ties replace the item: old createdAt 100 with new 100 replaces it, while
                        // new 90 keeps the old one.
                        if (newMsg.createdAt >= oldMsg.createdAt) {
                            feedItems[data.id] = data
                        }
                    }
                } else if (feedItems[data.id] is FeedItem.ChatFeed && data is FeedItem.ChatFeed) {
                    val oldMsg = (feedItems[data.id] as FeedItem.ChatFeed).lastMsg
                    val newMsg = data.lastMsg
                    if (oldMsg == null || newMsg == null) {
                        feedItems[data.id] = data
                    } else {
                        if (newMsg.createdAt >= oldMsg.createdAt) {
                            feedItems[data.id] = data
                        }
                    }
                } else {
                    // New ids, and items whose old and new kinds differ, always overwrite.
                    feedItems[data.id] = data
                }
            }
        }

        // The result is stored as this tab's cache under the event's uid and also becomes the next
        // scan accumulator.
        return when (getFeedType()) {
            FeedType.ALL -> {
                FeedInteractor.mUserFeed = Pair(change.first, feedItems)
                FeedInteractor.mUserFeed
            }
            FeedType.CHATS -> {
                FeedInteractor.mUserChatsFeed = Pair(change.first, feedItems)
                FeedInteractor.mUserChatsFeed
            }
            FeedType.FAVORITES -> {
                FeedInteractor.mUserFavoritesFeed = Pair(change.first, feedItems)
                FeedInteractor.mUserFavoritesFeed
            }
        }
    }

    private fun loadMorePageIntent(view: FeedTabController): Flowable<Pair<String, IncomingData<FeedItem>>> {
        // LATEST keeps only the newest pending request under backpressure. distinctUntilChanged
        // stops an identical pair from requesting the same page twice in a row.
        return view.loadMoreIntent().toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged().flatMap {
            FeedInteractor.loadNextUserFeedPage(
                getFeedType(),
                it.first,
                it.second.toDouble()
            )
        }
    }

    /**
     * Each relayed item is paired with the current uid. After removeChannelFromFeed succeeds, the
     * item becomes a REMOVED event; the Single's own value is ignored. BUFFER keeps every removal
     * rather than dropping any.
     */
    private fun removeChannelFromFeedIntent(): Flowable<Pair<String, IncomingData<FeedItem>>> {
        // If no auth user is available, the removal request is dropped.
        return FeedChannelRemoveRelay.get().toObservable()
            .flatMapMaybe { t ->
                UserInteractor.getAuthUser().firstOrError()
                    .map { Pair(it.uid, t) }
                    .toMaybe()
                    .onErrorComplete()
            }
            .flatMapSingle { s ->
                FeedInteractor.removeChannelFromFeed(getFeedType(), s.second.id).map {
                    Pair(
                        s.first,
                        IncomingData<FeedItem>(s.second, IncomingType.REMOVED)
                    )
                }
            }
            .toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Follows the channel removal path step for step, but calls removeChatFromFeed and listens to
     * the chat relay.
     */
    private fun removeChatFromFeedIntent(): Flowable<Pair<String, IncomingData<FeedItem>>> {
        return FeedChatRemoveRelay.get().toObservable()
            .flatMapMaybe { t ->
                UserInteractor.getAuthUser().firstOrError()
                    .map { Pair(it.uid, t) }
                    .toMaybe()
                    .onErrorComplete()
            }.flatMapSingle { s ->
                FeedInteractor.removeChatFromFeed(getFeedType(), s.second.id).map {
                    Pair(
                        s.first,
                        IncomingData<FeedItem>(s.second, IncomingType.REMOVED)
                    )
                }
            }.toFlowable(BackpressureStrategy.BUFFER)
    }

}
