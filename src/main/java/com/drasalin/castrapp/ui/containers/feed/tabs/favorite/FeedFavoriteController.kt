/*
 * Configures the feed tab for FeedType.FAVORITES. It supplies the FeedFavoritePresenter singleton
 * and string resource IDs for the empty-state title and text.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs.favorite

import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabController
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabPresenter

class FeedFavoriteController : FeedTabController() {

    /**
     * Every instance of this controller gets the same presenter object, because
     * FeedFavoritePresenter is a Kotlin object.
     */
    override val presenter: FeedTabPresenter
        get() = FeedFavoritePresenter

    override val emptyStateTitle: Int
        get() = R.string.feed_favorite_empty_title

    override val emptyStateDescription: Int
        get() = R.string.feed_favorite_empty_text
}
