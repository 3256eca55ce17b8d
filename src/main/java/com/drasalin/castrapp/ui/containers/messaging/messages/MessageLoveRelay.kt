/*
 * Uses the same shared-instance pattern as the click relay, carrying a user message paired with a
 * Long.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import com.drasalin.castrapp.domain.model.message.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class MessageLoveRelay {

    companion object {
        private var instance = MessageLoveRelay()

        @Synchronized
        fun get(): MessageLoveRelay = instance
    }

    private val _bus = PublishRelay.create<Pair<Message.UserMessage, Long>>()

    fun send(love: Pair<Message.UserMessage, Long>) = _bus.accept(love)

    /**
     * PublishRelay is itself an Observable, so it is returned directly.
     */
    fun toObservable(): Observable<Pair<Message.UserMessage, Long>> = _bus
}
