/*
 * Removes a channel's invite, ban or warn entry from the signed-in user's feed. Each method reads
 * the current auth user once, then passes its uid and the channel id to FirebaseChannelApi.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi

import io.reactivex.Single

object ChannelFeedCleaner {

    /**
     * If the auth stream completes without emitting, firstOrError fails with
     * NoSuchElementException and no removal is attempted.
     */
    fun removeChannelFeedInvite(channelId: String): Single<Unit> = FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .flatMap { user ->
            FirebaseChannelApi.removeFeedInvite(
                user.uid,
                channelId
            )
        }

    fun removeChannelFeedBan(channelId: String): Single<Unit> = FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .flatMap { user ->
            FirebaseChannelApi.removeBanItemFromFeed(
                user.uid,
                channelId
            )
        }

    fun removeChannelFeedWarn(channelId: String): Single<Unit> = FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .flatMap { user ->
            FirebaseChannelApi.removeWarnItemFromFeed(
                user.uid,
                channelId
            )
        }
}
