/*
 * Holds everything the member details screen renders; the defaults form the first state shown,
 * with both roles Member until updates arrive.
 */
package com.drasalin.castrapp.ui.containers.channel.members.details

import com.drasalin.castrapp.data.channel.ChannelStatsMemberDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.channel.Role

data class MemberDetailsViewState(
        val authRole: Role = Role.Member,
        val profile: UserProfileDTO = UserProfileDTO(),
        val role: Role = Role.Member,
        val stats: ChannelStatsMemberDTO = ChannelStatsMemberDTO()
)
