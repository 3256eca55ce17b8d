/*
 * Immutable snapshot the list renders: rank-sorted channels, a first-render flag and the saved
 * scroll position.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

import android.os.Parcelable
import com.drasalin.castrapp.domain.model.channel.DiscoveryChannel

data class DiscoveryContentViewState(
    val items: List<DiscoveryChannel> = ArrayList(),
    val firstDisplay: Boolean = true,
    val scrollState: Parcelable? = null
)
