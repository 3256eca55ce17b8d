/*
 * Runs the sign-in screen. inflateView caches the layout's inputs, error text and buttons, and
 * onBindView wires them up. Any edit to either field decides whether the connect button is
 * enabled. The forgotten-password button pushes the reset screen, pre-filled with the typed email.
 * The connect button calls UserInteractor.signIn and handles the Result on the main thread:
 * Success pops this screen, and Failure shows the reason and re-enables the button. The field
 * subscription is disposed with the view in onDestroyView, while the sign-in subscription is kept
 * until onDestroy.
 */
package com.drasalin.castrapp.ui.containers.auth.signin

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.auth.reset_password.AuthResetPasswordController
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class AuthSigninController : BaseController() {

    /**
     * View references are set in inflateView and nulled in onDestroyView, so they are non-null
     * only while a view exists.
     */
    private var mEmailInput: TextInputEditText? = null
    private var mPasswordInput: TextInputEditText? = null
    private var mErrorText: TextView? = null
    private var mForgottenPasswordButton: Button? = null
    private var mConnectButton: Button? = null

    /**
     * Field-watching subscription; it captures the views, so it is disposed in onDestroyView.
     */
    private var mFieldsDisposable: Disposable? = null
    /**
     * Disposable of the latest sign-in request, set in onSubscribe and disposed in onDestroy.
     */
    private var mSignInDisposable: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val containerView = inflater.inflate(R.layout.controller_auth_sign_in, container, false)

        mEmailInput = containerView.findViewById<View>(R.id.controller_auth_sign_in_email_input) as TextInputEditText
        mPasswordInput = containerView.findViewById<View>(R.id.controller_auth_sign_in_password_input) as TextInputEditText
        mErrorText = containerView.findViewById<View>(R.id.controller_auth_sign_in_error) as TextView
        mForgottenPasswordButton = containerView.findViewById<View>(R.id.controller_auth_sign_in_forgotten_password_btn) as Button
        mConnectButton = containerView.findViewById<View>(R.id.controller_auth_sign_in_button) as Button

        return containerView
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // RxBinding's textChanges emits the current text on subscribe, so the button state is
        // computed as soon as the view binds.
        val fieldsObservables = arrayOf(
                RxTextView.textChanges(mEmailInput!!),
                RxTextView.textChanges(mPasswordInput!!)
        )
        // Merged so an edit to either field triggers the same check.
        mFieldsDisposable = Observable.merge(fieldsObservables.asIterable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Both fields are re-read because the merged stream only carries the text of
                    // the field that changed.
                    val email: String = mEmailInput?.text?.toString() ?: ""
                    val password: String = mPasswordInput?.text?.toString() ?: ""
                    mConnectButton?.isEnabled = email.isNotBlank() && password.isNotBlank()
                    // Any edit clears a previous sign-in error.
                    mErrorText?.text = ""
                }

        mForgottenPasswordButton?.setOnClickListener {
            // Falls back to an empty string when the input is gone, so the reset screen always
            // receives a string.
            val email = mEmailInput?.text?.toString() ?: ""
            val args = Bundle()
            args.putString(AuthResetPasswordController.KEY_DEFAULT_EMAIL, email)

            // The same vertical animation is used on push and pop, so going back reverses the
            // transition.
            router?.pushController(RouterTransaction.with(AuthResetPasswordController(args))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
            )
        }

        mConnectButton?.setOnClickListener {
            val email = mEmailInput?.text?.toString()
            val password = mPasswordInput?.text?.toString()

            // Requires both inputs to still exist.
            if (email != null && password != null) {
                UserInteractor.signIn(email, password)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Result> {

                            private var disp: Disposable? = null

                            // Disables the button before any result arrives, so another tap cannot
                            // start a parallel request. The disposable is also stored in the field
                            // so onDestroy can cancel it.
                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                                mSignInDisposable = d
                                mConnectButton?.isEnabled = false
                                mErrorText?.text = ""
                            }

                            override fun onError(e: Throwable) {
                                mConnectButton?.isEnabled = true
                                disp?.dispose()
                                disp = null
                            }

                            override fun onSuccess(r: Result) {
                                // InProgress changes nothing, so the button stays disabled.
                                when (r) {
                                    is Result.InProgress -> {
                                    }
                                    is Result.Success<*> -> {
                                        // Removes this sign-in screen from the router's stack.
                                        router.popController(this@AuthSigninController)
                                    }
                                    is Result.Failure -> {
                                        mConnectButton?.isEnabled = true
                                        // Shows the failure reason through its string resource id.
                                        mErrorText?.setText(r.reason.stringResId)
                                    }
                                }
                                // Runs after every branch, releasing the local handle.
                                disp?.dispose()
                                disp = null
                            }
                        })
            }

        }

    }

    override fun onAttach(view: View) {
        // Sets the toolbar title and colour on every attach, before the base attach runs.
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.auth_sign_in_title) ?: "",
                resources?.getColor(R.color.light_blue),
                router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mFieldsDisposable?.dispose()
        mFieldsDisposable = null

        mEmailInput = null
        mPasswordInput = null
        mErrorText = null
        mForgottenPasswordButton = null
        mConnectButton = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        // Disposed here rather than in onDestroyView, so a request can outlive the view but not
        // the controller.
        mSignInDisposable?.dispose()
        mSignInDisposable = null
        super.onDestroy()
    }

}
