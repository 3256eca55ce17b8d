/*
 * Holds member counters for messages, love and warns, each defaulting to zero.
 */
package com.drasalin.castrapp.data.channel

data class ChannelStatsMemberDTO(val messages: Long = 0,
                                 val love: Long = 0,
                                 val warns: Long = 0)
