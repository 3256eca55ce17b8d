/*
 * Pairs a chat id with the other user and a possibly null last-message id.
 */
package com.drasalin.castrapp.domain.model.chat

import com.drasalin.castrapp.domain.model.user.User

data class Chat(val id: String, val with: User, val lastMsgId: String?)
