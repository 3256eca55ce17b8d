/*
 * Process-wide bus for news feed items, which the feed tab consumes to remove news entries.
 * Subscribers get a BUFFER Flowable wrapper instead of the relay and see only items sent after
 * they subscribed.
 */
package com.drasalin.castrapp.ui.containers.feed.relays

import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable

class FeedNewsClickRelay {

    private val _bus = PublishRelay.create<FeedItem.NewsFeed>()

    fun send(item: FeedItem.NewsFeed) {
        _bus.accept(item)
    }

    fun toObservable(): Observable<FeedItem.NewsFeed> {
        return _bus.toFlowable(BackpressureStrategy.BUFFER).toObservable()
    }

    companion object {
        @Synchronized
        fun get(): FeedNewsClickRelay = instance

        private var instance: FeedNewsClickRelay = FeedNewsClickRelay()
    }
}
