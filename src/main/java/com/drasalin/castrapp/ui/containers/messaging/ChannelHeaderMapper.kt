/*
 * Builds the messaging header action from a channel lookup Result, for use in an RxJava map step.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.message.Message.Header
import com.drasalin.castrapp.domain.model.message.Message.HeaderType
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.containers.messaging.messages.MessagesAction

import io.reactivex.functions.Function

internal object ChannelHeaderMapper : Function<Result, MessagesAction.SetMessagingHeader> {
    override fun apply(it: Result): MessagesAction.SetMessagingHeader {
        // Only a Result.Success is read. Its data is cast to Channel, so a Success holding any
        // other type throws ClassCastException here.
        return if (it is Result.Success<*>) {
            (it.data as Channel).run {
                MessagesAction.SetMessagingHeader(
                    Header(
                        name = name,
                        description = description,
                        picture = picture,
                        color = color,
                        type = HeaderType.CHANNEL
                    )
                )
            }
        } else {
            // A result that is not a success still yields a header of type CHANNEL, with every
            // other field left at Header's defaults.
            MessagesAction.SetMessagingHeader(Header(type = HeaderType.CHANNEL))
        }
    }
}
