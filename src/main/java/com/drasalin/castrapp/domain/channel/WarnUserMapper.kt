/*
 * Given the acting user, sends a warning through FirebaseChannelApi.warnUser against warnedId in
 * the channel, with the given reason.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.user.AuthUser

import io.reactivex.Single
import io.reactivex.functions.Function

internal class WarnUserMapper(private val channelId: String, private val warnedId: String,
                              private val reason: String) : Function<AuthUser, Single<Unit>> {
    /**
     * The acting user's uid is read only when apply runs, not at construction.
     */
    override fun apply(t: AuthUser): Single<Unit> = FirebaseChannelApi.warnUser(channelId, t.uid, warnedId,
            reason)
}
