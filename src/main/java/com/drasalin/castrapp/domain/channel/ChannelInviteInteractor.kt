/*
 * Builds invite candidate lists for a channel and sends invites, pairing each candidate user with
 * a flag from the channel API saying whether they already belong to the channel. One path streams
 * the partners of the signed-in user's chats, and the other takes one page of user search results
 * for a query. inviteMember turns the invite call's outcome into a Result, and releaseResources
 * calls the channel and user APIs' stop-watching methods.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.api.search.SearchResult
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.User
import com.drasalin.castrapp.domain.search.SearchInteractor

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single

object ChannelInviteInteractor {

    /**
     * Only the first auth user value is taken, and only ADDED chat events pass. Each partner then
     * gets a membership lookup followed by a profile lookup; with flatMap, pairs arrive as lookups
     * finish, not in chat order.
     */
    fun getChatsMembersToInvite(channelId: String): Flowable<Pair<User, Boolean>> {
        return FirebaseAuthApi.currentAuthUser
                .firstOrError()
                .toFlowable()
                .flatMap { FirebaseUserApi.watchUserChats(it.uid) }
                .filter { it.type == IncomingType.ADDED }
                .flatMap { chat ->
                    FirebaseChannelApi.isChannelMember(channelId, chat.data.with).map { Pair(chat.data.with, it) }
                }
                .flatMap { pair ->
                    FirebaseUserApi.getUserProfile(pair.first).map { Pair(User(pair.first, it.name, it.color, it.picture), pair.second) }
                }
    }

    fun searchMembersToInvite(channelId: String, query: String): Single<SearchResult<Pair<User, Boolean>>> {
        // Always asks for page 1 with size 25, so later pages are not reachable here.
        return SearchInteractor.searchUsers(query, 1, 25)
                .flatMap { addIsChannelMember(channelId, it) }
    }

    // Pairs every user of the search result with their channel membership, keeping the paging data.
    private fun addIsChannelMember(channelId: String, search: SearchResult<User>): Single<SearchResult<Pair<User, Boolean>>> {
        // Feeds each search hit into the stream before completing; with no hits, reduce still
        // emits its empty seed, giving a result with no entries.
        return Flowable.create<User>({ emitter ->
            for (user in search.results) {
                emitter.onNext(user)
            }
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER)
                .flatMapSingle { user -> FirebaseChannelApi.isChannelMemberSingle(channelId, user.id).map { Pair(user, it) } }
                .reduce<List<Pair<User, Boolean>>>(ArrayList(), { map, newEntry -> reduceUsers(map, newEntry) })
                .map { SearchResult(search.page, search.size, search.total, it) }
    }

    private fun reduceUsers(prev: List<Pair<User, Boolean>>, user: Pair<User, Boolean>): List<Pair<User, Boolean>> {
        // Copies prev instead of mutating it, so the seed list passed to reduce is never changed.
        val next = prev.toMutableList()
        next.add(user)
        return next
    }

    /**
     * Any failure, including firstOrError finding no auth user, becomes the same
     * FIREBASE_DATABASE_ERROR.
     */
    fun inviteMember(channelId: String, memberId: String): Single<Result> {
        return FirebaseAuthApi.currentAuthUser
                .firstOrError()
                .flatMap { user ->
                    FirebaseChannelApi.inviteUser(channelId, user.uid, memberId)
                }.map<Result> {
                    Result.Success(Unit)
                }.onErrorReturn {
                    Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR)
                }
    }

    fun releaseResources() {
        FirebaseChannelApi.stopWatchingChannelMembership()
        FirebaseUserApi.stopWatchingUserChats()
    }
}
