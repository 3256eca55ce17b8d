/*
 * Sealed set of channel changes. Noop is a no-op, UpdateFavorite sets the favorite flag, and
 * UpdateInfo is a full info update whose fields default to empty text, no image, color 0 and
 * public.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.media.Media

sealed class MessagingChannelAction {

    object Noop : MessagingChannelAction()
    data class UpdateFavorite(val isFavorite: Boolean) : MessagingChannelAction()
    data class UpdateInfo(
            val id: String = "",
            val name: String = "",
            val description: String? = null,
            val image: Media? = null,
            val color: Int = 0,
            val public: Boolean = true
    ) : MessagingChannelAction()
}
