/*
 * Drives the search screen by merging four action sources into one stream of SearchAction values:
 * the lookup for the bound query, typed searches, page requests and relay actions. reduceViewState
 * folds each action into a new SearchViewState, which is rendered on the Android main thread.
 * Because this is a singleton object, the relay and the subscription are shared by every view that
 * binds it, and unbind disposes the latest subscription.
 */
package com.drasalin.castrapp.ui.containers.search

import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.search.SearchInteractor
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object SearchPresenter {
    private var SEARCH_DEBOUNCE_MS: Long = 500
    private var mDisposable: Disposable? = null
    /**
     * Sends actions to the reducer at once, ahead of debounce or network delay. It also acts as
     * the cancel signal: any Search or Reset sent here ends in-flight requests through takeUntil.
     */
    private var mInstantActionRelay: PublishRelay<SearchAction> = PublishRelay.create()

    fun bind(view: SearchController, query: String) {
        val allObs = Observable.merge(
                observeQuery(query),
                searchIntent(view),
                loadMoreIntent(view),
                mInstantActionRelay)

        // The scan is seeded with the bound query marked as searching, and rendering is moved to
        // the main thread because render touches views.
        mDisposable = allObs.scan(
                        SearchViewState(query, true),
                        { prev, change -> reduceViewState(prev, change) })
                .startWith(SearchViewState(query, true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::render)
    }

    fun unbind() {
        mDisposable?.dispose().also {
            mDisposable = null
        }
    }

    /**
     * Search keeps the old results visible while it flags the new query. SetResults replaces the
     * results and resets paging to page 1. UpdateResults appends, so 20 shown plus 20 for page 2
     * gives 40 results with lastPage 2.
     */
    private fun reduceViewState(prev: SearchViewState, change: SearchAction): SearchViewState {
        return when (change) {

            is SearchAction.Reset -> {
                prev.copy(
                    query = "",
                    isSearching = false,
                    results = mutableListOf(),
                    total = 0,
                    lastPage = 1
                )
            }

            is SearchAction.Search -> {
                prev.copy(
                    query = change.query,
                    isSearching = true,
                    total = 0,
                    lastPage = 1
                )
            }

            is SearchAction.SetResults -> {
                prev.copy(isSearching = false, results = change.channels, total = change.total, lastPage = 1)
            }

            is SearchAction.FetchPage -> {
                prev.copy(isSearching = true)
            }

            is SearchAction.UpdateResults -> {
                val newResults = mutableListOf<Channel>()
                newResults.addAll(prev.results)
                newResults.addAll(change.channels)
                prev.copy(isSearching = false, results = newResults, lastPage = change.page)
            }
        }
    }

    /**
     * This lookup runs once for the bind query and is not cut short by later Search or Reset
     * actions.
     */
    fun observeQuery(query: String): Observable<SearchAction> {
        return SearchInteractor.searchChatrooms(query).toObservable()
                .map { result ->
                    SearchAction.SetResults(result.total, result.results) as SearchAction
                }
    }

    private fun searchIntent(view: SearchController): Observable<SearchAction> {
        return view.searchIntent()
                .doOnNext {
                    if (!it.isBlank()) {
                        mInstantActionRelay.accept(SearchAction.Search(it))
                    } else {
                        mInstantActionRelay.accept(SearchAction.Reset)
                    }
                }
                .debounce(SEARCH_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .switchMap {
                    Observable.just(it)
                            .filter {
                                !it.isBlank()
                            }
                            .switchMap {
                                // A newer debounced query drops this request through switchMap.
                                // The next keystroke's Search or Reset ends it even earlier,
                                // before that keystroke's own debounce finishes.
                                SearchInteractor.searchChatrooms(it).toObservable()
                                        .takeUntil(mInstantActionRelay.filter {
                                            it is SearchAction.Search || it is SearchAction.Reset
                                        })
                            }
                }
                .map { result ->
                    SearchAction.SetResults(result.total, result.results) as SearchAction
                }
    }

    private fun loadMoreIntent(view: SearchController): Observable<SearchAction> {
        return view.loadMoreIntent()
                .doOnNext {
                    // Flags searching without clearing the results already shown.
                    mInstantActionRelay.accept(SearchAction.FetchPage)
                }
                .concatMap {
                    SearchInteractor.searchChatrooms(it.first, it.second).toObservable()
                            .takeUntil(mInstantActionRelay.filter {
                                it is SearchAction.Search || it is SearchAction.Reset
                            })
                }
                .map {
                    SearchAction.UpdateResults(it.page, it.results) as SearchAction
                }
    }
}
