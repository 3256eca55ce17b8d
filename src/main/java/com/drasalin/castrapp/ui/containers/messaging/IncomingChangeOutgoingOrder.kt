/*
 * Sorts user messages ascending by createdAt, so with times 3 and 7 the 3 comes first.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message

internal class IncomingChangeOutgoingOrder : Comparator<Message.UserMessage> {
    override fun compare(msg1: Message.UserMessage, msg2: Message.UserMessage) = compareValues(msg1.createdAt, msg2.createdAt)
}
