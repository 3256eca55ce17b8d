/*
 * Feed entry with a Long lastUpdate, an open flag defaulting to true, and nullable channel, news
 * and chat fields.
 */
package com.drasalin.castrapp.data.user.feed

import com.drasalin.castrapp.data.news.NewsDTO

data class FeedItemDTO(
    val lastUpdate: Long = 0,
    val open: Boolean = true,
    val channel: FeedChannelDTO? = null,
    val news: NewsDTO? = null,
    val chat: String? = null
)
