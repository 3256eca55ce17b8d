/*
 * Lets a user request a password reset email for an address they type in. inflateView looks up the
 * email input, error text and button, and onBindView wires them together. The button stays enabled
 * only while the email is non-blank, and each edit clears the error text. A click calls
 * UserInteractor.resetPassword. Success shows a toast and pops this controller, while failure
 * re-enables the button and shows the error's string. The text subscription is disposed in
 * onDestroyView, but the reset request's disposable is kept until onDestroy.
 */
package com.drasalin.castrapp.ui.containers.auth.reset_password

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class AuthResetPasswordController(
        args: Bundle
) : BaseController(args) {

    companion object {
        /**
         * Bundle key for an email to prefill; a missing entry falls back to an empty string.
         */
        val KEY_DEFAULT_EMAIL = "AuthResetPasswordController.KeyDefaultEmail"
    }

    /**
     * These view references are set in inflateView and cleared in onDestroyView, so they are null
     * outside that window, hence the safe calls on them.
     */
    var mEmailInput: TextInputEditText? = null
    var mErrorText: TextView? = null
    var mResetPasswordButton: Button? = null

    /**
     * Tied to the view's lifetime, while mResetDisposable is tied to the controller's lifetime.
     */
    private var mFieldsDisposable: Disposable? = null
    private var mResetDisposable: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_auth_reset_password, container, false)
        mEmailInput = view.findViewById(R.id.controller_auth_reset_password_input) as TextInputEditText
        mErrorText = view.findViewById(R.id.controller_auth_reset_password_error) as TextView
        mResetPasswordButton = view.findViewById(R.id.controller_auth_reset_password_button) as Button
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // textChanges emits the current text as soon as it is subscribed, so the prefilled value
        // sets the button state right away.
        mEmailInput?.append(args.getString(KEY_DEFAULT_EMAIL, ""))
        val fieldObs = Observable.merge(listOf(
                RxTextView.textChanges(mEmailInput!!)
        ))
        mFieldsDisposable = fieldObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // This runs for every emission; for example, an input of only spaces leaves
                    // the button disabled.
                    val email = mEmailInput?.text?.toString() ?: ""
                    mResetPasswordButton?.isEnabled = email.isNotBlank()
                    mErrorText?.text = ""
                })
        mResetPasswordButton?.setOnClickListener {
            // The email is read at click time, so the request uses whatever text is in the field
            // when the button is tapped.
            val email = mEmailInput?.text?.toString()
            email?.let {
                UserInteractor.resetPassword(it)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Result> {
                            private var disp: Disposable? = null
                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                                // The disposable is stored in the field too, so onDestroy can
                                // cancel a request still in flight; disabling the button blocks
                                // repeat taps.
                                mResetDisposable = d
                                mResetPasswordButton?.isEnabled = false
                                mErrorText?.text = ""
                            }
                            override fun onSuccess(r: Result) {
                                // InProgress changes nothing on screen, so the button stays
                                // disabled.
                                when (r) {
                                    is Result.InProgress -> {}
                                    is Result.Success<*> -> {
                                        // The string resource is formatted with the requested
                                        // email; the non-null assertion on resources assumes the
                                        // controller is still attached.
                                        val successMsg = String.format(resources!!.getString(R.string.auth_reset_password_success), email)
                                        Toast.makeText(
                                                applicationContext,
                                                successMsg,
                                                Toast.LENGTH_SHORT)
                                                .show()
                                        // The page is closed only after the toast has been queued.
                                        router.popCurrentController()
                                    }
                                    is Result.Failure -> {
                                        mResetPasswordButton?.isEnabled = true
                                        // The failure's reason supplies the string resource shown
                                        // to the user.
                                        mErrorText?.setText(r.reason.stringResId)
                                    }
                                }
                                // A Single delivers one result, so the subscription is finished
                                // here.
                                disp?.dispose()
                                disp = null
                            }
                            // On error only the button is restored; the error text stays empty
                            // because onSubscribe cleared it.
                            override fun onError(e: Throwable) {
                                mResetPasswordButton?.isEnabled = true
                                disp?.dispose()
                                disp = null
                            }
                        })
            }
        }
    }

    override fun onAttach(view: View) {
        // Sets the toolbar title and colour before the base attach logic runs; if resources are
        // missing, the title is empty.
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.auth_reset_password_title) ?: "",
                resources?.getColor(R.color.orange),
                router)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The subscription is disposed before the views are dropped, so no later emission reaches
        // a cleared view.
        mFieldsDisposable?.dispose()
        mFieldsDisposable = null
        mEmailInput = null
        mErrorText = null
        mResetPasswordButton = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        // A reset request outlives view destruction and is only cancelled when the controller
        // itself is destroyed.
        mResetDisposable?.dispose()
        mResetDisposable = null
        super.onDestroy()
    }

}
