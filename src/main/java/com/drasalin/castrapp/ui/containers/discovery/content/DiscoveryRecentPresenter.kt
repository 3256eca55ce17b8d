/*
 * Supplies the "recent" variant of discovery content as a singleton, forwarding both the initial
 * channel stream and each next-page request to ChannelInteractor.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

import io.reactivex.Flowable
import io.reactivex.Single

object DiscoveryRecentPresenter : DiscoveryContentPresenter() {
    override fun discoverChannels(): Flowable<IncomingData<DiscoveryChannel>> = ChannelInteractor.discoverRecentChannels()
    /**
     * lastId and rank are passed through unchanged; this presenter keeps no paging state of its
     * own.
     */
    override fun discoverNextPage(lastId: String, rank: Double): Single<List<DiscoveryChannel>> =
        ChannelInteractor.discoverRecentChannelsNextPage(lastId, rank)
}
