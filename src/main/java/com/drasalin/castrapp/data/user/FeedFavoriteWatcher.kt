/*
 * Pairs a feed child snapshot's key with its value, decoded as a FeedItemDTO.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.google.firebase.database.DataSnapshot

/**
 * Maps a feed snapshot to pair: "itemId", [FeedItemDTO]
 */
internal object FeedFavoriteWatcher : (DataSnapshot) -> Pair<String, FeedItemDTO> {
    override fun invoke(dataSnapshot: DataSnapshot): Pair<String, FeedItemDTO> {
        // A plain String or Long value is not read as an object; it becomes an empty item, and so
        // does a missing value.
        val value = when {
            dataSnapshot.value is String -> FeedItemDTO()
            dataSnapshot.value is Long -> FeedItemDTO()
            else -> dataSnapshot.getValue(FeedItemDTO::class.java) ?: FeedItemDTO()
        }
        return Pair(dataSnapshot.key, value)
    }
}
