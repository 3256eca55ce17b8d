/*
 * Actions for the channel members screen: replacing the member count, or adding one user.
 */
package com.drasalin.castrapp.ui.containers.channel.members

import com.drasalin.castrapp.domain.model.user.User

sealed class ChannelMembersAction {
    data class UpdateMembersCount(val membersCount: Long): ChannelMembersAction()
    data class AddMember(val member: User): ChannelMembersAction()
}
