/*
 * Configures the feed tab for FeedType.CHATS. It supplies the FeedChatPresenter singleton and
 * string resource IDs for the empty-state title and text.
 */
package com.drasalin.castrapp.ui.containers.feed.tabs.chat

import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabController
import com.drasalin.castrapp.ui.containers.feed.tabs.FeedTabPresenter

class FeedChatController : FeedTabController() {

    /**
     * Every instance of this controller gets the same presenter object, because FeedChatPresenter
     * is a Kotlin object.
     */
    override val presenter: FeedTabPresenter
        get() = FeedChatPresenter

    override val emptyStateTitle: Int
        get() = R.string.feed_chat_empty_title

    override val emptyStateDescription: Int
        get() = R.string.feed_chat_empty_text
}
