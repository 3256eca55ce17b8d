/*
 * Holds channel counters for members, messages and love, each defaulting to zero.
 */
package com.drasalin.castrapp.data.channel

data class ChannelStatsDTO(val members: Long = 0,
                           val messages: Long = 0,
                           val love: Long = 0)
