/*
 * Requests the previous page of user messages for the MessagingContext given at construction. Its
 * input is a pair of a string and a profile, the shape MsgIdWithProfile builds.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.Single
import io.reactivex.functions.Function

internal class LoadPreviousPage(
    private val context: MessagingContext
) : Function<Pair<String, AuthUserProfile>, Single<List<UserMessage>>> {

    /**
     * The profile's userId goes first, then the context, then the pair's string. Swapping the pair
     * order would send the wrong values.
     */
    override fun apply(it: Pair<String, AuthUserProfile>): Single<List<UserMessage>> =
        MessagingInteractor.loadPreviousPage(it.second.userId, context, it.first)
}
