/*
 * Replaces the message count of the pair's DiscoveryChannel with each incoming Long, returning a
 * copy; the pair's uid is unused.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

class DiscoveryCountMapper(private val discoveryPair: Pair<String, DiscoveryChannel>):
    io.reactivex.functions.Function<Long, DiscoveryChannel> {

    override fun apply(t: Long): DiscoveryChannel {
        return discoveryPair.second.copy(authMessagesCount = t)
    }
}
