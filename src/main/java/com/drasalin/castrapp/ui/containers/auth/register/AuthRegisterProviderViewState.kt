package com.drasalin.castrapp.ui.containers.auth.register

import com.drasalin.castrapp.domain.model.error.DrasalinError

/**
 * Error carries a DrasalinError whose stringResId is shown under the email field.
 */
sealed class AuthRegisterProviderViewState {
    object Empty : AuthRegisterProviderViewState()
    object Checking : AuthRegisterProviderViewState()
    object Valid : AuthRegisterProviderViewState()
    data class Error(val error: DrasalinError) : AuthRegisterProviderViewState()
}
