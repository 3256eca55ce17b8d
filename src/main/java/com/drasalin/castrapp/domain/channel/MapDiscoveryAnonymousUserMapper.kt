/*
 * Supplies an Anonymous AuthUser with an empty uid for any error, so MapDiscoveryChannelMapper
 * still has a user when reading the current one fails.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.functions.Function

internal object MapDiscoveryAnonymousUserMapper : Function<Throwable, AuthUser> {
    override fun apply(t: Throwable) = AuthUser(
        uid = String(),
        provider = AuthProvider.Anonymous
    )
}
