/*
 * Lists three feed kinds, each holding the matching DbRefs.USERS string as its ref.
 */
package com.drasalin.castrapp.data.user.feed

import com.drasalin.castrapp.data.DbRefs

enum class FeedType(val ref: String) {
    ALL(DbRefs.USERS.FEED),
    CHATS(DbRefs.USERS.FEED_CHATS),
    FAVORITES(DbRefs.USERS.FEED_FAVORITES)
}
