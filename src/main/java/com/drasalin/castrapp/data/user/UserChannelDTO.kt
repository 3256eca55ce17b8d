/*
 * Stores a channel's last message id and update time. Every field has a default, so Kotlin also
 * emits a no-argument constructor.
 */
package com.drasalin.castrapp.data.user

data class UserChannelDTO(
  val lastMsgId: String = "",
  val lastUpdate: Long = 0
)
