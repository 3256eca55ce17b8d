/*
 * Discovery list screen whose presenter is DiscoveryRecentPresenter, returned on every call.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

class DiscoveryRecentController : DiscoveryContentController() {

    override fun getPresenter(): DiscoveryContentPresenter = DiscoveryRecentPresenter

}
