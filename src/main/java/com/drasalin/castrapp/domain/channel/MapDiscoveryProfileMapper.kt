/*
 * Builds the discovery item map for one channel by loading the auth user's profile and combining
 * it with the incoming channel triple and the uid. MapDiscoveryStatsLookupMapper and
 * MapDiscoveryMessagesLookupMapper read channelId and authId from this map, so it must be built
 * before either of them runs.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import io.reactivex.functions.Function

internal class MapDiscoveryProfileMapper(
    private val channelTriple: IncomingData<Triple<String, ChannelItemDTO, Double>>
) : Function<AuthUser, Single<HashMap<String, Any>>> {
    override fun apply(auth: AuthUser): Single<HashMap<String, Any>> = FirebaseUserApi
        .getSingleUserProfile(auth.uid)
        .map {
            hashMapOf<String, Any>().apply {
                // Values are stored as Any, so each reader must cast them back; channelRank holds
                // the triple's Double third value.
                put("incType", channelTriple.type)
                put("channelId", channelTriple.data.first)
                put("channelItem", channelTriple.data.second)
                put("channelRank", channelTriple.data.third)
                put("authId", auth.uid)
                put("authProfile", it)
            }
        }
}
