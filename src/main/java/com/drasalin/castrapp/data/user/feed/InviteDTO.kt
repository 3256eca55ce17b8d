/*
 * Invite record holding an at value and a from string, zero and empty by default.
 */
package com.drasalin.castrapp.data.user.feed

data class InviteDTO(
    val at: Long = 0L,
    val from: String = ""
)
