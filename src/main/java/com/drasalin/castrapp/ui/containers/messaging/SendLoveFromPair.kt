/*
 * Unpacks CombineLoveWithAuth's nested pair and returns MessagingInteractor's sendLove Single,
 * which suits a flatMap step.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.user.AuthUser

import io.reactivex.Single
import io.reactivex.functions.Function

internal object SendLoveFromPair : Function<Pair<Pair<UserMessage, Long>, AuthUser>, Single<Unit>> {
    override fun apply(it: Pair<Pair<UserMessage, Long>, AuthUser>): Single<Unit> {
        // Arguments are passed in this order: the AuthUser's uid, then the message, then the Long.
        return MessagingInteractor.sendLove(it.second.uid, it.first.first, it.first.second)
    }
}
