/*
 * Defines a closed set of serializable message kinds, each a data class that passes its own
 * identifier (infoId or msgId) up as the shared base id. Every constructor property has a default,
 * so each variant can be created without arguments.
 */
package com.drasalin.castrapp.domain.model.message

import com.drasalin.castrapp.domain.model.media.Media
import java.io.Serializable

/**
 * Being sealed, a when over Message can cover all four subclasses exhaustively without an else
 * branch.
 */
sealed class Message(val id: String = "") : Serializable {
    data class InfoMessage(
        val infoId: String = "",
        val createdAt: Long = 0,
        val content: InfoContent = InfoContent.InfoOwnRegular,
        val context: MessagingContext = MessagingContext.Channel()
    ) :
        Message(infoId)

    /**
     * With all defaults, author is a fresh Author() and content is MessageContent.Empty.
     */
    data class UserMessage(
        val msgId: String = "",
        val createdAt: Long = 0,
        val author: Author = Author(),
        val content: MessageContent = MessageContent.Empty,
        val context: MessagingContext = MessagingContext.Channel(),
        val md: MessageMetadata = MessageMetadata()
    ) :
        Message(msgId)

    data class DrasalinBotMessage(
        val msgId: String = "",
        val botId: String = "",
        val createdAt: Long = 0,
        val content: MessageContent = MessageContent.Empty,
        val context: MessagingContext = MessagingContext.Channel()
    ) :
        Message(msgId)

    /**
     * Header defaults to HeaderType.CHANNEL and hasMessages false, while description and picture
     * may be null.
     */
    data class Header(
        val msgId: String = "",
        val name: String = "",
        val description: String? = null,
        val color: Int = 0,
        val picture: Media? = null,
        val hasMessages : Boolean = false,
        val type: HeaderType = HeaderType.CHANNEL
    ) : Message(msgId)

    enum class HeaderType {
        CHAT, CHANNEL, CHATROOM
    }
}
