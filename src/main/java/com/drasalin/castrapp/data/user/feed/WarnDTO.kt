/*
 * Warning record with the same at, from and reason fields and defaults as BanDTO.
 */
package com.drasalin.castrapp.data.user.feed

data class WarnDTO(
    val at: Long = 0L,
    val from: String = "",
    val reason: String = ""
)
