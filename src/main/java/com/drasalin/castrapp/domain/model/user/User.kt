/*
 * Minimal user record: id, name, color and a picture that may be null, with no defaults.
 */
package com.drasalin.castrapp.domain.model.user

import com.drasalin.castrapp.domain.model.media.Media

data class User(val id: String, val name: String, val color: Int, val picture: Media?)
