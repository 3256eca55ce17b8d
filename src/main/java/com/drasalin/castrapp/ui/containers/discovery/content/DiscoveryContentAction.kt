/*
 * Describes the two kinds of screen change: replacing the string-keyed channel map, or storing the
 * list's saved scroll position.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import android.os.Parcelable

import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

sealed class DiscoveryContentAction {
    data class UpdateItems(val items: HashMap<String, DiscoveryChannel>) : DiscoveryContentAction()
    data class UpdateScroll(val scroll: Parcelable) : DiscoveryContentAction()
}
