/*
 * Closed set of actions for a channel rules screen, so a `when` over them can be exhaustive
 * without an else branch.
 */
package com.drasalin.castrapp.ui.containers.channel.rules

import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class ChannelRulesAction {
    object Noop : ChannelRulesAction()

    /**
     * A fetch outcome is one of two actions: either a DrasalinError or the rules DTO, never both
     * in one action.
     */
    data class RulesFetchError(val error: DrasalinError) : ChannelRulesAction()
    data class RulesReceived(val rules: ChannelRulesDTO) : ChannelRulesAction()

    data class UpdateVisibility(val public: Boolean) : ChannelRulesAction()
    data class UpdateRegisteredOnly(val registerOnly: Boolean) : ChannelRulesAction()

    /**
     * Saving uses three actions: a data-free request, then separate success and failure results,
     * where only the failure carries an error.
     */
    object SaveRules : ChannelRulesAction()
    object SaveRulesSuccess : ChannelRulesAction()
    data class SaveRulesFailure(val error: DrasalinError) : ChannelRulesAction()
}
