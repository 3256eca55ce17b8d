/*
 * String constants naming the roles a member can hold in a channel.
 */
package com.drasalin.castrapp.data

object ChannelRoles {
  val ADMIN = "admin"
  val BANNED = "banned"
  val MEMBER = "member"
  val MODERATOR = "moderator"
  val SPECTATOR = "spectator"
}
