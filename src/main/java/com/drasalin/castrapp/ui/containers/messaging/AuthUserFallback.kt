/*
 * Error-recovery mapper that, whatever the throwable, yields an anonymous AuthUser so an Rx chain
 * continues instead of failing.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.functions.Function

object AuthUserFallback : Function<Throwable, AuthUser> {
    override fun apply(throwable: Throwable): AuthUser {
        return AuthUser("", AuthProvider.Anonymous)
    }
}
