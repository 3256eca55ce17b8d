/*
 * Loads the channel item for the id in an id and rank pair, then maps each emission into a Channel
 * carrying that rank.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.Channel
import io.reactivex.Flowable

object RankedChannelLoader: io.reactivex.functions.Function<Pair<String, Double>, Flowable<Channel>> {

    override fun apply(t: Pair<String, Double>): Flowable<Channel> {
        return FirebaseChannelApi.getChannelItem(t.first)
        .map(
            RankedChannelMapper(t)
        )
    }
}
