/*
 * Names where a message belongs as one of three serializable cases: a channel, a chat or a
 * chatroom, each keyed by its own id.
 */
package com.drasalin.castrapp.domain.model.message

import java.io.Serializable

sealed class MessagingContext : Serializable {
    data class Channel(val channelId: String = "") : MessagingContext()
    data class Chat(val chatId: String = "", val with: String = "") : MessagingContext()
    data class Chatroom(val chatroomId: String = "") : MessagingContext()
}
