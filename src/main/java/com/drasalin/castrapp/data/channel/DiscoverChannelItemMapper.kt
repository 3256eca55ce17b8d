/*
 * Turns an incoming pair of channel id and Double into a Flowable of triples holding the id, the
 * ChannelItemDTO loaded through FirebaseChannelApi.getChannelItem, and the same Double, keeping
 * the incoming type tag.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.IncomingData

import io.reactivex.Flowable
import io.reactivex.functions.Function

object DiscoverChannelItemMapper : Function<IncomingData<Pair<String, Double>>, Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>>> {

    override fun apply(incData: IncomingData<Pair<String, Double>>): Flowable<IncomingData<Triple<String, ChannelItemDTO, Double>>> {
        return FirebaseChannelApi.getChannelItem(incData.data.first).map { item ->
            IncomingData(Triple(item.first, item.second, incData.data.second), incData.type)
        }
    }
}
