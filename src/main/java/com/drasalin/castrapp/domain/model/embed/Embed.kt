/*
 * Models a link preview read from and written to Firebase Realtime Database. Every field defaults
 * to null, so Kotlin also generates the no-argument constructor that Firebase needs to build the
 * object. The author, content, provider and thumbnail parts are nested classes, and toMap turns
 * the whole tree back into plain maps for writing.
 */
package com.drasalin.castrapp.domain.model.embed

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

/**
 * Reading still succeeds when a stored record has keys that are not declared here, because those
 * keys are ignored.
 */
@IgnoreExtraProperties
data class Embed(
                val author: EmbedAuthor? = null,
                val content: EmbedContent? = null,
                val description: String? = null,
                val domain: String? = null,
                val favicon: String? = null,
                val method: String? = null,
                val provider: EmbedProvider? = null,
                val thumbnail: EmbedThumbnail? = null,
                val title: String? = null,
                val type: String? = null,
                val uri: String? = null
):Serializable {
    @Exclude
    fun toMap(): Map<String, Any?> {
        // Each nested part becomes its own map. A missing part stays null under its key, so the
        // map always has all eleven keys.
        return hashMapOf(
            "author" to author?.toMap(),
            "content" to content?.toMap(),
            "description" to description,
            "domain" to domain,
            "favicon" to favicon,
            "method" to method,
            "provider" to provider?.toMap(),
            "thumbnail" to thumbnail?.toMap(),
            "title" to title,
            "type" to type,
            "uri" to uri
        )
    }
}
