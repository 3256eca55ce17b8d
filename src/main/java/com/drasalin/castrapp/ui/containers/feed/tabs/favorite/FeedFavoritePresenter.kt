/*
 * Singleton presenter that differs from its base only by reporting FeedType.FAVORITES.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs.favorite

import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabPresenter

object FeedFavoritePresenter : FeedTabPresenter() {

    override fun getFeedType(): FeedType
        = FeedType.FAVORITES
}
