/*
 * Holds the signed-in user's profile with flags for name and color changes in progress; both flags
 * default to false.
 */
package com.drasalin.castrapp.ui.containers.profile

import com.drasalin.castrapp.domain.model.user.AuthUserProfile

data class ProfileViewState(val profile: AuthUserProfile,
                            val isChangingName: Boolean = false,
                            val isChangingColor: Boolean = false
)
