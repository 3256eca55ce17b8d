/*
 * Turns a (magic word, profile) pair into the Observable that MessagingInteractor.sendMagicWord
 * returns for the context given at construction.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.Observable

internal class SendMagicWordWithProfile(
    private val context: MessagingContext
) : io.reactivex.functions.Function<
        Pair<MagicWord, AuthUserProfile>, Observable<Message.UserMessage>> {
    /**
     * The arguments are reordered: the pair holds the magic word first, but sendMagicWord takes
     * the profile before it.
     */
    override fun apply(it: Pair<MagicWord, AuthUserProfile>) = MessagingInteractor.sendMagicWord(
        context, it.second, it.first
    )
}
