package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser

//Should only be used as an onError method for getting current auth user during favorite access
object FavoriteAuthOnError: io.reactivex.functions.Function<Throwable, AuthUser> {

    /**
     * Any error yields an Anonymous user with an empty uid, so the chain continues.
     */
    override fun apply(t: Throwable): AuthUser {
        return AuthUser("", AuthProvider.Anonymous)
    }
}
