/*
 * Models feed entries as a closed set of kinds: news, channel, chat and an unknown placeholder.
 * Every kind shares an id, a lastUpdate timestamp and an open flag. Because FeedItem is sealed, a
 * when over it can cover every subclass without an else branch.
 */
package com.drasalin.castrapp.domain.model.feed

import com.drasalin.castrapp.data.message.MessageDTO
import com.drasalin.castrapp.data.news.NewsDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.data.user.feed.FeedChannelDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.chat.Chat

sealed class FeedItem(val id: String, val lastUpdate: Long, val open: Boolean) {

    class NewsFeed(
        id: String,
        lastUpdate: Long,
        val news: NewsDTO
    ) : FeedItem(id, lastUpdate, false)

    /**
     * This takes its id from channel.id and is the only kind whose open flag comes from the
     * caller.
     */
    class ChannelFeed(
        lastUpdate: Long,
        open: Boolean,
        val channel: Channel,
        val item: FeedChannelDTO?,
        val lastMsg: MessageDTO?,
        val user: UserProfileDTO?,
        val unseenCount: Long,
        val authProfile: UserProfileDTO,
        val authMessagesCount: Long,
    ) : FeedItem(channel.id, lastUpdate, open)

    class ChatFeed(
        id: String,
        lastUpdate: Long,
        val chat: Chat,
        val lastMsg: MessageDTO?
    ) : FeedItem(id, lastUpdate, false)

    /**
     * This carries only its id, with lastUpdate 0 and open false.
     */
    class Unknown(id: String) : FeedItem(id, 0, false)
}
