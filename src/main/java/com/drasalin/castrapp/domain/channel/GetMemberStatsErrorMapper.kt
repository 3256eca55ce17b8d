/*
 * Answers every throwable with a new ChannelStatsMemberDTO built by its no-argument constructor,
 * instead of an error.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.ChannelStatsMemberDTO
import io.reactivex.functions.Function

internal object GetMemberStatsErrorMapper : Function<Throwable, ChannelStatsMemberDTO> {
    override fun apply(t: Throwable): ChannelStatsMemberDTO = ChannelStatsMemberDTO()
}
