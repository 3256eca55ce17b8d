/*
 * Counts the authenticated user's messages in a channel, taking both ids from the item map, and
 * merges the count back into that map.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import io.reactivex.Single
import io.reactivex.functions.Function

internal object MapDiscoveryMessagesLookupMapper : Function<HashMap<String, Any>, Single<HashMap<String, Any>>> {
    /**
     * Both keys are written by MapDiscoveryProfileMapper; if either is missing, the null value
     * fails the String cast and the call throws.
     */
    override fun apply(itemMap: HashMap<String, Any>): Single<HashMap<String, Any>> = FirebaseChannelApi.getMemberMessagesCount(
        channelId = itemMap["channelId"] as String,
        memberId = itemMap["authId"] as String
    ).map(
        MapDiscoveryMessagesCountMapper(
            itemMap
        )
    )
}
