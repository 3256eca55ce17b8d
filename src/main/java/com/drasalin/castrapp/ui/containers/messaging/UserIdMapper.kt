/*
 * Reduces an AuthUserProfile to its userId string, so later steps carry only the id.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.domain.model.user.AuthUserProfile

import io.reactivex.functions.Function

internal object UserIdMapper : Function<AuthUserProfile, String> {
    override fun apply(it: AuthUserProfile): String = it.userId
}
