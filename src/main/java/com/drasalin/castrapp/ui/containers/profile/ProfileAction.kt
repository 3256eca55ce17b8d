/*
 * Defines the events that the profile reducer consumes: replacing the whole profile, plus a start,
 * success and failure event for each of the name and color edits, with failures carrying a string
 * resource id.
 */
package com.drasalin.castrapp.ui.containers.profile

import com.drasalin.castrapp.domain.model.user.AuthUserProfile

sealed class ProfileAction {
    data class UpdateProfile(val profile: AuthUserProfile) : ProfileAction()

    // Name change
    object ChangeName : ProfileAction()
    data class ChangeNameSuccess(val name: String) : ProfileAction()
    data class ChangeNameFailure(val errorId: Int) : ProfileAction()

    // Color change
    object ChangeColor : ProfileAction()
    data class ChangeColorSuccess(val color: Int) : ProfileAction()
    data class ChangeColorFailure(val errorId: Int) : ProfileAction()
}
