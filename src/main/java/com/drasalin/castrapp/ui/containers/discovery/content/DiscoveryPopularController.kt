/*
 * Discovery list screen whose presenter is the shared DiscoveryPopularPresenter object.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

class DiscoveryPopularController : DiscoveryContentController() {

    override fun getPresenter(): DiscoveryContentPresenter = DiscoveryPopularPresenter

}
