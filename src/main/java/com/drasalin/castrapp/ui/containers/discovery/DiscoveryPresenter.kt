/*
 * Builds the discovery screen state from the controller's search text and from location updates,
 * and hands each new state to the controller to render. bind merges three action sources: the
 * debounced search, actions pushed at once through a shared relay, and nearest-chatroom lookups.
 * It then folds them into one state with reduceViewState. unbind disposes the subscription kept
 * from the last bind.
 */
package com.drasalin.castrapp.ui.containers.discovery

import com.drasalin.castrapp.data.location.GeolocationRelay
import com.drasalin.castrapp.domain.chatroom.ChatroomInteractor
import com.drasalin.castrapp.domain.search.SearchInteractor
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAction.AddChannelSearchResult
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAction.ResetSearchResult
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAction.SetNearestChatroom
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAction.StartSearching
import com.drasalin.castrapp.ui.containers.discovery.DiscoveryAction.UpdateChannels
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy.LATEST
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object DiscoveryPresenter {

    private var mDisposable: Disposable? = null
    /**
     * How long the search text must stay unchanged before an autocomplete request is made.
     */
    private var SEARCH_DEBOUNCE_MS: Long = 500

    /**
     * Shared by all bindings; searchIntent pushes actions here so they reach the reducer before
     * the debounce ends.
     */
    private var mInstantActionRelay: PublishRelay<DiscoveryAction> = PublishRelay.create()

    fun bind(view: DiscoveryController) {
        val allObs = listOf(
            searchIntent(view),
            mInstantActionRelay,
            getNearestChatroom().toObservable()
        )
        // scan emits the default DiscoveryViewState first, so the view shows an empty state at
        // once, then one new state per action.
        val stateObs: Observable<DiscoveryViewState> = Observable.merge(allObs)
                .scan(DiscoveryViewState(), { previousState, change ->
                    reduceViewState(previousState, change)
                })

        // Rendering runs on the Android main thread, whatever thread the merged sources emit on.
        mDisposable = stateObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.render(it) }, { })
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
    }

    private fun reduceViewState(prev: DiscoveryViewState, change: DiscoveryAction): DiscoveryViewState {
        return when(change) {
            is SetNearestChatroom -> {
                prev.copy(nearestChatroomId = change.chatroomId)
            }
            is UpdateChannels -> {
                // UpdateChannels leaves the state unchanged.
                prev
            }
            is StartSearching -> {
                prev.copy(query = change.query, isSearching = true)
            }
            is AddChannelSearchResult -> {
                prev.copy(isSearching = false, searchResults = change.channels)
            }
            is ResetSearchResult -> {
                prev.copy(query = "", isSearching = false, searchResults = arrayListOf())
            }
        }
    }

    private fun getNearestChatroom(): Flowable<DiscoveryAction> {
        // Under backpressure only the newest location is kept, and a failed lookup yields nothing,
        // so later locations are still looked up.
        return GeolocationRelay.get()
                .toObservable()
                .toFlowable(LATEST)
                .flatMap { ChatroomInteractor.getNearestChatroom(it).onErrorResumeNext(Flowable.empty()) }
                .map { SetNearestChatroom(it) }
    }

    private fun searchIntent(view: DiscoveryController): Observable<DiscoveryAction> {
        return view.searchIntent()
                .doOnNext {
                    if (it.isNotBlank()) {
                        mInstantActionRelay.accept(StartSearching(it))
                    }
                    else {
                        mInstantActionRelay.accept(ResetSearchResult)
                    }
                }
                .debounce(SEARCH_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .switchMap { query ->
                    Observable.just(query)
                            .filter { it.isNotBlank() }
                            .flatMap { SearchInteractor.autocompleteChatrooms(it).toObservable() }
                            .onErrorResumeNext(Observable.empty())
                }
                .map { AddChannelSearchResult(it.results) }
    }
}
