/*
 * Holds each notification setting as an on/off flag in an immutable snapshot; every flag defaults
 * to false.
 */
package com.drasalin.castrapp.ui.containers.profile.settings.notifications

data class SettingsNotificationsViewState(
  val disabled: Boolean = false,
  val allowOnline: Boolean = false,
  val privateMessage: Boolean = false,
  val channelInvite: Boolean = false,
  val channelQuoted: Boolean = false,
  val channelWarn: Boolean = false,
  val channelBan: Boolean = false,
  val messageLoved: Boolean = false,
  val channelActivity: Boolean = false
)
