/*
 * Holds an embed thumbnail's url, type, height and width, with the sizes kept as strings. toMap
 * always writes all four keys, even when they are null, and Embed nests the result under its
 * thumbnail key.
 */
package com.drasalin.castrapp.domain.model.embed

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class EmbedThumbnail(
    val height: String? = null,
    val type: String? = null,
    val url: String? = null,
    val width: String? = null
):Serializable{

    @Exclude
    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "height" to height,
            "type" to type,
            "url" to url,
            "width" to width
        )
    }
}
