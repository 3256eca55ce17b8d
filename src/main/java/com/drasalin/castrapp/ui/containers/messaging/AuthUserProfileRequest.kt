/*
 * Rx flatMap step that turns an AuthUser into the Single from UserInteractor.getSingleUserProfile
 * for that user's uid, chaining an auth lookup into a profile lookup.
 */
package com.drasalin.castrapp.ui.containers.messaging

import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.drasalin.castrapp.domain.user.UserInteractor
import io.reactivex.Single
import io.reactivex.functions.Function

object AuthUserProfileRequest :
    Function<AuthUser, Single<UserProfileDTO>> {
    override fun apply(authUser: AuthUser): Single<UserProfileDTO> {
        return UserInteractor.getSingleUserProfile(authUser.uid)
    }
}
