/*
 * Process-wide bus announcing user messages to remove: send pushes into one shared relay, and
 * subscribers receive only messages sent after they subscribe.
 */
package com.drasalin.castrapp.ui.containers.dialog.message

import com.drasalin.castrapp.domain.model.message.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class RemoveMessageRelay {

    companion object {
        private var instance = RemoveMessageRelay()

        @Synchronized
        fun get(): RemoveMessageRelay = instance
    }

    private val _bus = PublishRelay.create<Message.UserMessage>()

    fun send(o: Message.UserMessage) {
        _bus.accept(o)
    }

    /**
     * Returned typed as Observable so listeners can subscribe but cannot emit.
     */
    fun toObservable(): Observable<Message.UserMessage> {
        return _bus
    }

}
