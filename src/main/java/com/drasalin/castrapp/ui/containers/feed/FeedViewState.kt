package com.drasalin.castrapp.ui.containers.feed

import com.drasalin.castrapp.domain.model.feed.FeedItem

/**
 * Immutable state for render: feed items, empty by default, and a has-item flag.
 */
data class FeedViewState(
    val feed: List<FeedItem> = arrayListOf(),
    val hasFeedItem: Boolean = true
)
