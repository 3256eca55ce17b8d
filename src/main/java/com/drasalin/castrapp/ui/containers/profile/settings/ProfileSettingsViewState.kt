/*
 * Holds the settings screen state, with the switch off by default.
 */
package com.drasalin.castrapp.ui.containers.profile.settings

data class ProfileSettingsViewState(
        val uselessParamValue: Boolean = false
)
