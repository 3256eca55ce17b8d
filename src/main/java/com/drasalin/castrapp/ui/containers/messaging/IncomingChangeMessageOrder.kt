/*
 * Sorts messages ascending by creation time, reading the createdAt of each sealed Message subtype
 * through one when.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message

internal class IncomingChangeMessageOrder : Comparator<Message> {
    /**
     * Example: createdAt 5 against 9 compares negative, so the first message sorts earlier, and
     * equal times compare as 0.
     */
    override fun compare(msg1: Message, msg2: Message) = compareValues(createdAtOf(msg1), createdAtOf(msg2))

    // Headers have no timestamp and sort as 0
    private fun createdAtOf(message: Message): Long = when (message) {
        is Message.InfoMessage -> message.createdAt
        is Message.UserMessage -> message.createdAt
        is Message.DrasalinBotMessage -> message.createdAt
        is Message.Header -> 0L
    }
}
