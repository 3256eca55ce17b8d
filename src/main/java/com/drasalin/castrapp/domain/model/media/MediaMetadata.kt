package com.drasalin.castrapp.domain.model.media

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

import java.io.Serializable
import java.util.HashMap

/**
 * MediaMetadata
 * @property type The media type
 * @property height Height
 * @property width Width
 * @property bytes The media size in bytes
 */
@IgnoreExtraProperties
data class MediaMetadata(
    val type: String = "",
    val height: Int = 0,
    val width: Int = 0,
    val bytes: Long = 0
) : Serializable {
    @Exclude
    fun toMap(): Map<String, Any> {
        // Keys match the property names, so Firebase can read this map back, using the no-argument
        // constructor that the all-default fields provide.
        val result: MutableMap<String, Any> = HashMap()
        result["type"] = type
        result["height"] = height
        result["width"] = width
        result["bytes"] = bytes

        return result
    }
}
