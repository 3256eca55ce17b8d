/*
 * Turns the change-name screen's two intent streams into view states that are rendered on the main
 * thread. Typed names show Checking at once, then, after 500 ms without typing, are compared with
 * the current name or validated through UserInteractor. Save requests go to updateAuthUserName.
 * Both streams are merged after an Initial state into one subscription kept in the object's shared
 * field, so each bind should be paired with unbind.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.name

import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.user.UserInteractor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

object ChangeNamePresenter {
    private var mDisposable: Disposable? = null

    fun mapCheckNameIntent(result: Result): ChangeNameViewState =
        when (result) {
            is Result.Success<*> -> ChangeNameViewState.Valid
            is Result.InProgress -> ChangeNameViewState.Checking
            is Result.Failure -> ChangeNameViewState.CheckError(result.reason.stringResId)
        }

    fun mapChangeNameIntent(result: Result): ChangeNameViewState =
        when (result) {
            is Result.Success<*> -> ChangeNameViewState.SaveSuccess
            is Result.InProgress -> ChangeNameViewState.Saving
            is Result.Failure -> ChangeNameViewState.SaveError(result.reason.stringResId)
        }

    fun bind(view: ChangeNameController, currentName: String) {
        val checkNameIntent = view.checkNameIntent()
            .doOnNext { view.render(ChangeNameViewState.Checking) }
            .debounce(500, TimeUnit.MILLISECONDS)
            .switchMap {
                // Only the typed value is trimmed: with currentName "Ann", typing "Ann " gives
                // USER_NAME_UNCHANGED with no validation call. switchMap drops any earlier check
                // still in flight.
                if (it.trim() == currentName) {
                    Observable.just(Result.Failure(DrasalinError.USER_NAME_UNCHANGED))
                } else UserInteractor.validateName(it)
            }
            .map { mapCheckNameIntent(it) }

        // flatMapSingle does not cancel earlier saves, so overlapping saves render in the order
        // they complete.
        val changeNameIntent = view.changeNameIntent()
            .flatMapSingle { UserInteractor.updateAuthUserName(it) }
            .map { mapChangeNameIntent(it) }

        val allObs =
            Observable.merge(checkNameIntent, changeNameIntent)
                .startWith(ChangeNameViewState.Initial)

        // A second bind overwrites this handle and leaves the earlier subscription running.
        mDisposable = allObs
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.render(it) }
    }

    fun unbind() {
        UserInteractor.clearValidateNameResources()
        mDisposable?.dispose()
        mDisposable = null
    }
}
