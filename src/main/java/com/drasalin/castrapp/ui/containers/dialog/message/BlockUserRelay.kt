/*
 * Process-wide bus for block or unblock requests by user id: send pushes into one shared relay,
 * and subscribers receive only pairs sent after they subscribe.
 */
package com.drasalin.castrapp.ui.containers.dialog.message

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class BlockUserRelay {

    companion object {
        private var instance = BlockUserRelay()

        @Synchronized
        fun get(): BlockUserRelay = instance
    }

    private val _bus = PublishRelay.create<Pair<String, Boolean>>() // Pair(Id, toBlock)

    fun send(o: Pair<String, Boolean>) = _bus.accept(o)

    fun toObservable(): Observable<Pair<String, Boolean>> = _bus

}
