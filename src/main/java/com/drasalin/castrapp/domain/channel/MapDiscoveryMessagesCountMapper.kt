/*
 * Adds the member's message count to the shared item map under authMessagesCount and returns that
 * same map, changed in place rather than copied.
 */
package com.drasalin.castrapp.domain.channel

import io.reactivex.functions.Function

internal class MapDiscoveryMessagesCountMapper(
    private val itemMap: HashMap<String, Any>
) : Function<Long, HashMap<String, Any>> {
    override fun apply(
        messagesCount: Long
    ) = itemMap.let {
        it.put("authMessagesCount", messagesCount)
        it
    }
}
