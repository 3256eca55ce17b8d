/*
 * Fetches the channel's stats using the channelId stored in the item map, then passes the result
 * to MapDiscoveryStatsMapper, which adds it to that same map.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import io.reactivex.Single
import io.reactivex.functions.Function

internal object MapDiscoveryStatsLookupMapper : Function<HashMap<String, Any>, Single<HashMap<String, Any>>> {
    override fun apply(
        itemMap: HashMap<String, Any>
    ): Single<HashMap<String, Any>> = FirebaseChannelApi.getChannelStats(
        channelId = itemMap["channelId"] as String
    ).map(
        MapDiscoveryStatsMapper(
            itemMap
        )
    )
}
