/*
 * Holds a message record as stored in Firebase Realtime Database, read back into these fields and
 * written out through toMap.
 */
package com.drasalin.castrapp.data.message

import com.drasalin.castrapp.domain.model.GameScore
import com.drasalin.castrapp.domain.model.LatLng
import com.drasalin.castrapp.domain.model.embed.Embed
import com.drasalin.castrapp.domain.model.media.Media
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.ServerValue

/**
 * Every parameter has a default, so Kotlin generates the no-argument constructor Firebase needs to
 * build this class from a snapshot, and unknown keys in stored data are ignored.
 */
@IgnoreExtraProperties
data class MessageDTO(
    val authorId: String = "",
    val color: Int = 0,
    val name: String = "",
    val coords: LatLng? = null,
    val createdAt: Long = 0,
    val love: Long? = null,
    val media: Media? = null,
    val text: String? = null,
    val deleted: Long? = null,
    val deletedBy: String? = null,
    val embed: Embed? = null,
    val game: GameScore? = null,
    val jokeId: Int? = null,
    val mapPos: LatLng? = null,
    val quoteId: Int? = null
) {
    // Helper function to get map for Firebase
    @Exclude
    fun toMap(): Map<String, Any?> {
        // The createdAt field is never written, since the server timestamp placeholder replaces
        // it. The deleted and deletedBy fields are left out of the map, and nested objects go
        // through their own toMap, staying null when absent.
        return mapOf(
            "authorId" to authorId,
            "color" to color,
            "name" to name,
            "coords" to coords?.toMap(),
            "createdAt" to ServerValue.TIMESTAMP,
            "love" to love,
            "media" to media?.toMap(),
            "text" to text,
            "embed" to embed?.toMap(),
            "game" to game?.toMap(),
            "jokeId" to jokeId,
            "mapPos" to mapPos?.toMap(),
            "quoteId" to quoteId
        )
    }
}
