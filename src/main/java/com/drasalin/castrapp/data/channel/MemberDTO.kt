/*
 * Plain data holder for one channel member's last-seen time, online state and invitation flag.
 */
package com.drasalin.castrapp.data.channel

data class MemberDTO(
        val lastSeen: Long? = 0,
        val online: Boolean? = false,
        val invited: Boolean? = null
)
