/*
 * Ignores whatever Boolean it receives and always emits the MessagingChannelAction.Noop singleton.
 */
package com.drasalin.castrapp.ui.containers.messaging

import io.reactivex.functions.Function

internal object FavoriteNoopMapper : Function<Boolean, MessagingChannelAction.Noop> {
    override fun apply(it: Boolean): MessagingChannelAction.Noop = MessagingChannelAction.Noop
}
