/*
 * Turns an auth user into a Single pairing that user's uid with a DiscoveryChannel. The
 * DiscoveryChannel is built from the fixed channel, the fetched profile and a message count of
 * zero.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single

class AuthUserDiscoveryPairMapper(private val channel: Channel):
    io.reactivex.functions.Function<AuthUser, Single<Pair<String, DiscoveryChannel>>> {

    override fun apply(auth: AuthUser): Single<Pair<String, DiscoveryChannel>> {
        return FirebaseUserApi.getSingleUserProfile(auth.uid)
        .map {
            // Zero is only a starting count; DiscoveryCountMapper copies a fetched count into a
            // copy of this object.
            Pair(auth.uid, DiscoveryChannel(channel, it, 0))
        }
    }
}
