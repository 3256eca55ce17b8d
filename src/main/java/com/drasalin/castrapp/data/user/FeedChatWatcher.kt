/*
 * Pairs a feed child snapshot's key with its value, decoded as a FeedItemDTO.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.google.firebase.database.DataSnapshot

/**
 * Maps a feed snapshot to pair: "itemId", [FeedItemDTO]
 */
internal object FeedChatWatcher : (DataSnapshot) -> Pair<String, FeedItemDTO> {
    override fun invoke(dataSnapshot: DataSnapshot): Pair<String, FeedItemDTO> {
        // String or Long nodes cannot be mapped onto the DTO class, so they become an empty item,
        // and so does a null value.
        val value = when {
            dataSnapshot.value is String -> FeedItemDTO()
            dataSnapshot.value is Long -> FeedItemDTO()
            else -> dataSnapshot.getValue(FeedItemDTO::class.java) ?: FeedItemDTO()
        }
        return Pair(dataSnapshot.key, value)
    }
}
