/*
 * Shows a block screen for channel creation, holding a single create-account button. Tapping the
 * button swaps this screen for the registration provider screen. Each attach sets the toolbar
 * title and deep-orange colour, and the button reference is dropped when the view is destroyed.
 */
package com.drasalin.castrapp.ui.containers.channel.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderController

class ChannelBlockController : BaseController() {

    private var mCreateAccountButton: Button? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val containerView = inflater.inflate(R.layout.controller_channel_creation_block, container, false)

        mCreateAccountButton = containerView.findViewById<View>(R.id.controller_channel_create_account_button) as Button

        return containerView
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Replaces this screen with the account registration flow
        mCreateAccountButton?.setOnClickListener {
            // This controller is taken off the stack, so back does not return here. It enters with
            // a horizontal animation and leaves with a vertical one.
            router.replaceTopController(RouterTransaction.with(AuthRegisterProviderController())
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
            )
        }
    }

    /**
     * Applied on every attach, so the toolbar is restored when this screen becomes visible again.
     */
    override fun onAttach(view: View) {
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.channel_create_title) ?: "",
                resources?.getColor(R.color.deep_orange),
                router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Dropped so the controller does not hold the destroyed view's button.
        mCreateAccountButton = null
        super.onDestroyView(view)
    }

}
