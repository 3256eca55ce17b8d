/*
 * Passes Boolean values through one shared relay: callers fetch the single instance with get(),
 * push values with send, and subscribe through toObservable.
 */
package com.drasalin.castrapp.commons.relays

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class SoftKeyboardVisibilityRelay {
    /**
     * A PublishRelay gives subscribers only the values sent after they subscribe, and it never
     * emits an error or completion.
     */
    private val _bus = PublishRelay.create<Boolean>()

    companion object {
        private var instance = SoftKeyboardVisibilityRelay()
        
        @Synchronized
        fun get(): SoftKeyboardVisibilityRelay = instance
    }

    fun send(value: Boolean) {
        _bus.accept(value)
    }

    fun toObservable(): Observable<Boolean> = _bus
}
