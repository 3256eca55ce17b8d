/*
 * Holds a game id and score, both strings defaulting to empty so the database mapper can build it;
 * toMap returns both for writes.
 */
package com.drasalin.castrapp.domain.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class GameScore(
    val gameId: String = "",
    val score: String = ""
) {
    @Exclude
    fun toMap(): Map<String, Any> {
        val result = hashMapOf<String, Any>()
        result["gameId"] = gameId
        result["score"] = score
        return result
    }
}
