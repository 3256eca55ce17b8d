/*
 * The companion get() returns one shared instance, so all callers send and subscribe on the same
 * relay of clicked user messages.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import com.drasalin.castrapp.domain.model.message.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable

class MessageClickRelay {

    companion object {
        private var instance = MessageClickRelay()

        @Synchronized
        fun get(): MessageClickRelay = instance
    }

    /**
     * Replays nothing: subscribers receive only messages sent after subscribing, and send never
     * ends the stream.
     */
    private val _bus = PublishRelay.create<Message.UserMessage>()

    fun send(msg: Message.UserMessage) = _bus.accept(msg)

    fun toObservable(): Observable<Message.UserMessage> = _bus.toFlowable(BackpressureStrategy.BUFFER).toObservable()
}
