/*
 * Pairs an update string with optional ban, invite and warn records, each null unless set.
 */
package com.drasalin.castrapp.data.user.feed

data class FeedChannelDTO (
    val update: String = "",
    val ban: BanDTO? = null,
    val invite: InviteDTO? = null,
    val warn: WarnDTO? = null
)
