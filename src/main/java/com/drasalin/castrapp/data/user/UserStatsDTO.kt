/*
 * Stores nullable counters that default to zero, so a null means it was given explicitly.
 */
package com.drasalin.castrapp.data.user

data class UserStatsDTO(
  val messages: Long? = 0,
  val love: Long? = 0,
  val warns: Long? = 0
)
