/*
 * Pairs a user id with a channel role and auth provider.
 */
package com.drasalin.castrapp.domain.model.channel

import com.drasalin.castrapp.domain.model.user.AuthProvider

data class AuthRole(
    val uid: String,
    val role: Role,
    val provider: AuthProvider
)
