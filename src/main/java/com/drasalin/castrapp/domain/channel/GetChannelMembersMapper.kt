/*
 * For each member id, loads that user's profile and turns it into a User, handing the same id to
 * GetChannelMemberMapper so the result keeps it.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.user.FirebaseUserApi
import com.drasalin.castrapp.domain.model.user.User
import io.reactivex.Single
import io.reactivex.functions.Function

internal object GetChannelMembersMapper : Function<String, Single<User>> {
    override fun apply(userId: String): Single<User> = FirebaseUserApi
        .getUserProfileInformations(userId)
        .map(GetChannelMemberMapper(userId))
}
