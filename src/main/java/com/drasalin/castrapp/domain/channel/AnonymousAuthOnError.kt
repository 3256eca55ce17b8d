package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser

//Should only be used as an onError method for getting current auth user
object AnonymousAuthOnError: io.reactivex.functions.Function<Throwable, AuthUser> {

    /**
     * Any error becomes an Anonymous user with an empty uid and is never rethrown.
     */
    override fun apply(t: Throwable): AuthUser {
        return AuthUser("", AuthProvider.Anonymous)
    }
}
