/*
 * Supplies the active-channel data sources for the shared discovery content screen. The live
 * stream of channel updates comes from discoverActiveChannels. Further pages come from
 * discoverActivesChannelsNextPage.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

import io.reactivex.Flowable
import io.reactivex.Single

object DiscoveryActivesPresenter : DiscoveryContentPresenter()
{
    override fun discoverChannels(): Flowable<IncomingData<DiscoveryChannel>> =
        ChannelInteractor.discoverActiveChannels()
    /**
     * lastId and rank come from the list's last item, as emitted by the controller's load-more
     * intent.
     */
    override fun discoverNextPage(lastId: String, rank: Double): Single<List<DiscoveryChannel>> =
        ChannelInteractor.discoverActivesChannelsNextPage(lastId, rank)
}
