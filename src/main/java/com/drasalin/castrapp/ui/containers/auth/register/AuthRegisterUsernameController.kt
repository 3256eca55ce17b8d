/*
 * Runs the username step of registration. As the user types, the name is checked through
 * UserInteractor.validateName, and each resulting state drives the loader, the error text and the
 * create button via render. onBindView subscribes to usernameChangeIntent and must run after
 * inflateView, because the pipeline dereferences the input view with !!. The create button
 * forwards the email and password received in args, plus the typed name, to
 * AuthRegisterExecutionController. onDestroyView clears the views, calls
 * UserInteractor.clearValidateNameResources and disposes the subscription.
 */
package com.drasalin.castrapp.ui.containers.auth.register

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class AuthRegisterUsernameController(args: Bundle): BaseController(args){

    // --- Disposable
    private var mDisposable : Disposable? = null

    // --- Views
    private var mUsernameInputLayout : TextInputLayout? = null
    private var mUsernameInput : TextInputEditText? = null
    private var mLoader : ProgressBar? = null
    private var mCreateButton : Button? = null

    // --- Lifecycle

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_auth_register_username, container, false)
        mUsernameInputLayout =  view.findViewById(R.id.controller_auth_register_username_input_layout) as TextInputLayout
        mUsernameInput = view.findViewById(R.id.controller_auth_register_username_input) as TextInputEditText
        mLoader = view.findViewById(R.id.controller_auth_register_provider_loader) as ProgressBar
        mCreateButton = view.findViewById(R.id.controller_auth_register_username_button) as Button
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Sets the maximum shown by the layout's character counter.
        mUsernameInputLayout?.setCounterMaxLength(Constants.User.NAME_MAX_LENGTH)

        // After debounce, results arrive off the main thread, so they are moved back to it before
        // render touches views.
        mDisposable = usernameChangeIntent()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{render(it)}

        mCreateButton?.setOnClickListener {
            // Disabled at once so repeated taps cannot push the execution step twice. Only a later
            // Valid state enables it again.
            mCreateButton?.isEnabled = false

            mUsernameInput?.text?.toString()?.let {

                val bundle = Bundle().apply {
                    // Email and password come from this controller's args and are re-keyed for the
                    // execution step.
                    putString(AuthRegisterExecutionController.EMAIL_KEY, args.getString(EMAIL_KEY))
                    putString(AuthRegisterExecutionController.PASSWORD_KEY, args.getString(PASSWORD_KEY))
                    putString(AuthRegisterExecutionController.USERNAME_KEY, it)
                }

                router?.pushController(
                    RouterTransaction.with(AuthRegisterExecutionController(bundle))
                        .pushChangeHandler(FadeChangeHandler(false))
                        .popChangeHandler(FadeChangeHandler())
                )
            }
        }
    }

    override fun onAttach(view: View) {
        val title = resources?.getString(R.string.auth_register_username_title) ?: ""
        drasalinToolbar.setTitleLayout(title, resources?.getColor(R.color.deep_orange), router)

        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mUsernameInputLayout = null
        mUsernameInput = null
        mLoader = null
        mCreateButton = null

        UserInteractor.clearValidateNameResources()

        // Disposing ends the text-change subscription, so no more states are rendered once the
        // views are cleared.
        mDisposable?.dispose()
        mDisposable = null
        super.onDestroyView(view)
    }

    // --- Methods

    fun usernameChangeIntent(): Observable<AuthRegisterUsernameViewState> {
        // textChanges emits the current text on subscribe, so skip(1) drops that emission and the
        // Empty state from startWith is shown first instead. Each keystroke renders Checking at
        // once. debounce then waits for 1000 ms without typing before validating, and switchMap
        // drops a pending validation when newer text arrives. For example, typing a, b and c
        // within one second validates only abc.
        return RxTextView.textChanges(mUsernameInput!!)
            .skip(1)
            .map{ mUsernameInput?.text?.toString() ?: "" }
            .doOnEach{ render(AuthRegisterUsernameViewState.Checking)}
            .debounce(1000, TimeUnit.MILLISECONDS)
            .switchMap{ UserInteractor.validateName(it) }
            .map{ result ->
                when(result){
                    is Result.InProgress -> AuthRegisterUsernameViewState.Checking
                    is Result.Success<*> -> AuthRegisterUsernameViewState.Valid
                    is Result.Failure -> AuthRegisterUsernameViewState.Error(result.reason)
                }
            }
            .startWith(AuthRegisterUsernameViewState.Empty)
    }

    /**
     * Only Valid enables the create button. Only Checking shows the loader. Only Error sets a
     * message, resolved from the reason's string resource, while the other states clear it.
     */
    fun render(state: AuthRegisterUsernameViewState){
        when(state){
            is AuthRegisterUsernameViewState.Empty -> {
                mLoader?.visibility = View.GONE
                mCreateButton?.isEnabled = false
                mUsernameInputLayout?.error = null
            }

            is AuthRegisterUsernameViewState.Checking -> {
                mLoader?.visibility = View.VISIBLE
                mCreateButton?.isEnabled = false
                mUsernameInputLayout?.error = null
            }

            is AuthRegisterUsernameViewState.Valid -> {
                mLoader?.visibility = View.GONE
                mCreateButton?.isEnabled = true
                mUsernameInputLayout?.error = null
            }

            is AuthRegisterUsernameViewState.Error -> {
                mLoader?.visibility = View.GONE
                mCreateButton?.isEnabled = false
                mUsernameInputLayout?.error = resources?.getString(state.error.stringResId)
            }
        }
    }

    // --- Statics

    companion object {
        /**
         * Keys under which the caller supplies the email and password. Both are forwarded
         * unchanged when the user taps create.
         */
        val EMAIL_KEY = "AuthRegisterUsernameController.email"
        val PASSWORD_KEY = "AuthRegisterUsernameController.password"
    }

}
