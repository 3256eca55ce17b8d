/*
 * Pairs a feed child snapshot's key with its value, decoded as a FeedItemDTO.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.user.feed.FeedItemDTO
import com.google.firebase.database.DataSnapshot

/**
 * Maps a feed snapshot to pair: "itemId", [FeedItemDTO]
 */
internal object FeedWatcher : (DataSnapshot) -> Pair<String, FeedItemDTO> {
    override fun invoke(dataSnapshot: DataSnapshot): Pair<String, FeedItemDTO> {
        // A node holding a String or a Long gives an empty item instead of being decoded, and so
        // does a node that decodes to null.
        val value = when {
            dataSnapshot.value is String -> FeedItemDTO()
            dataSnapshot.value is Long -> FeedItemDTO()
            else -> dataSnapshot.getValue(FeedItemDTO::class.java) ?: FeedItemDTO()
        }
        return Pair(dataSnapshot.key, value)
    }
}
