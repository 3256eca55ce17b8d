/*
 * Process-wide bus for chat feed items, reached through get. It keeps no history and never
 * completes or errors, so subscribers see only later sends.
 */
package com.drasalin.castrapp.ui.containers.feed.relays

import com.drasalin.castrapp.domain.model.feed.FeedItem
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class FeedChatRemoveRelay {

    private val _bus = PublishRelay.create<FeedItem.ChatFeed>()

    fun send(item: FeedItem.ChatFeed) {
        _bus.accept(item)
    }

    fun toObservable(): Observable<FeedItem.ChatFeed> {
        return _bus
    }

    companion object {
        @Synchronized
        fun get(): FeedChatRemoveRelay = instance

        private var instance: FeedChatRemoveRelay = FeedChatRemoveRelay()
    }
}
