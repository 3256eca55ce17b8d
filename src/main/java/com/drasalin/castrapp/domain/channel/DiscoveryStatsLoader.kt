/*
 * Loads stats for a DiscoveryChannel's channel id and returns that DiscoveryChannel copied with
 * those stats through ChannelStatsUpdater.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import io.reactivex.Single

object DiscoveryStatsLoader: io.reactivex.functions.Function<DiscoveryChannel, Single<DiscoveryChannel>> {

    override fun apply(discoveryChannel: DiscoveryChannel): Single<DiscoveryChannel> {
        // No fallback is set here, so a failed stats request reaches the caller as an error.
        return FirebaseChannelApi.getChannelStats(discoveryChannel.channel.id)
        .map(
            ChannelStatsUpdater(
                discoveryChannel
            )
        )
    }
}
