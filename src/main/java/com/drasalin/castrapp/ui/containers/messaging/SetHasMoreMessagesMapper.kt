/*
 * Converts a (Long, Boolean) pair into MessagesAction.SetHasMoreMessages and keeps the order, with
 * the Long first and the flag second.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object SetHasMoreMessagesMapper
    : Function<Pair<Long, Boolean>, MessagesAction.SetHasMoreMessages> {
    override fun apply(it: Pair<Long, Boolean>): MessagesAction.SetHasMoreMessages {
        return MessagesAction.SetHasMoreMessages(it.first, it.second)
    }
}
