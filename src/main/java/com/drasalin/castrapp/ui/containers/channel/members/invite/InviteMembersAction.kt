/*
 * Lists the invite-members actions as a sealed set, so a when over them can cover every case
 * without an else branch. Three are data-free objects; the rest carry a search query, a search
 * result of user/Boolean pairs, one such pair or a user id.
 */
package com.drasalin.castrapp.ui.containers.channel.members.invite

import com.drasalin.castrapp.data.api.search.SearchResult
import com.drasalin.castrapp.domain.model.user.User

import kotlin.Pair

sealed class InviteMembersAction {
    object Noop: InviteMembersAction()
    object Reset: InviteMembersAction()
    data class Search(
            val query: String
    ): InviteMembersAction()
    data class SetResult(
            val result: SearchResult<Pair<User, Boolean>>
    ): InviteMembersAction()
    object RequestNewPage: InviteMembersAction()
    data class UpdateResult(
            val result: SearchResult<Pair<User, Boolean>>
    ): InviteMembersAction()
    data class AddPotentialMember(
            val member: Pair<User, Boolean>
    ): InviteMembersAction()
    data class MemberInvited(
            val memberId: String
    ): InviteMembersAction()
}
