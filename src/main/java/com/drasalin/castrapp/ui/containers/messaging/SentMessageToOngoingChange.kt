/*
 * Wraps each user message it receives in a new MessagesAction.OngoingChange, giving one action per
 * emitted message.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

internal object SentMessageToOngoingChange : io.reactivex.functions.Function<Message.UserMessage, MessagesAction.OngoingChange> {
    override fun apply(it: Message.UserMessage) = MessagesAction.OngoingChange(it)
}
