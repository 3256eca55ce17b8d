/*
 * Maps a string to MessagingInteractor's watchMessages Flowable for the MessagingContext given at
 * construction. Each call returns a new stream, and IncomingChangeMapper can wrap that stream's
 * IncomingData items as actions.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.messaging.MessagingInteractor
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.message.Message.UserMessage
import com.drasalin.castrapp.domain.model.message.MessagingContext

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class WatchMessagesMapper(
    private val context: MessagingContext
) : Function<String, Flowable<IncomingData<UserMessage>>> {

    override fun apply(it: String): Flowable<IncomingData<UserMessage>> =
        MessagingInteractor.watchMessages(it, context)
}
