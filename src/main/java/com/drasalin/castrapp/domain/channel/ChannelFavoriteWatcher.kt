/*
 * Turns an authenticated user into the favorite-flag stream for the context's channel, keyed by
 * the user's uid.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUser

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class ChannelFavoriteWatcher(private val context: MessagingContext) : Function<AuthUser, Flowable<Boolean>> {
    /**
     * The cast throws ClassCastException here if the context is not a MessagingContext.Channel.
     */
    override fun apply(user: AuthUser): Flowable<Boolean> = FirebaseChannelApi.watchChannelFavorite(
            user.uid, (context as MessagingContext.Channel).channelId
    )
}
