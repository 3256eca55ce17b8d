/*
 * Defines five channel roles and maps role strings onto them.
 */
package com.drasalin.castrapp.domain.model.channel

import com.drasalin.castrapp.data.ChannelRoles

enum class Role {
    Admin, Banned, Moderator, Member, Spectator;

    companion object {
        /**
         * Uses exact string equality against each ChannelRoles constant, so any difference in case
         * or spacing is treated as unknown.
         */
        fun parseRole(role: String): Role {
            // Unknown role strings fall back to Member
            return when(role) {
                ChannelRoles.ADMIN     -> Admin
                ChannelRoles.BANNED    -> Banned
                ChannelRoles.MODERATOR -> Moderator
                ChannelRoles.MEMBER    -> Member
                ChannelRoles.SPECTATOR -> Spectator
                else                   -> Member
            }
        }
    }
}
