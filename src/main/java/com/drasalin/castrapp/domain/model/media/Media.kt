/*
 * Holds a media URI with its metadata and converts both into a nested map for Firebase.
 */
package com.drasalin.castrapp.domain.model.media

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

import java.io.Serializable
import java.util.HashMap

/**
 * Media
 * @property uri The media URI
 * @property md The media metadata
 */
@IgnoreExtraProperties
data class Media(
    val uri: String = "",
    val md: MediaMetadata = MediaMetadata()
) : Serializable {

    @Exclude
    fun toMap(): Map<String, Any> {
        val result: MutableMap<String, Any> = HashMap()
        result["uri"] = uri
        // md goes through its own toMap, so the result holds only maps and plain values.
        result["md"] = md.toMap()

        return result
    }
}
