/*
 * Function object that forwards each MessagingViewState, unchanged, to the MessagingController's
 * render method.
 */
package com.drasalin.castrapp.ui.containers.messaging

internal class RenderFunction(
    private val controller: MessagingController
) : (MessagingViewState) -> Unit {

    override fun invoke(state: MessagingViewState) {
        controller.render(state)
    }
}
