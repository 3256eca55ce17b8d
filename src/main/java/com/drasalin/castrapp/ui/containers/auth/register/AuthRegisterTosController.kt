/*
 * Shows the terms-of-service step of registration. It displays the value passed in under
 * PROVIDER_KEY as the email, styles part of the usage notice as a link that opens the legal page
 * in a browser, and on the button pushes AuthRegisterPasswordController with that same value as
 * its email. View references are looked up in inflateView, wired in onBindView and cleared in
 * onDestroyView, so text and listeners are set only while a view exists.
 */
package com.drasalin.castrapp.ui.containers.auth.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController

/**
 * Expects args to hold a string under PROVIDER_KEY, which is read both for display and when moving
 * to the next step.
 */
class AuthRegisterTosController(args: Bundle): BaseController(args) {

    // --- Views
    private var mEmailTextView : TextView? = null
    private var mNextStepButton : Button? = null
    private var mTosAcceptText : TextView? = null

    // --- Lifecycle

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_auth_register_tos, container, false)
        mEmailTextView = view.findViewById(R.id.controller_auth_register_tos_email) as TextView
        mNextStepButton = view.findViewById(R.id.controller_auth_register_tos_button) as Button
        mTosAcceptText = view.findViewById(R.id.controller_auth_register_tos_accept_text) as TextView
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        mNextStepButton?.setOnClickListener {
            val bundle = Bundle().apply {
                // The value stored under PROVIDER_KEY is re-keyed as the password step's email, so
                // that controller reads it with its own key.
                putString(AuthRegisterPasswordController.EMAIL_KEY, args.getString(PROVIDER_KEY))
            }

            // The router may be null while detached, and then the tap does nothing. Horizontal
            // handlers slide the screen both on push and on pop back.
            router?.pushController(
                RouterTransaction.with(AuthRegisterPasswordController(bundle))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }

        val tosNoticeText = resources!!.getString(R.string.auth_register_tos_usage_notice)

        val spanNotice = SpannableString(tosNoticeText)
        // The offsets are fixed character indices, from 23 inclusive to 47 exclusive, into the
        // resource text. Every translation of the notice must therefore be at least 47 characters
        // long or setSpan throws. The color below uses the same range so underline and color
        // match.
        spanNotice.setSpan(UnderlineSpan(), 23, 47, 0)
        val color = resources!!.getColor(R.color.blue)
        spanNotice.setSpan(ForegroundColorSpan(color), 23, 47, 0)

        mTosAcceptText?.let {
            it.text = spanNotice

            // The whole TextView is clickable, not only the styled range, and the tap hands the
            // legal page URL to whatever app handles ACTION_VIEW.
            it.setOnClickListener{
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://www.streamservice.example/legal")
                startActivity(intent)
            }
        }


        // The non-null type makes binding fail if args lack PROVIDER_KEY.
        val email: String = args.getString(PROVIDER_KEY)

        setEmailText(email)
    }

    override fun onAttach(view: View) {
        // Falls back to an empty title when resources are unavailable.
        val title = resources?.getString(R.string.auth_register_provider_title) ?: ""
        drasalinToolbar.setTitleLayout(title, resources?.getColor(R.color.pink), router)

        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Conductor keeps the controller alive after its view is destroyed, so the view references
        // are dropped here to avoid holding the old view tree.
        mEmailTextView = null
        mNextStepButton = null
        mTosAcceptText = null
        super.onDestroyView(view)
    }

    // --- Methods

    fun setEmailText(text: String){
        mEmailTextView?.text = text
    }

    // --- Static

    companion object {
        val PROVIDER_KEY = "AuthRegisterTosController.provider"
    }
}
