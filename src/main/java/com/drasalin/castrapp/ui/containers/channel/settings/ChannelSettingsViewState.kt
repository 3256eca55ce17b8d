/*
 * A sealed hierarchy of the states the channel settings screen can show, so a when over it can be
 * exhaustive. Load failures carry a DrasalinError, while Initial carries a ChannelItemDTO.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.data.channel.ChannelItemDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class ChannelSettingsViewState {
    object Loading : ChannelSettingsViewState()
    data class LoadingError(val error: DrasalinError) : ChannelSettingsViewState()
    /**
     * Both field states default to NoChange, so Editing(channel) alone means neither the name nor
     * the description has been checked.
     */
    data class Editing(val channel: Channel, val nameState: SettingState = SettingState.NoChange, val descState: SettingState = SettingState.NoChange) : ChannelSettingsViewState()
    data class Initial(val channel: ChannelItemDTO) : ChannelSettingsViewState()
    object Checking : ChannelSettingsViewState()
    object Valid : ChannelSettingsViewState()
    object Updated : ChannelSettingsViewState()
    object NoChange : ChannelSettingsViewState()
    /**
     * Carries an Int rather than a DrasalinError, unlike LoadingError.
     */
    data class CheckError(val error: Int) :
            ChannelSettingsViewState()
}
