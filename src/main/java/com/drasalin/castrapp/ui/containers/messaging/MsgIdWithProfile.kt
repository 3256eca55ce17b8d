/*
 * Combines a message id string with an AuthUserProfile into the pair LoadPreviousPage expects,
 * with the id first and the profile second.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.functions.BiFunction

internal object MsgIdWithProfile : BiFunction<String, AuthUserProfile, Pair<String, AuthUserProfile>> {
    override fun apply(msgId: String, profile: AuthUserProfile): Pair<String, AuthUserProfile> =
        Pair(msgId, profile)
}
