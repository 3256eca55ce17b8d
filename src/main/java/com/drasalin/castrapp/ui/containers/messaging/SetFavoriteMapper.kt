/*
 * Turns a favorite flag into ChannelInteractor's setChannelFavorite call for the MessagingContext
 * fixed at construction, returning its Single<Boolean> for a flatMap step.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.message.MessagingContext

import io.reactivex.Single
import io.reactivex.functions.Function

internal class SetFavoriteMapper(private val context: MessagingContext) : Function<Boolean, Single<Boolean>> {
    override fun apply(it: Boolean): Single<Boolean> =
        ChannelInteractor.setChannelFavorite(context, it)
}
