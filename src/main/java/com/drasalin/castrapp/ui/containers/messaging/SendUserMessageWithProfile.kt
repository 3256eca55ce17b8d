/*
 * Turns a pair of message input and profile into the Observable from
 * MessagingInteractor.sendMessage, for the context given at construction.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.Observable

internal class SendUserMessageWithProfile(
    private val context: MessagingContext
) : io.reactivex.functions.Function<
        Pair<Triple<String, Media?, List<String>>, AuthUserProfile>,
        Observable<Message.UserMessage>
> {
    /**
     * Unpacks the nested pair: the profile comes from second, then the triple's text, optional
     * media and string list follow in order.
     */
    override fun apply(it: Pair<Triple<String, Media?, List<String>>, AuthUserProfile>) = MessagingInteractor.sendMessage(
        context, it.second, it.first.first, it.first.second, it.first.third
    )
}
