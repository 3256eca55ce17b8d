/*
 * Sets a member's role in a channel, passing the acting auth user's uid alongside the member id.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import kotlin.Unit

class RoleUpdater(
    private val channelId: String,
    private val memberId: String,
    private val role: Role): io.reactivex.functions.Function<AuthUser, Single<Unit>> {

    override fun apply(t: AuthUser): Single<Unit> {
        // The role is sent as Role's toString text lowercased with the default locale, placed
        // after the channel id, acting uid and member id.
        return FirebaseChannelApi.setRole(
            channelId,
            t.uid,
            memberId,
            role.toString().toLowerCase()
        )
    }
}
