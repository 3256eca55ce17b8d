/*
 * Immutable message-list state holding loaded messages, outgoing user messages, the header, and
 * paging and count flags, with defaults for every field; it implements MessagingPartial.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.ui.containers.messaging.MessagingPartial

data class MessagesViewState(
    val hasMoreMessages: Boolean = true,
    val messages: List<Message> = ArrayList(),
    val outgoings: List<Message.UserMessage> = ArrayList(),
    val pageUpdate: Boolean = false,
    val header: Message.Header = Message.Header(),
    val messagesReceived: Long = 0L,
    val firstCount: Long = 0L,
    val firstCountReceived: Boolean = false
) : MessagingPartial
