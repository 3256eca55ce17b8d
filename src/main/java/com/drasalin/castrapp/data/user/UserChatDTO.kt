/*
 * Stores a chat partner and an optional last message id, which stays null when it is not set.
 */
package com.drasalin.castrapp.data.user

data class UserChatDTO(
  val with: String = "",
  val lastMsgId: String? = null
)
