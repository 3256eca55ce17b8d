/*
 * Turns a channel's rules stream and the view's edit and save intents into one action stream, then
 * folds each action into a view state that the controller renders on the Android main thread.
 * Being a singleton object, the presenter keeps the last received rules and the pending edits in
 * shared fields: the reducer writes them, and the save intent reads them when the user saves. bind
 * starts the pipeline and unbind stops watching the channel, clears both fields and disposes the
 * subscription.
 */
package com.drasalin.castrapp.ui.containers.channel.rules

import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.domain.channel.ChannelRulesInteractor
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.Noop
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.RulesFetchError
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.RulesReceived
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.SaveRules
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.SaveRulesFailure
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.SaveRulesSuccess
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.UpdateRegisteredOnly
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesAction.UpdateVisibility
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesViewState.Editing
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesViewState.Init
import com.drasalin.castrapp.ui.containers.channel.rules.ChannelRulesViewState.SavingError

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object ChannelRulesPresenter {

    // Rules last received from the server and the pending edits, read when saving
    private var mCurrentRules: ChannelRulesDTO? = null
    /**
     * Stays null until the user changes a setting, because loading rules fills the Editing state
     * but not this field, so saving straight after a load with no edits reports
     * FIREBASE_DATABASE_ERROR.
     */
    private var mNewRules: ChannelRulesDTO? = null

    /**
     * Holds the merged subscription from bind so that unbind can dispose it.
     */
    private var mDisposable: Disposable? = null

    fun bind(view: ChannelRulesController, channelId: String) {

        val allObs = listOf(
                observeChannelRules(channelId).toObservable(),
                accessVisibilityIntent(view),
                accessRegisteredOnlyIntent(view),
                saveRulesIntent(view, channelId)
        )

        // scan starts from Init, and distinctUntilChanged drops states equal to the previous one,
        // so a Noop action, which returns prev unchanged, triggers no render.
        mDisposable = Observable.merge(allObs)
                .scan(ChannelRulesViewState.Init, this::reduceChannelRulesActions)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.render(it) }
    }

    /**
     * Clearing the cached rules stops a later bind, possibly for another channel, from saving
     * stale values.
     */
    fun unbind(channelId: String) {
        ChannelRulesInteractor.stopWatchingChannelRules(channelId)
        mCurrentRules = null
        mNewRules = null
        mDisposable?.dispose()
        mDisposable = null
    }

    /**
     * Besides building the next state, this reducer writes the shared rule fields, so it is where
     * those side effects occur inside scan.
     */
    private fun reduceChannelRulesActions(prev: ChannelRulesViewState, change: ChannelRulesAction): ChannelRulesViewState = when (change) {
        Noop -> prev
        is RulesFetchError -> ChannelRulesViewState.InitError(change.error)
        is RulesReceived -> {
            // The cache is updated in every state, even when the branch below leaves the view
            // state unchanged.
            mCurrentRules = change.rules
            // The first load shows the server rules as both current and new; later loads replace
            // only currentRules and keep the user's edits, and states other than Init or Editing
            // ignore the update.
            when (prev) {
                is Init -> ChannelRulesViewState.Editing(change.rules, change.rules, true)
                is Editing -> prev.copy(currentRules = change.rules, currentRulesUpdate = true)
                else -> prev
            }
        }
        is UpdateVisibility -> when (prev) {
            is Editing -> prev.copy(newRules = prev.newRules.copy(public = change.public).also { mNewRules = it }, currentRulesUpdate = false)
            is SavingError -> {
                // After a failed save, an edit rebuilds Editing from the cached fields, so with no
                // prior edits and public = true the new rules become ChannelRulesDTO(public =
                // true).
                val currentRules = mCurrentRules ?: ChannelRulesDTO()
                val newRules = mNewRules?.copy(public = change.public) ?: ChannelRulesDTO(public = change.public)
                mNewRules = newRules
                ChannelRulesViewState.Editing(currentRules, newRules)
            }
            else -> prev
        }
        is UpdateRegisteredOnly -> when (prev) {
            is Editing -> prev.copy(newRules = prev.newRules.copy(registeredOnly = change.registerOnly).also { mNewRules = it }, currentRulesUpdate = false)
            is SavingError -> {
                // Same recovery as the visibility branch, applied to registeredOnly.
                val currentRules = mCurrentRules ?: ChannelRulesDTO()
                val newRules = mNewRules?.copy(registeredOnly = change.registerOnly) ?: ChannelRulesDTO(registeredOnly = change.registerOnly)
                mNewRules = newRules
                ChannelRulesViewState.Editing(currentRules, newRules)
            }
            else -> prev
        }
        is SaveRules -> ChannelRulesViewState.Saving
        is SaveRulesSuccess -> ChannelRulesViewState.SavingSuccess
        is SaveRulesFailure -> ChannelRulesViewState.SavingError(change.error)
    }

    private fun observeChannelRules(channelId: String): Flowable<ChannelRulesAction> {
        return ChannelRulesInteractor.watchChannelRules(channelId)
                .map {
                    // InProgress maps to Noop, which the reducer drops, so loading shows nothing
                    // new until data or an error arrives.
                    when (it) {
                        is Result.InProgress -> Noop
                        is Result.Success<*> -> RulesReceived(it.data as ChannelRulesDTO)
                        is Result.Failure -> RulesFetchError(it.reason)
                    }
                }
    }

    private fun accessVisibilityIntent(view: ChannelRulesController): Observable<ChannelRulesAction> = view.accessVisibilityIntent()
            .map { UpdateVisibility(it) }

    private fun accessRegisteredOnlyIntent(view: ChannelRulesController): Observable<ChannelRulesAction> = view.accessRegisteredOnlyIntent()
            .map { UpdateRegisteredOnly(it) }

    private fun saveRulesIntent(view: ChannelRulesController, channelId: String): Observable<ChannelRulesAction> = view.saveRulesIntent()
            .flatMap {
                // The fields are read when the save intent fires; if either is null, a single
                // Failure is emitted, which becomes SaveRulesFailure and then SavingError.
                val currentRules = mCurrentRules
                if (currentRules != null) {
                    val newRules = mNewRules
                    if (newRules != null)
                        ChannelRulesInteractor.setChannelRules(channelId, currentRules, newRules)
                    else Observable.just(Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR))
                } else Observable.just(Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR))
            }
            .map {
                // The interactor's InProgress result moves the view to Saving, and its final
                // result moves it to SavingSuccess or SavingError.
                when (it) {
                    is Result.InProgress -> SaveRules
                    is Result.Success<*> -> SaveRulesSuccess
                    is Result.Failure -> SaveRulesFailure(it.reason)
                }
            }
}
