/*
 * Lists every state the channel-creation screen can render. The states cover a debounced name
 * check with matching channels and a create request that yields a channel id or an error.
 */
package com.drasalin.castrapp.ui.containers.channel.create

import com.drasalin.castrapp.domain.model.channel.Channel

sealed class ChannelCreateViewState {

    object Initial : ChannelCreateViewState()

    object Checking : ChannelCreateViewState()

    data class Valid(val channels: List<Channel>): ChannelCreateViewState()

    /**
     * error holds a string resource id taken from the failure reason.
     */
    data class CheckError(val error: Int): ChannelCreateViewState()

    object Creating : ChannelCreateViewState()

    data class CreateSuccess(val channelId: String) : ChannelCreateViewState()

    data class CreateError(val error: Int) : ChannelCreateViewState()

}
