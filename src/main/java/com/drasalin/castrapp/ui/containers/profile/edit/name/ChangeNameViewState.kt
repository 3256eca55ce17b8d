package com.drasalin.castrapp.ui.containers.profile.edit.name

/**
 * CheckError and SaveError carry a string resource id taken from the failure's DrasalinError.
 */
sealed class ChangeNameViewState {
    object Initial : ChangeNameViewState()
    object Valid : ChangeNameViewState()
    object Checking : ChangeNameViewState()
    data class CheckError(val error: Int): ChangeNameViewState()

    object Saving : ChangeNameViewState()
    object SaveSuccess : ChangeNameViewState()
    data class SaveError(val error: Int) : ChangeNameViewState()
}
