/*
 * Immutable screen state: the total member count and the members loaded so far.
 */
package com.drasalin.castrapp.ui.containers.channel.members

import com.drasalin.castrapp.domain.model.user.User

data class ChannelMembersViewState(
    val membersCount: Long = 0,
    val members: List<User> = ArrayList()
)
