/*
 * Whole messaging screen state, built from messages, input, toolbar and chatroom sub-states; every
 * field defaults to its own constructor, so MessagingViewState() needs no arguments.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.ui.containers.messaging.input.InputViewState
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesViewState

data class MessagingViewState(
    val messages: MessagesViewState = MessagesViewState(),
    val input: InputViewState = InputViewState(),
    val toolbar: MessagingToolbarViewState = MessagingToolbarViewState(),
    val chatroom: MessagingChannelViewState = MessagingChannelViewState()
)
