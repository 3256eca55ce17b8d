/*
 * Bundles a channel with a user profile and a Long message count.
 */
package com.drasalin.castrapp.domain.model.channel

import com.drasalin.castrapp.data.user.UserProfileDTO

data class DiscoveryChannel (
    val channel: Channel,
    val authProfile: UserProfileDTO,
    val authMessagesCount: Long,
)
