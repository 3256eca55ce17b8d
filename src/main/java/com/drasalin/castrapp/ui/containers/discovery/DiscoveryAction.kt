/*
 * Lists the actions Discovery dispatches: setting the nearest chatroom, updating its channel map
 * and driving a channel search.
 */
package com.drasalin.castrapp.ui.containers.discovery

import com.drasalin.castrapp.domain.model.channel.Channel
import java.util.HashMap

/**
 * Actions dispatched from the Discovery.
 */
sealed class DiscoveryAction {
    data class SetNearestChatroom(val chatroomId: String) : DiscoveryAction()
    data class UpdateChannels(val cs: HashMap<String, Channel>): DiscoveryAction()

    /**
     * Search is split into starting with a query, adding result lists and a reset.
     */
    data class StartSearching(val query: String): DiscoveryAction()
    data class AddChannelSearchResult(val channels: List<Channel>): DiscoveryAction()
    object ResetSearchResult: DiscoveryAction()
}
