/*
 * Holds a message author as a serializable value; every field has a default, so Author() builds an
 * empty one.
 */
package com.drasalin.castrapp.domain.model.message

import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.media.Media
import java.io.Serializable

data class Author(
    val id: String = "",
    val name: String = "",
    val color: Int = 0,
    val picture: Media? = null,
    val role: Role? = null
) : Serializable
