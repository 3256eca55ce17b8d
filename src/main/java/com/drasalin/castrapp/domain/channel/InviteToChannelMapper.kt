/*
 * Maps the signed-in AuthUser to an invite request, sending the stored channel id, the user's uid
 * and the invited id, in that order, to the channel API.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import io.reactivex.functions.Function

internal class InviteToChannelMapper(
    private val channelId: String,
    private val invitedId: String
) : Function<AuthUser, Single<Unit>> {
    override fun apply(user: AuthUser): Single<Unit> = FirebaseChannelApi.inviteUser(
        channelId,
        user.uid,
        invitedId
    )
}
