/*
 * Ban record whose every field has a default, so it builds without arguments.
 */
package com.drasalin.castrapp.data.user.feed

data class BanDTO(
    val at: Long = 0L,
    val from: String = "",
    val reason: String = ""
)
