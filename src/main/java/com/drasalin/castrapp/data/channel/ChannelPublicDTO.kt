/*
 * Holds a channel rank as a string, which defaults to empty.
 */
package com.drasalin.castrapp.data.channel

data class ChannelPublicDTO(val rank: String = "")
