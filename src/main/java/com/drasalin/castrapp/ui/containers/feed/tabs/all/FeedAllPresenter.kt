/*
 * Singleton presenter that differs from its base only by reporting FeedType.ALL.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs.all

import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabPresenter

object FeedAllPresenter : FeedTabPresenter() {

    override fun getFeedType(): FeedType
        = FeedType.ALL
}
