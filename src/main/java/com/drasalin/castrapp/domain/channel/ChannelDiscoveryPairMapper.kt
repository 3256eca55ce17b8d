/*
 * Resolves the current auth user for a channel and hands it to AuthUserDiscoveryPairMapper, giving
 * a Single of uid and DiscoveryChannel.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import io.reactivex.Single

object ChannelDiscoveryPairMapper:
    io.reactivex.functions.Function<Channel, Single<Pair<String, DiscoveryChannel>>> {

    override fun apply(channel: Channel): Single<Pair<String, DiscoveryChannel>> {

        // firstOrError takes only the first auth emission. If the source fails or is empty,
        // AnonymousAuthOnError substitutes an anonymous user with an empty uid, so the profile
        // lookup still runs.
        return FirebaseAuthApi.currentAuthUser
        .firstOrError()
        .onErrorReturn(
            AnonymousAuthOnError
        )
        .flatMap(
            AuthUserDiscoveryPairMapper(
                channel
            )
        )
    }
}
