/*
 * Holds what the channel details screen shows: the channel, its creator, its stats, the admin and
 * moderator lists, and whether new-message notifications are on. Every field has a default, so an
 * empty state needs no arguments and copy can fill it in.
 */
package com.drasalin.castrapp.ui.containers.channel.details

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.user.User

import java.util.ArrayList

data class ChannelDetailsViewState(val channel: ChannelItemDTO = ChannelItemDTO(),
                                   val creator: UserProfileDTO = UserProfileDTO(),
                                   val stats: ChannelStatsDTO = ChannelStatsDTO(),
                                   val admins: MutableList<User> = ArrayList(),
                                   val mods: MutableList<User> = ArrayList(),
                                   val notifNewMessage: Boolean = false)
