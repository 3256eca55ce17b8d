/*
 * Holds a channel record with a default for every field, so Firebase can build it without
 * arguments. The toMap method produces the map used to write it back.
 */
package com.drasalin.castrapp.data.channel

import com.drasalin.castrapp.domain.model.media.Media
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.ServerValue

@IgnoreExtraProperties
data class ChannelItemDTO(val name: String = "",
                          val color: Int = 0,
                          val creator: String = "",
                          val description: String? = null,
                          val picture: Media? = null,
                          val created: Long = 0,
                          val deleted: Long? = null,
                          val public: Boolean = true) {

    /**
     * The map leaves out deleted. It also stores the server timestamp placeholder instead of the
     * created field, so the server sets the creation time.
     */
    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result["name"] = name
        result["color"] = color
        result["creator"] = creator
        result["description"] = description
        // A null picture stays null in the map.
        result["picture"] = picture?.toMap()
        result["created"] = ServerValue.TIMESTAMP
        result["public"] = public
        return result
    }

}
