/*
 * Immutable state for an invite-members screen; the defaults describe an idle, empty search, and
 * both lists pair each user with a boolean flag.
 */
package com.drasalin.castrapp.ui.containers.channel.members.invite

import com.drasalin.castrapp.domain.model.user.User

data class InviteMembersViewState(
    val isSearching: Boolean = false,
    val total: Int = 0,
    val query: String = "",
    val searchedMembers: List<Pair<User, Boolean>> = ArrayList(),
    val potentialMembers: List<Pair<User, Boolean>> = ArrayList()
)
