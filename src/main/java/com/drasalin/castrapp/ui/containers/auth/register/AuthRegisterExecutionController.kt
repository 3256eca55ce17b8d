/*
 * Runs the email account registration that ends sign-up, and shows its progress, success or
 * failure. A request starts when Unit is pushed into mRegisterRelay. The subscription built in
 * onBindView turns that into a UserInteractor.registerEmailAccount call on the io scheduler and
 * hands each emitted Result to render on the main thread. The first onAttach fires the request,
 * the retry button fires it again after a failure, and a success pops back to the router's root.
 * The subscription lasts until onDestroy, so results can arrive while no view exists; render keeps
 * the latest in mCurrentResult and onAttach replays it.
 */
package com.drasalin.castrapp.ui.containers.auth.register

import android.os.Bundle
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AuthRegisterExecutionController(args: Bundle) : BaseController(args) {
    /***********************************************************************************************
     * Constants                                                                                   *
     **********************************************************************************************/
    companion object {
        /**
         * Argument keys for the three sign-up values in the Bundle; onBindView reads all of them
         * to build the registration request.
         */
        val EMAIL_KEY = "AuthRegisterExecutionController.email"
        val PASSWORD_KEY = "AuthRegisterExecutionController.password"
        val USERNAME_KEY = "AuthRegisterExecutionController.username"
    }
    /***********************************************************************************************
     * Properties                                                                                  *
     **********************************************************************************************/
    private var mIsRegistering = false
    /**
     * Root layout that consumes every touch (see onBindView); like the other view fields it is
     * nulled in onDestroyView, so each use goes through a safe call.
     */
    private var mView: FrameLayout? = null
    private var mLoader: ProgressBar? = null
    private var mErrorCard: CardView? = null
    private var mErrorText: TextView? = null
    private var mRetryButton: Button? = null
    /**
     * Registration subscription; unlike the view fields it survives onDestroyView and is only
     * disposed in onDestroy.
     */
    private var mDisposable: Disposable? = null
    /**
     * Each Unit pushed here asks for one registration attempt; the pushes come from the first
     * onAttach and from the retry button.
     */
    private val mRegisterRelay = PublishRelay.create<Unit>()
    /**
     * Last Result given to render, replayed in onAttach so a recreated view shows the current
     * state rather than the layout's defaults.
     */
    private var mCurrentResult: Result? = null
    /***********************************************************************************************
     * Initialisation                                                                              *
     **********************************************************************************************/
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_auth_register_execution, container, false)
        mView = view.findViewById(R.id.controller_auth_register_execution_view) as FrameLayout
        mLoader = view.findViewById(R.id.controller_auth_register_execution_loader) as ProgressBar
        mErrorCard = view.findViewById(R.id.controller_auth_register_execution_error_card) as CardView
        mErrorText = view.findViewById(R.id.controller_auth_register_execution_error) as TextView
        mRetryButton = view.findViewById(R.id.controller_auth_register_execution_retry) as Button
        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // Captured by the flatMap lambda below, so every attempt, retries included, registers with
        // these same three values.
        val email = args.getString(EMAIL_KEY)
        val password = args.getString(PASSWORD_KEY)
        val username = args.getString(USERNAME_KEY)
        // Returning true consumes every touch on the root layout, so touches stop here instead of
        // passing on to other views.
        mView?.setOnTouchListener { _, _ ->
            return@setOnTouchListener true
        }
        // The elvis keeps a single subscription across view recreation, because a later bind
        // reuses the existing one. LATEST keeps only the newest pending trigger if requests pile
        // up. The call runs on io, and each Result it emits is rendered on the main thread.
        mDisposable = mDisposable ?:
            mRegisterRelay.toFlowable(BackpressureStrategy.LATEST).observeOn(Schedulers.io())
                .flatMap { UserInteractor.registerEmailAccount(email, password, username) }
                .observeOn(AndroidSchedulers.mainThread()).subscribe { render(it) }
        // Disabled at once so repeated taps don't queue more attempts; render enables it again
        // only on Failure.
        mRetryButton?.setOnClickListener {
            mRetryButton?.isEnabled = false
            mRegisterRelay.accept(Unit)
        }
    }
    /***********************************************************************************************
     * Lifecycle                                                                                   *
     **********************************************************************************************/
    override fun onAttach(view: View) {
        // Shows the in-progress title and blue colour before any Result arrives, passing null
        // where the password step passes router.
        drasalinToolbar.setTitleLayout(
            resources?.getString(R.string.auth_register_execution_title_1) ?: "",
            resources?.getColor(R.color.blue),
            null
        )
        // mIsRegistering makes the automatic request fire once per controller instance; later
        // attaches only replay mCurrentResult.
        if (!mIsRegistering) {
            mIsRegistering = true
            mRegisterRelay.accept(Unit)
        }
        // After a view is recreated, this restores the loader, error card and retry state from the
        // last Result.
        mCurrentResult?.let { render(it) }
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mView = null
        mLoader = null
        mErrorCard = null
        mErrorText = null
        mRetryButton = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        mDisposable?.dispose()
        mDisposable = null
        super.onDestroy()
    }
    /***********************************************************************************************
     * Methods                                                                                     *
     **********************************************************************************************/
    override fun handleBack(): Boolean {
        // Back is always consumed and returns to the router's root, not to the previous sign-up
        // step.
        dismiss()
        return true
    }

    private fun dismiss() {
        router?.popToRoot(VerticalChangeHandler())
    }

    fun render(state: Result) {
        // Stored first so the state is kept even when the views are null, and can be replayed by
        // onAttach.
        mCurrentResult = state
        when (state) {
            is Result.InProgress -> {
                // InProgress shows the loader and hides the error card; all three branches keep
                // the blue colour and differ in title string and widget states.
                drasalinToolbar.setTitleLayout(
                    resources?.getString(R.string.auth_register_execution_title_1) ?: "",
                    resources?.getColor(R.color.blue),
                    null
                )
                mLoader?.visibility = View.VISIBLE
                mErrorCard?.visibility = View.GONE
                mRetryButton?.isEnabled = false
            }
            is Result.Success<*> -> {
                drasalinToolbar.setTitleLayout(
                    resources?.getString(R.string.auth_register_execution_title_2) ?: "",
                    resources?.getColor(R.color.blue),
                    null
                )
                mLoader?.visibility = View.GONE
                mErrorCard?.visibility = View.GONE
                mRetryButton?.isEnabled = false
                // On success the flow is left at once by popping to the root.
                dismiss()
            }
            is Result.Failure -> {
                drasalinToolbar.setTitleLayout(
                    resources?.getString(R.string.auth_register_execution_title_3) ?: "",
                    resources?.getColor(R.color.blue),
                    null
                )
                mLoader?.visibility = View.GONE
                mErrorCard?.visibility = View.VISIBLE
                // The failure reason supplies a string resource id for the error card; enabling
                // retry lets the user push another request into mRegisterRelay.
                mErrorText?.setText(state.reason.stringResId)
                mRetryButton?.isEnabled = true
            }
        }
    }
}
