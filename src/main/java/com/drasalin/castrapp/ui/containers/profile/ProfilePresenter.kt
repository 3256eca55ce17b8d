/*
 * Runs the profile screen as one reactive loop. bind merges four action sources into one stream:
 * the relay for immediate in-progress signals, the stored auth profile, and the view's name and
 * color intents. scan folds each action into a ProfileViewState, starting from an empty
 * AuthUserProfile, and every resulting state is rendered on the Android main thread. Because this
 * is a singleton object, it holds a single subscription, and unbind disposes it.
 */
package com.drasalin.castrapp.ui.containers.profile

import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthUserProfile
import com.drasalin.castrapp.domain.user.UserInteractor
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object ProfilePresenter {
    private var mDisposable: Disposable? = null
    /**
     * The intent chains push ChangeName or ChangeColor here at once, so the busy flag shows before
     * the debounce delay runs out.
     */
    private var mInstantActionRelay: PublishRelay<ProfileAction> = PublishRelay.create()

    fun bind(view: ProfileController) {
        val allObs: Observable<ProfileAction> = Observable.merge(listOf(
                mInstantActionRelay.toFlowable(BackpressureStrategy.BUFFER).toObservable(),
                observeAuthProfile().toObservable(),
                updateNameIntent(view),
                updateColorIntent(view)
        ))
        // scan emits the seed state first, then one new state for each action, and each state is
        // built from the previous one.
        mDisposable = allObs.scan(
                /* initialSeed, reducer */
                ProfileViewState(AuthUserProfile()), ::reduceViewState)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::render)
    }

    /**
     * Disposing stops every merged source, including debounced requests still waiting. Clearing
     * the field makes a repeated unbind do nothing.
     */
    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
    }

    /**
     * Success actions patch only one field of the profile and keep the rest. For example,
     * ChangeColorSuccess(5) applied while isChangingColor is true yields the same profile with
     * color 5 and the flag set to false.
     */
    private fun reduceViewState(prev: ProfileViewState, change: ProfileAction): ProfileViewState {
        return when (change) {

            is ProfileAction.UpdateProfile -> prev.copy(profile = change.profile)

            is ProfileAction.ChangeColor -> prev.copy(isChangingColor = true)
            is ProfileAction.ChangeColorSuccess -> prev.copy(
                    profile = prev.profile.copy(color = change.color), isChangingColor = false)
            is ProfileAction.ChangeColorFailure -> prev.copy(isChangingColor = false)

            is ProfileAction.ChangeName -> prev.copy(isChangingName = true)
            is ProfileAction.ChangeNameSuccess -> prev.copy(
                    profile = prev.profile.copy(username = change.name), isChangingName = false)
            is ProfileAction.ChangeNameFailure -> prev.copy(isChangingName = false)
        }
    }

    private fun observeAuthProfile(): Flowable<ProfileAction> {
        return UserInteractor.getAuthUserProfile()
                .map { ProfileAction.UpdateProfile(it) }
    }

    private fun updateNameIntent(view: ProfileController): Observable<ProfileAction> {
        // debounce waits 2500 ms after the last emission, so "a" followed by "ab" within that
        // window sends only "ab". flatMapSingle does not cancel earlier requests, so overlapping
        // results may arrive in any order.
        return view.updateNameIntent()
                .doOnNext { mInstantActionRelay.accept(ProfileAction.ChangeName) }
                .debounce(2500, TimeUnit.MILLISECONDS)
                .flatMapSingle { UserInteractor.updateAuthUserName(it) }
                .map { mapUpdateNameIntent(it) }
    }

    private fun updateColorIntent(view: ProfileController): Observable<ProfileAction> {
        // Works the same way as the name intent, for color values.
        return view.updateColorIntent()
                .doOnNext { mInstantActionRelay.accept(ProfileAction.ChangeColor) }
                .debounce(2500, TimeUnit.MILLISECONDS)
                .flatMapSingle { UserInteractor.setAuthUserColor(it) }
                .map { mapUpdateColorIntent(it) }
    }

    /**
     * InProgress maps back to ChangeName, which leaves isChangingName set. Success data is cast to
     * String.
     */
    private fun mapUpdateNameIntent(result: Result): ProfileAction {
        return when (result) {
            is Result.Success<*> -> ProfileAction.ChangeNameSuccess(result.data as String)
            is Result.Failure -> ProfileAction.ChangeNameFailure(result.reason.stringResId)
            is Result.InProgress -> ProfileAction.ChangeName
        }
    }

    /**
     * Success data is cast to Int. InProgress keeps isChangingColor set.
     */
    private fun mapUpdateColorIntent(result: Result): ProfileAction {
        return when (result) {
            is Result.Success<*> -> ProfileAction.ChangeColorSuccess(result.data as Int)
            is Result.Failure -> ProfileAction.ChangeColorFailure(result.reason.stringResId)
            is Result.InProgress -> ProfileAction.ChangeColor
        }
    }
}
