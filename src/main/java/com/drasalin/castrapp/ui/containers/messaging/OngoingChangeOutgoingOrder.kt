/*
 * Sorts user messages ascending by createdAt; for example, times 12 and 4 compare positive, so the
 * 4 goes first.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message

internal class OngoingChangeOutgoingOrder : Comparator<Message.UserMessage> {
    override fun compare(msg1: Message.UserMessage, msg2: Message.UserMessage) = compareValues(msg1.createdAt, msg2.createdAt)
}
