/*
 * Represents a message's payload as a closed set of variants, so a `when` over MessageContent can
 * cover every case without an else branch. Each variant is java.io.Serializable through the base
 * class, and every data variant gives all its fields defaults, so any of them can be built with no
 * arguments.
 */
package com.drasalin.castrapp.domain.model.message

import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.domain.model.embed.Embed
import com.drasalin.castrapp.domain.model.media.Media

import java.io.Serializable

sealed class MessageContent : Serializable {
    /**
     * A single shared instance with no fields, so match it with `is` or by identity.
     */
    object Empty : MessageContent()

    data class RemovedContent(
        val time: Long = 0,
        val by: String = ""
    ) : MessageContent()

    data class TextContent(
        val text: String = ""
    ) : MessageContent()

    data class MediaContent(
        val media: Media = Media(),
        val text: String? = null
    ) : MessageContent()

    data class EmbedContent(
        val embed: Embed = Embed(),
        val text: String? = null
    ) : MessageContent()

    data class GameScoreContent(
        val gameId: String = "",
        val score: String = ""
    ) : MessageContent()

    data class JokeContent(
        val content: String = ""
    ) : MessageContent()

    data class QuoteContent(
        val author: String = "",
        val content: String = ""
    ) : MessageContent()

    data class PositionContent(
        val coords: LatLng = LatLng()
    ) : MessageContent()

    data class ButtonContent(
        val stringResId: Int = 0,
        val drawableResId: Int = 0
    ) : MessageContent()
}
