/*
 * Stores a profile name, a colour as an Int and an optional picture, each with a default.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.domain.model.media.Media

data class UserProfileDTO(
  val name : String = "",
  val color : Int = 0,
  val picture : Media? = null
)
