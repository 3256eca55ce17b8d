/*
 * Maps the signed-in AuthUser to a delete request for the stored channel id, passing the user's
 * uid with it; the API's Single is returned unchanged.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import io.reactivex.functions.Function

internal class DeleteChannelMapper(
    private val channelId: String
) : Function<AuthUser, Single<Unit>> {
    override fun apply(user: AuthUser): Single<Unit> = FirebaseChannelApi.deleteChannel(
        channelId,
        user.uid
    )
}
