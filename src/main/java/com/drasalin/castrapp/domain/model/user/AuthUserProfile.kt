/*
 * Profile of an authenticated user; every field has a default, so a bare instance is anonymous
 * with no picture and zero color, love and message counts.
 */
package com.drasalin.castrapp.domain.model.user

import com.drasalin.castrapp.domain.model.media.Media

data class AuthUserProfile(
    val userId: String = "",
    val username: String = "",
    val color: Int = 0x0000000,
    val picture: Media? = null,
    val provider: AuthProvider = AuthProvider.Anonymous,
    val love: Long = 0,
    val messages: Long = 0
)
