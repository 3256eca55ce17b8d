/*
 * Binds the shared discovery list screen to the active-channels presenter singleton.
 */
package com.drasalin.castrapp.ui.containers.discovery.content

class DiscoveryActivesController : DiscoveryContentController()
{
    override fun getPresenter(): DiscoveryContentPresenter = DiscoveryActivesPresenter
}
