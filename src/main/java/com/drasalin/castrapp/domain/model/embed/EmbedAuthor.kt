/*
 * Holds an embed author's name and url. toMap returns both keys, even when null, so Embed can nest
 * the result under its author key.
 */
package com.drasalin.castrapp.domain.model.embed

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class EmbedAuthor(
    val name: String? = null,
    val url: String? = null
):Serializable{

    @Exclude
    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "name" to name,
            "url" to url
        )
    }
}
