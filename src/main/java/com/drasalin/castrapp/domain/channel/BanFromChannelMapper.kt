/*
 * Maps the signed-in AuthUser to a ban request, sending the stored channel id, the user's uid, the
 * banned id and the reason, in that order, to the channel API.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import io.reactivex.functions.Function

internal class BanFromChannelMapper(
    private val channelId: String,
    private val bannedId: String,
    private val reason: String
) : Function<AuthUser, Single<Unit>> {
    override fun apply(user: AuthUser): Single<Unit> = FirebaseChannelApi.banUser(
        channelId,
        user.uid,
        bannedId,
        reason
    )
}
