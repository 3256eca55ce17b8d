/*
 * Fetches how many messages the pair's uid has in the pair's channel and writes that count into a
 * copy of the DiscoveryChannel.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import io.reactivex.Single

object MemberMessagesCountMapper:
    io.reactivex.functions.Function<Pair<String, DiscoveryChannel>, Single<DiscoveryChannel>> {

    override fun apply(discoveryPair: Pair<String, DiscoveryChannel>): Single<DiscoveryChannel> {

        // The channel id goes first and the uid second, which is the reverse of how the pair holds
        // them.
        return FirebaseChannelApi.getMemberMessagesCount(
            discoveryPair.second.channel.id,
            discoveryPair.first)
        .map(
            DiscoveryCountMapper(
                discoveryPair
            )
        )
    }
}
