/*
 * Pairs a user id with the AuthProvider that signed it in.
 */
package com.drasalin.castrapp.domain.model.user

data class AuthUser(
    val uid: String,
    val provider: AuthProvider
)
