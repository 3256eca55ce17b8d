/*
 * Immutable channel screen state that also acts as a MessagingPartial. Its defaults describe an
 * empty, public, non-chat and non-favorite channel.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.media.Media

data class MessagingChannelViewState(
        val id: String = "",
        val name: String = "",
        val description: String? = null,
        val image: Media? = null,
        val color: Int = 0,
        val isChat: Boolean = false,
        val isFavorite: Boolean = false,
        val isPublic: Boolean = true
) : MessagingPartial
