/*
 * For each discovered id-rank pair, loads that channel's item through FirebaseChannelApi and turns
 * every emitted item into a triple carrying the original rank.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.IncomingData
import io.reactivex.Flowable
import io.reactivex.functions.Function
import kotlin.Pair
import kotlin.Triple

object DiscoverActiveChannelsFunction : Function<IncomingData<Pair<String, Double>>,
        Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>>> {

        override fun apply(incData: IncomingData<Pair<String, Double>>) =
                FirebaseChannelApi.getChannelItem(incData.data.first)
                    .map(DiscoverActiveChannelMapper(incData))
}
