/*
 * Wraps a favorite flag in MessagingChannelAction.UpdateFavorite. FavoriteNoopMapper, by contrast,
 * discards the same Boolean input.
 */
package com.drasalin.castrapp.ui.containers.messaging

import io.reactivex.functions.Function

internal object UpdateFavoriteMapper : Function<Boolean, MessagingChannelAction.UpdateFavorite> {
    override fun apply(it: Boolean): MessagingChannelAction.UpdateFavorite =
        MessagingChannelAction.UpdateFavorite(it)
}
