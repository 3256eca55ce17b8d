/*
 * Models the two kinds of channel input: a single incoming channel update, or a whole fetched next
 * page.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

sealed class DiscoveryChannelAction
{
    data class IncomingChannel(val inc: IncomingData<DiscoveryChannel>) : DiscoveryChannelAction()
    data class NewPage(val inc: List<DiscoveryChannel>) : DiscoveryChannelAction()
}
