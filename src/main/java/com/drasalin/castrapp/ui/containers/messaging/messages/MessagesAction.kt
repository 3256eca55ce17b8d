/*
 * Defines the closed set of updates the messages flow handles: message changes, a loaded page,
 * paging state with a count, the conversation header, a user's block state and removal of a user
 * message.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.message.Message

/**
 *  @description: All the action related to the messages flow
 */
sealed class MessagesAction {

    /**
     * Only this case wraps its message in IncomingData; OngoingChange and RemoveMessage carry a
     * bare user message.
     */
    data class IncomingChange(val data: IncomingData<Message>) : MessagesAction()
    data class OngoingChange(val message: Message.UserMessage) : MessagesAction()
    data class NewPage(val data: List<Message>) : MessagesAction()
    data class SetHasMoreMessages(val count: Long, val hasMoreMessages: Boolean): MessagesAction()
    data class SetMessagingHeader(val header: Message.Header): MessagesAction()
    data class BlockUnblockUser(val userId: String, val isBlocked: Boolean) : MessagesAction()
    data class RemoveMessage(val message: Message.UserMessage): MessagesAction()
}
