/*
 * Watches a user's role in a channel. Each raw value is parsed with Role.parseRole and paired with
 * the user's uid and provider as an AuthRole.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.AuthRole
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.user.AuthUser

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class WatchAuthRoleMapper(private val channelId: String) : Function<AuthUser, Flowable<AuthRole>> {
    override fun apply(t: AuthUser): Flowable<AuthRole> = FirebaseChannelApi.watchRole(channelId, t.uid).map {
        AuthRole(t.uid, Role.parseRole(it), t.provider)
    }
}
