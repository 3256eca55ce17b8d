/*
 * State the discovery presenter folds actions into; the defaults are an empty search and no
 * nearest chatroom.
 */
package com.drasalin.castrapp.ui.containers.discovery

import com.drasalin.castrapp.domain.model.channel.Channel

data class DiscoveryViewState(
    val query: String = "",
    val isSearching: Boolean = false,
    val searchResults: List<Channel> = arrayListOf(),
    val nearestChatroomId: String? = null
)
