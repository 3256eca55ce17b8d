/*
 * Builds a Channel from an emitted id and item pair plus the rank held at construction.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.domain.model.channel.Channel

class RankedChannelMapper(private val idRankPair: Pair<String, Double>): io.reactivex.functions.Function<Pair<String, ChannelItemDTO>, Channel> {
    override fun apply(t: Pair<String, ChannelItemDTO>): Channel {
        // The id comes from the incoming pair, not from idRankPair.first. Stats are left out of
        // this call.
        return Channel(
            t.first,
            t.second.name,
            t.second.color,
            t.second.description,
            t.second.picture,
            idRankPair.second
        )
    }
}
