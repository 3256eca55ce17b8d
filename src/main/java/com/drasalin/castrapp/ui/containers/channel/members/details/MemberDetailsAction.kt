/*
 * A sealed set of member-details update actions, each carrying one value, so a when over them can
 * be exhaustive.
 */
package com.drasalin.castrapp.ui.containers.channel.members.details

import com.drasalin.castrapp.data.channel.ChannelStatsMemberDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.channel.Role

sealed class MemberDetailsAction {
    /**
     * This and UpdateMemberRole both carry a Role and differ only by their type.
     */
    data class UpdateAuthRole(val role: Role) : MemberDetailsAction()

    data class UpdateMemberProfile(val profile: UserProfileDTO) : MemberDetailsAction()

    data class UpdateMemberStats(val stats: ChannelStatsMemberDTO) : MemberDetailsAction()
    data class UpdateMemberRole(val role: Role) : MemberDetailsAction()
}
