/*
 * Models the states of a channel rules screen: loading, failing to load, editing, and the three
 * stages of saving.
 */
package com.drasalin.castrapp.ui.containers.channel.rules

import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class ChannelRulesViewState {
    object Init : ChannelRulesViewState()
    data class InitError(val error: DrasalinError) : ChannelRulesViewState()

    /**
     * Holds the loaded rules beside the edited ones; the update flag is false unless given.
     */
    data class Editing(
        val currentRules: ChannelRulesDTO,
        val newRules: ChannelRulesDTO,
        val currentRulesUpdate: Boolean = false
    ) : ChannelRulesViewState()

    object Saving : ChannelRulesViewState()
    object SavingSuccess : ChannelRulesViewState()
    data class SavingError(val error: DrasalinError) : ChannelRulesViewState()
}
