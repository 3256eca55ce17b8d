/*
 * Process-wide bus for channel feed items, shared through get. send pushes an item into a
 * PublishRelay, and on the sender's thread each subscriber of toObservable receives only the items
 * sent after it subscribed.
 */
package com.drasalin.castrapp.ui.containers.feed.relays

import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class FeedChannelRemoveRelay {

    private val _bus = PublishRelay.create<FeedItem.ChannelFeed>()

    fun send(item: FeedItem.ChannelFeed) {
        _bus.accept(item)
    }

    fun toObservable(): Observable<FeedItem.ChannelFeed> {
        return _bus
    }

    companion object {
        @Synchronized
        fun get(): FeedChannelRemoveRelay = instance

        private var instance: FeedChannelRemoveRelay = FeedChannelRemoveRelay()
    }
}
