/*
 * Process-wide bus for taps on any feed item, shared through get. toObservable passes the relay
 * through a Flowable with the BUFFER strategy and back, so subscribers get a wrapper and never the
 * relay itself.
 */
package com.drasalin.castrapp.ui.containers.feed.relays

import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable

class FeedItemClickRelay {

    private val _bus = PublishRelay.create<FeedItem>()

    fun send(item: FeedItem) {
        _bus.accept(item)
    }

    fun toObservable(): Observable<FeedItem> {
        return _bus.toFlowable(BackpressureStrategy.BUFFER).toObservable()
    }

    companion object {
        @Synchronized
        fun get(): FeedItemClickRelay = instance

        private var instance: FeedItemClickRelay = FeedItemClickRelay()
    }
}
