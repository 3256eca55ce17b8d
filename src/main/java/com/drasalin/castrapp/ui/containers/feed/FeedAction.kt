/*
 * Defines the two feed actions: a map of feed items keyed by string, and a flag saying whether a
 * feed item exists.
 */
package com.drasalin.castrapp.ui.containers.feed

import com.drasalin.castrapp.domain.model.feed.FeedItem

sealed class FeedAction {
    data class UpdateFeed(val feed: HashMap<String, FeedItem>) : FeedAction()
    data class UpdateHasFeedItem(val hasFeedItem: Boolean) : FeedAction()
}
