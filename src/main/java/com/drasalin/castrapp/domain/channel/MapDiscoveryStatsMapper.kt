/*
 * Stores the ChannelStatsDTO from a fetched pair under channelStats in the shared item map and
 * returns that map; the pair's String first value is ignored.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import io.reactivex.functions.Function

internal class MapDiscoveryStatsMapper(
    private val itemMap: HashMap<String, Any>
) : Function<Pair<String, ChannelStatsDTO>, HashMap<String, Any>> {
    override fun apply(stats: Pair<String, ChannelStatsDTO>): HashMap<String, Any> = itemMap.let {
        it.put("channelStats", stats.second)
        it
    }
}
