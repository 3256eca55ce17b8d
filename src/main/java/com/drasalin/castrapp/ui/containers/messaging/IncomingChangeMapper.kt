/*
 * Wraps each IncomingData update in MessagesAction.IncomingChange. The out projection lets
 * IncomingData of any Message subtype pass in without a cast.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object IncomingChangeMapper : Function<IncomingData<out Message>, MessagesAction.IncomingChange> {
    override fun apply(it: IncomingData<out Message>): MessagesAction.IncomingChange =
        MessagesAction.IncomingChange(it)
}
