/*
 * Lists the events a channel settings screen handles: the channel arriving or failing, checks of
 * the name and description with their results, and requests to save changes. Each check has a
 * start object, a success class with the checked text, and an error class.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class ChannelSettingsAction {
    object Noop : ChannelSettingsAction()
    data class ReceivedChannel(val channel: Channel) : ChannelSettingsAction()
    data class ReceivedChannelError(val error: DrasalinError) : ChannelSettingsAction()

    object CheckName : ChannelSettingsAction()
    data class CheckNameSuccess(val name: String) : ChannelSettingsAction()
    data class CheckNameError(val error: DrasalinError) : ChannelSettingsAction()

    object CheckDesc : ChannelSettingsAction()
    data class CheckDescSuccess(val desc: String) : ChannelSettingsAction()
    data class CheckDescError(val error: DrasalinError) : ChannelSettingsAction()

    /**
     * Name and description are sent together, while the color is sent as its own action.
     */
    data class UpdateChannel(val name: String, val desc: String) : ChannelSettingsAction()
    data class UpdateChannelColor(val color: Int) : ChannelSettingsAction()
}
