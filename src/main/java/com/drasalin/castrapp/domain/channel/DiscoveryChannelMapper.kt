/*
 * Builds an IncomingData of DiscoveryChannel from a loosely typed map. Values are cast by fixed
 * keys into a Channel, an author profile, a message count and an incoming type.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

object DiscoveryChannelMapper: io.reactivex.functions.Function<HashMap<String, Any>, IncomingData<DiscoveryChannel>> {

    override fun apply(itemMap: HashMap<String, Any>): IncomingData<DiscoveryChannel> {
        // Each key must be present with exactly the cast type. A missing key or a different type,
        // such as an Int rank or an Int count, throws at the cast and fails the stream.
        val incType = itemMap["incType"] as IncomingType
        val channelId = itemMap["channelId"] as String
        val channelItem = itemMap["channelItem"] as ChannelItemDTO
        val channelRank = itemMap["channelRank"] as Double
        val channelStats = itemMap["channelStats"] as ChannelStatsDTO

        // Rank and stats come from the map, not from the channel item; the item supplies only
        // name, color, description and picture.
        val channel = Channel(channelId, channelItem.name, channelItem.color, channelItem.description, channelItem.picture, channelRank, channelStats)

        val authProfile = itemMap["authProfile"] as UserProfileDTO
        val authMessagesCount = itemMap["authMessagesCount"] as Long

        return IncomingData(
            DiscoveryChannel(channel, authProfile, authMessagesCount),
            incType)
    }

}
