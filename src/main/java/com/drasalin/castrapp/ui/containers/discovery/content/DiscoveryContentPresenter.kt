/*
 * Drives a discovery list screen by merging paging requests, a live stream of channel changes and
 * scroll-saving intents into one view state, which is rendered on the main thread. Channel events
 * are folded into a map keyed by channel id. Each fold turns that map into a list sorted by rank,
 * while scroll events only replace the scroll state. The map and the latest state are kept in
 * fields, so a later bind starts from what the previous binding last produced. Subclasses supply
 * the live source and the paging call.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

abstract class DiscoveryContentPresenter {

    private var mDisposable: Disposable? = null

    private var mDiscoveryMap = HashMap<String, DiscoveryChannel>()

    private var mCurrentState = DiscoveryContentViewState()

    fun bind(view: DiscoveryContentController) {
        // The scan seed is the cached state with firstDisplay set to true, so the first render
        // after binding replays the stored items and scroll position; every later reduction clears
        // the flag.
        mDisposable = Observable
            .merge(listOf(
                observeDiscoveryChannels(view),
                saveScrollIntent(view))
            ).scan(mCurrentState.copy(firstDisplay = true)) { prev, change -> reduceViewState(prev, change) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.render(it) }, { })
    }

    fun unbind() {
        // Disposing cancels the merged stream and its upstream sources, but the cached map and
        // state fields stay, ready for the next bind.
        mDisposable?.dispose()
        mDisposable = null
    }

    private fun reduceViewState(prev: DiscoveryContentViewState, change: DiscoveryContentAction): DiscoveryContentViewState {
        // Items are sorted by ascending rank: channels ranked 3.0 and 1.5 come out as 1.5, then
        // 3.0.
        val state = when (change) {
            is DiscoveryContentAction.UpdateItems -> prev.copy(
                items = change.items.values.sortedBy { it.channel.rank }, firstDisplay = false
            )
            is DiscoveryContentAction.UpdateScroll -> prev.copy(scrollState = change.scroll, firstDisplay = false)
        }.also { mCurrentState = it }
        return state
    }

    /**
     * Folding starts from the stored map, so channels gathered during earlier bindings remain
     * listed.
     */
    private fun observeDiscoveryChannels(view: DiscoveryContentController): Observable<DiscoveryContentAction> = Flowable
        .merge(listOf(
            loadMoreDiscoveryChannelsIntent(view),
            discoverChannels().map { DiscoveryChannelAction.IncomingChannel(it) }
        )).scan(mDiscoveryMap) { prev, change -> addDiscoveredChannel(prev, change) }
        .toObservable()
        .map { DiscoveryContentAction.UpdateItems(it) }

    /**
     * LATEST keeps only the newest pending load request when downstream lags; the pair's first and
     * second values become lastId and rank.
     */
    private fun loadMoreDiscoveryChannelsIntent(view: DiscoveryContentController): Flowable<DiscoveryChannelAction> = view
        .loadMoreDiscoveryChannelsIntent()
        .toFlowable(BackpressureStrategy.LATEST)
        .flatMapSingle { discoverNextPage(it.first, it.second) }
        .map { DiscoveryChannelAction.NewPage(it) }

    private fun addDiscoveredChannel(prev: HashMap<String, DiscoveryChannel>, change: DiscoveryChannelAction) =
        when (change) {
            is DiscoveryChannelAction.IncomingChannel -> when (change.inc.type) {
                // A removal drops the entry with that id, and any other incoming type inserts or
                // overwrites it.
                IncomingType.REMOVED -> prev.also { it.remove(change.inc.data.channel.id) }.let { HashMap(it) }
                else -> prev.also { it[change.inc.data.channel.id] = change.inc.data }.let { HashMap(it) }
            }
            is DiscoveryChannelAction.NewPage -> prev.also { np -> change.inc.forEach { np[it.channel.id] = it} }.let { HashMap(it) }
        }.also { mDiscoveryMap = it }

    fun saveScrollIntent(view: DiscoveryContentController): Observable<DiscoveryContentAction> = view
        .saveScrollIntent().map { DiscoveryContentAction.UpdateScroll(it)}

    /**
     * Live stream of channel changes, each tagged with an IncomingType.
     */
    abstract fun discoverChannels(): Flowable<IncomingData<DiscoveryChannel>>
    abstract fun discoverNextPage(lastId: String, rank: Double) : Single<List<DiscoveryChannel>>

}
