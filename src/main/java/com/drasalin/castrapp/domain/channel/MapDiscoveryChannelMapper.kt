/*
 * Starts discovery enrichment for one incoming channel: it takes the current auth user, or an
 * anonymous one on error, and passes it to MapDiscoveryProfileMapper to build the item map.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.domain.model.IncomingData
import io.reactivex.Single
import io.reactivex.functions.Function

internal object MapDiscoveryChannelMapper : Function<IncomingData<Triple<String, ChannelItemDTO, Double>>, Single<HashMap<String, Any>>> {
    /**
     * firstOrError fails both when the auth stream errors and when it completes empty;
     * onErrorReturn turns either case into the anonymous user.
     */
    override fun apply(
        channelTriple: IncomingData<Triple<String, ChannelItemDTO, Double>>
    ): Single<HashMap<String, Any>> = FirebaseAuthApi
        .currentAuthUser.firstOrError()
        .onErrorReturn(MapDiscoveryAnonymousUserMapper)
        .flatMap(MapDiscoveryProfileMapper(channelTriple))
}
