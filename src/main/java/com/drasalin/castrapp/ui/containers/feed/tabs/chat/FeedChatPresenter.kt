/*
 * Singleton presenter that differs from its base only by reporting FeedType.CHATS.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs.chat

import com.drasalin.castrapp.data.user.feed.FeedType
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabPresenter

object FeedChatPresenter : FeedTabPresenter() {

    override fun getFeedType(): FeedType
        = FeedType.CHATS
}
