/*
 * Merges freshly loaded stats into a held DiscoveryChannel by copying it with a channel copy whose
 * stats are replaced. The string half of the incoming pair is ignored.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

class ChannelStatsUpdater(private val discoveryChannel: DiscoveryChannel):
    io.reactivex.functions.Function<Pair<String, ChannelStatsDTO>, DiscoveryChannel> {

    override fun apply(it: Pair<String, ChannelStatsDTO>): DiscoveryChannel {
        return discoveryChannel.copy(
            channel = discoveryChannel.channel.copy(stats = it.second)
        )
    }
}
