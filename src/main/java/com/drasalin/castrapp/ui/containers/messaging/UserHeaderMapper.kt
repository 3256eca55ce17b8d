/*
 * Builds a CHAT-typed messaging header action from a UserProfileDTO. It is the user counterpart of
 * ChannelHeaderMapper and has no failure branch.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.message.Message.Header
import com.drasalin.castrapp.domain.model.message.Message.HeaderType
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object UserHeaderMapper : Function<UserProfileDTO, MessagesAction.SetMessagingHeader> {
    override fun apply(it: UserProfileDTO): MessagesAction.SetMessagingHeader {
        // Only name, color and picture are taken from the profile, so description keeps Header's
        // default value.
        return MessagesAction.SetMessagingHeader(
            Header(
                name = it.name,
                color = it.color,
                picture = it.picture,
                type = HeaderType.CHAT
            )
        )
    }
}
