/*
 * Builds a domain User from a profile DTO; the id comes from the constructor argument, while name,
 * color and picture are copied from the profile.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.user.User
import io.reactivex.functions.Function

internal class GetChannelMemberMapper(
    private val userId: String
) : Function<UserProfileDTO, User> {
    override fun apply(resource: UserProfileDTO): User = User(
        id = userId,
        name = resource.name,
        color = resource.color,
        picture = resource.picture
    )
}
