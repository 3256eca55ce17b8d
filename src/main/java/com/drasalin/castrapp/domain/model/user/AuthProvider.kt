/*
 * How a user signed in: anonymously, or by email and password with a verified flag.
 */
package com.drasalin.castrapp.domain.model.user

sealed class AuthProvider(
) {
    object Anonymous : AuthProvider()
    data class EmailPassword(
        val emailVerified: Boolean
    ): AuthProvider()
}
