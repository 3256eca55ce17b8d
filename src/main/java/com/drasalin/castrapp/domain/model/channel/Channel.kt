/*
 * Describes a channel by id, name and color; picture and rank default to null, stats to a default
 * ChannelStatsDTO, and public to true.
 */
package com.drasalin.castrapp.domain.model.channel

import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.domain.model.media.Media

data class Channel(
    val id: String,
    val name: String,
    val color: Int,
    val description: String?,
    val picture: Media? = null,
    val rank: Double? = null,
    val stats: ChannelStatsDTO = ChannelStatsDTO(),
    val public: Boolean = true
)
