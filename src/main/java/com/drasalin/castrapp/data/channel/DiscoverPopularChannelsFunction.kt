/*
 * Takes each id-rank pair, fetches the channel item for that id through FirebaseChannelApi, and
 * maps every result to an id, item and rank triple.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.IncomingData
import io.reactivex.Flowable
import io.reactivex.functions.Function
import kotlin.Pair
import kotlin.Triple

object DiscoverPopularChannelsFunction : Function<IncomingData<Pair<String, Double>>,
        Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>>> {

        override fun apply(incData: IncomingData<Pair<String, Double>>) =
                FirebaseChannelApi.getChannelItem(incData.data.first)
                    .map(DiscoverPopularChannelMapper(incData))
}
