/*
 * Runs chatroom and user searches against the search API. Each search first takes one token from
 * the auth token stream, and falls back to an empty token on any error. Full chatroom searches
 * then fetch stats for each result channel and rebuild the result with the updated channels.
 */
package com.drasalin.castrapp.domain.search

import com.drasalin.castrapp.data.api.search.SearchApi
import com.drasalin.castrapp.data.api.search.SearchResult
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.user.User
import io.reactivex.Observable
import io.reactivex.Single

object SearchInteractor {

    // autocomplete query
    fun autocompleteChatrooms(query: String): Single<SearchResult<Channel>> {
        // An empty token is sent when the token stream errors or completes empty, so the search
        // still runs.
        return FirebaseAuthApi.currentAuthToken.firstOrError()
                .onErrorReturn { "" }
                .flatMap { token -> SearchApi.searchChatrooms(token, query, SearchApi.SearchType.Autocomplete) }
    }

    fun searchChatrooms(query: String, page: Int = 1, size: Int = 10)
            : Single<SearchResult<Channel>> {
        return FirebaseAuthApi.currentAuthToken.firstOrError()
                .onErrorReturn { "" }
                .flatMap { token -> SearchApi.searchChatrooms(token, query, SearchApi.SearchType.Search, size, page) }
                .flatMap {
                    addStatsToChannels(search = it)
                }
    }

    /**
     * Channels in the rebuilt result come in the order their stats requests finish, which may
     * differ from search order. Any failed stats request fails the whole search. No results yield
     * the empty seed list.
     */
    private fun addStatsToChannels(search: SearchResult<Channel>):
            Single<SearchResult<Channel>> =
            Observable.create<Channel> {
                for (channel in search.results) it.onNext(channel)
                it.onComplete()
            }
                    .flatMapSingle { channel ->
                        FirebaseChannelApi.getChannelStats(channel.id)
                                .map { channel.copy(stats = it.second) }
                    }
                    .reduce<List<Channel>>(ArrayList(), ::reduceChannels)
                    .map { search.copy(results = it) }

    /**
     * Copies prev before adding, so each reduce step returns a new list instead of mutating the
     * seed.
     */
    private fun reduceChannels(prev: List<Channel>, channel: Channel): List<Channel> {
        val next = ArrayList(prev)
        next.add(channel)
        return next
    }

    fun searchUsers(query: String, page: Int = 1, size: Int = 10):
            Single<SearchResult<User>> {
        return FirebaseAuthApi.currentAuthToken.firstOrError()
                .onErrorReturn { "" }
                .flatMap { token ->
                    SearchApi.searchUsers(token, query, size, page)
                }
    }
}
