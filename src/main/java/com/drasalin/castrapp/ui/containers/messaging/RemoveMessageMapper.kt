/*
 * Wraps a UserMessage in MessagesAction.RemoveMessage, passing the whole message object rather
 * than an identifier, for use in an RxJava map step.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object RemoveMessageMapper : Function<UserMessage, MessagesAction.RemoveMessage> {
    override fun apply(it: UserMessage): MessagesAction.RemoveMessage =
        MessagesAction.RemoveMessage(it)
}
