/*
 * Combines a fetched channel id and item with the rank from the id-rank pair that triggered the
 * fetch. The original IncomingData type is kept on the resulting triple.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.IncomingData
import io.reactivex.functions.Function
import kotlin.Pair
import kotlin.Triple

class DiscoverPopularChannelMapper(
        private val incData: IncomingData<Pair<String, Double>>
) : Function<Pair<String, ChannelItemDTO>,
        IncomingData<Triple<String, ChannelItemDTO, Double>>> {

    override fun apply(it: Pair<String, ChannelItemDTO>): IncomingData<Triple<String, ChannelItemDTO, Double>> {
        return IncomingData(
                Triple(it.first, it.second, incData.data.second),
                incData.type
        )
    }
}
