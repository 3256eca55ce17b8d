/*
 * Sealed set of actions for the channel details screen: Noop, or one case per update (channel with
 * its creator, stats, admin list, moderator list, new-message notification flag), so a when over
 * it can be exhaustive.
 */
package com.drasalin.castrapp.ui.containers.channel.details

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.data.channel.ChannelStatsDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.user.User

sealed class ChannelDetailsAction {
    object Noop : ChannelDetailsAction()
    data class UpdateChannel(val channel: ChannelItemDTO, val creator: UserProfileDTO): ChannelDetailsAction()
    data class UpdateStats(val stats: ChannelStatsDTO): ChannelDetailsAction()
    data class UpdateAdmins(val admins: ArrayList<User>): ChannelDetailsAction()
    data class UpdateMods(val mods: ArrayList<User>): ChannelDetailsAction()
    data class UpdateNewMessageNotif(val notif: Boolean): ChannelDetailsAction()
}
