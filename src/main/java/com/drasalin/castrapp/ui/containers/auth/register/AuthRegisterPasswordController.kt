/*
 * Second sign-up step: it collects a password and keeps the Next button enabled only while the
 * length is within the allowed range. On Next it forwards the password, together with the email
 * from the previous step, to the username step. The text-change subscription is tied to the view,
 * created in onBindView and disposed in onDestroyView.
 */
package com.drasalin.castrapp.ui.containers.auth.register

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class AuthRegisterPasswordController(args: Bundle) : BaseController(args) {
    /***********************************************************************************************
     * Constants                                                                                   *
     **********************************************************************************************/
    companion object {
        /**
         * Key under which the previous step stores the email; it is read again only to copy the
         * value forward.
         */
        val EMAIL_KEY = "AuthRegisterPasswordController.email"
    }
    /***********************************************************************************************
     * Properties                                                                                  *
     **********************************************************************************************/
    private var mPasswordInputLayout: TextInputLayout? = null
    private var mPasswordInput: TextInputEditText? = null
    private var mNextButton: Button? = null
    /**
     * Text-change subscription, recreated on each bind and disposed with the view it watches.
     */
    private var mDisposable: Disposable? = null
    /***********************************************************************************************
     * Lifecycle                                                                                   *
     **********************************************************************************************/
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_auth_register_password, container,false)
        mPasswordInputLayout = view.findViewById(R.id.controller_auth_register_password_input_layout) as TextInputLayout
        mPasswordInput = view.findViewById(R.id.controller_auth_register_password_input) as TextInputEditText
        mNextButton = view.findViewById(R.id.controller_auth_register_password_button) as Button
        return  view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // Sets the counter's shown maximum to the same limit that the length check below enforces.
        mPasswordInputLayout?.counterMaxLength = Constants.User.PASSWORD_MAX_LENGTH
        // The !! throws if inflateView did not find the input. textChanges also emits the current
        // text when subscribed, so the button state is set right at bind. The map re-reads the
        // field's text and falls back to empty.
        mDisposable = RxTextView.textChanges(mPasswordInput!!).map {
            return@map mPasswordInput?.text ?: ""
        }.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Both bounds are inclusive. For example, if the minimum were 6, a 5-character
            // password disables Next and a 6-character one enables it; a length equal to
            // PASSWORD_MAX_LENGTH still enables it.
            if (it.length < Constants.User.PASSWORD_MIN_LENGTH) {
                mNextButton?.isEnabled = false
            } else if (it.length > Constants.User.PASSWORD_MAX_LENGTH) {
                mNextButton?.isEnabled = false
            } else {
                mNextButton?.isEnabled = true
            }
        }
        mNextButton?.setOnClickListener {
            // The email is copied from this controller's args under the username controller's own
            // key, so each step carries forward everything collected so far.
            mPasswordInput?.text?.toString()?.let {
                val bundle = Bundle()
                bundle.putString(AuthRegisterUsernameController.EMAIL_KEY, args.getString(EMAIL_KEY))
                bundle.putString(AuthRegisterUsernameController.PASSWORD_KEY, it)
                // Horizontal transitions on both push and pop, so going back slides the way it
                // came.
                router?.pushController(
                    RouterTransaction.with(AuthRegisterUsernameController(bundle))
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                )
            }
        }
    }

    override fun onAttach(view: View) {
        // Passes router, where the execution step passes null.
        drasalinToolbar.setTitleLayout(resources?.getString(R.string.auth_register_password_title) ?: "", resources?.getColor(R.color.purple), router)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mPasswordInputLayout = null
        mPasswordInput = null
        mNextButton = null
        // Disposed here, not in onDestroy, because the watched input goes with the view; the next
        // bind subscribes anew.
        mDisposable?.dispose()
        mDisposable = null
        super.onDestroyView(view)
    }
}
