/*
 * Singleton presenter that feeds the discovery list from the popular-channel stream and the paging
 * call of ChannelInteractor. Because it is an object, its cached map and view state outlive any
 * single controller.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import io.reactivex.Flowable
import io.reactivex.Single

object DiscoveryPopularPresenter : DiscoveryContentPresenter() {

    override fun discoverChannels(): Flowable<IncomingData<DiscoveryChannel>> = ChannelInteractor.discoverPopularChannels()

    override fun discoverNextPage(lastId: String, rank: Double): Single<List<DiscoveryChannel>> = ChannelInteractor.discoverPopularChannelsNextPage(lastId, rank)

}
