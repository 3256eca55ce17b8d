/*
 * Wraps a loaded list of user messages, such as LoadPreviousPage's result, in
 * MessagesAction.NewPage. An empty list still produces an action.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object NewPageMapper : Function<List<UserMessage>, MessagesAction.NewPage> {
    override fun apply(it: List<UserMessage>): MessagesAction.NewPage = MessagesAction.NewPage(it)
}
