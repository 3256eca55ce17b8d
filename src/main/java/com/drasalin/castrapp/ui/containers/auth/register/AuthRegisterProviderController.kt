/*
 * Drives the email step of registration. Each edit to the email field is checked after a pause,
 * and the result becomes one of four view states that set the field error, the loader and the Next
 * button. inflateView looks up the views, onBindView starts the text-change stream and wires Next,
 * and onDestroyView releases both. emailChangeIntent feeds debounced, trimmed text to checkEmail,
 * and render applies each resulting state. Next passes the trimmed email to
 * AuthRegisterTosController.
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
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderViewState.Checking
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderViewState.Empty
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderViewState.Error
import com.drasalin.castrapp.ui.containers.auth.register.AuthRegisterProviderViewState.Valid
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class AuthRegisterProviderController : BaseController() {

    /**
     * View references are held only between inflateView and onDestroyView. render uses safe calls,
     * so a state arriving while they are null changes nothing.
     */
    private var mEmailInputLayout: TextInputLayout? = null
    private var mEmailInput: TextInputEditText? = null
    private var mInputLoader: ProgressBar? = null
    private var mNextButton: Button? = null
    /**
     * Holds the stream started in onBindView so that onDestroyView can dispose it.
     */
    private var mTextChangesDisposable: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.controller_auth_register_provider, container, false).apply {
                mEmailInputLayout = findViewById<View>(R.id.controller_auth_register_provider_input_layout) as TextInputLayout
                mEmailInput = findViewById<View>(R.id.controller_auth_register_provider_input) as TextInputEditText
                mInputLoader = findViewById<View>(R.id.controller_auth_register_provider_loader) as ProgressBar
                mNextButton = findViewById<View>(R.id.controller_auth_register_provider_next) as Button
            }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // This must run after inflateView because emailChangeIntent reads mEmailInput with !!.
        // observeOn is needed because debounce emits on a background scheduler, and the check may
        // also finish off the main thread.
        mTextChangesDisposable = emailChangeIntent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render)

        mNextButton?.let { button ->
            button.setOnClickListener {
                val bundle = Bundle()
                with (bundle) {
                    putString(AuthRegisterTosController.PROVIDER_KEY, mEmailInput?.text.toString().trim())
                }
                router?.pushController(
                        RouterTransaction.with(AuthRegisterTosController(bundle))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler())
                )
            }
        }
    }

    override fun onAttach(view: View) {
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.auth_register_provider_title) ?: "",
                resources?.getColor(R.color.light_blue),
                router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mEmailInputLayout = null
        mEmailInput = null
        mInputLoader = null
        mNextButton = null
        // Disposing stops pending debounced checks from rendering into a destroyed view.
        mTextChangesDisposable?.dispose()
        mTextChangesDisposable = null
        super.onDestroyView(view)
    }

    fun emailChangeIntent(): Observable<AuthRegisterProviderViewState> = RxTextView.textChanges(mEmailInput!!)
            .skip(1) // Skip the initial text value.
            .map {
                mEmailInput?.text?.toString()?.trim() ?: ""
            }
            .doOnEach { render(Checking) }
            .debounce(1000, TimeUnit.MILLISECONDS)
            .switchMap {
                // switchMap drops a started check once newer text arrives, so only the result
                // for the latest text is rendered.
                checkEmail(it).toObservable()
            }

    /**
     * Blank text, such as "" after trimming spaces, gives Empty at once without calling
     * UserInteractor. Otherwise each Result the interactor emits maps to Checking, Valid or Error
     * carrying its reason.
     */
    private fun checkEmail(email: String): Single<AuthRegisterProviderViewState> {
        return if (email.isBlank()) {
            Single.just(Empty)
        } else {
            UserInteractor.checkEmailAddress(email)
                    .map { result ->
                        when (result) {
                            is Result.InProgress -> Checking
                            is Result.Success<*> -> Valid
                            is Result.Failure -> Error(result.reason)
                        }
                    }
        }
    }

    /**
     * Next is enabled only for Valid, the loader shows only for Checking, and the error text is
     * set only for Error. Each state therefore clears what the other states set.
     */
    fun render(state: AuthRegisterProviderViewState) {
        when (state) {
            is Empty -> {
                mEmailInputLayout?.error = null
                mInputLoader?.visibility = View.GONE
                mNextButton?.isEnabled = false
            }
            is Checking -> {
                mEmailInputLayout?.error = null
                mInputLoader?.visibility = View.VISIBLE
                mNextButton?.isEnabled = false
            }
            is Valid -> {
                mEmailInputLayout?.error = null
                mInputLoader?.visibility = View.GONE
                mNextButton?.isEnabled = true
            }
            is Error -> {
                mEmailInputLayout?.error = resources?.getString(state.error.stringResId)
                mInputLoader?.visibility = View.GONE
                mNextButton?.isEnabled = false
            }
        }
    }
}
