/*
 * Holds an embed's html and its height and width, which are kept as strings rather than numbers.
 * toMap always writes all three keys, null values included, and Embed nests the result under its
 * content key.
 */
package com.drasalin.castrapp.domain.model.embed

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class EmbedContent(
    val height: String? = null,
    val html: String? = null,
    val width: String? = null
):Serializable{

    @Exclude
    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "height" to height,
            "html" to html,
            "width" to width
        )
    }
}
