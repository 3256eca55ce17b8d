/*
 * Combines a (UserMessage, Long) pair with an AuthUser into the nested pair that
 * SendLoveFromPairAlt takes apart. Its body is the same as CombineLoveWithAuth.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.user.AuthUser

import io.reactivex.functions.BiFunction

internal object CombineLoveWithAuthAlt
    : BiFunction<Pair<UserMessage, Long>, AuthUser, Pair<Pair<UserMessage, Long>, AuthUser>> {
    override fun apply(pairMsgLove: Pair<UserMessage, Long>, auth: AuthUser)
            : Pair<Pair<UserMessage, Long>, AuthUser> {
        return Pair(pairMsgLove, auth)
    }
}
