package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.domain.model.error.DrasalinError

/**
 * Per-field validation state; only Error carries a DrasalinError to show.
 */
sealed class SettingState {
    object NoChange : SettingState()
    object Checking : SettingState()
    object Valid : SettingState()
    data class Error(val error: DrasalinError) : SettingState()
}
