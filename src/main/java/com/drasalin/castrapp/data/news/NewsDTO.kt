/*
 * Holds one news item as it is stored in the database, and turns it into a map for writing into a
 * user's feed.
 */
package com.drasalin.castrapp.data.news

import com.drasalin.castrapp.domain.model.media.Media
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class NewsDTO(
        val created: Long = 0,
        val title: String = "",
        val text: String = "",
        val media: Media? = null
) {

    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result["created"] = created
        result["title"] = title
        result["text"] = text
        result["media"] = media
        return result
    }
}
