/*
 * Drives the channel settings screen as one state machine: bind merges the channel load and four
 * user intents from the view into a single stream of actions. That stream is folded by scan
 * through reduceViewState, starting from Loading, and each resulting state is rendered on the main
 * thread. Name and description edits are validated through ChannelInteractor, while saves and
 * colour changes are sent to it first and then applied to the local channel. The object keeps its
 * two subscriptions in fields, so each bind is meant to be paired with an unbind, which disposes
 * both.
 */
package com.drasalin.castrapp.ui.containers.channel.settings

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.result.Result.Failure
import com.drasalin.castrapp.domain.model.result.Result.InProgress
import com.drasalin.castrapp.domain.model.result.Result.Success
import com.drasalin.castrapp.ui.containers.channel.settings.SettingState.NoChange
import com.drasalin.castrapp.ui.containers.channel.settings.SettingState.Valid

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * A singleton, so the disposables below are shared by whichever view was bound last.
 */
object ChannelSettingsPresenter {
    /**
     * Holds the subscription created in bind for the merged, scanned stream.
     */
    private var mDisposable: Disposable? = null
    /**
     * Holds the inner name-validation subscription, set from onSubscribe in checkNameIntent. The
     * emitter never registers it, so disposing mDisposable does not stop it, and unbind disposes
     * it separately.
     */
    private var mCheckNameDisposable: Disposable? = null

    fun bind(view: ChannelSettingsController, channelId: String) {
        val allObs = Observable.merge(listOf(
                observeChannel(channelId).toObservable(),
                checkNameIntent(view),
                checkDescIntent(view),
                updateChannelIntent(view, channelId),
                updateColorIntent(view, channelId)
        ))

        // observeOn comes before scan, so the reducer and render both run on the main thread. scan
        // emits the Loading seed first, so the view renders Loading before any action arrives.
        mDisposable = allObs
                .observeOn(AndroidSchedulers.mainThread())
                .scan(ChannelSettingsViewState.Loading, ::reduceViewState)
                .subscribe(view::render)
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
        mCheckNameDisposable?.dispose()
        mCheckNameDisposable = null
    }

    /**
     * Builds each new state from the previous one. Every field-level action is applied only while
     * the state is Editing and otherwise returns currentState unchanged. Input that arrives before
     * the channel loads, or after a load error, is therefore dropped.
     */
    private fun reduceViewState(currentState: ChannelSettingsViewState,
                                action: ChannelSettingsAction): ChannelSettingsViewState {
        val newState: ChannelSettingsViewState = when (action) {
            is ChannelSettingsAction.ReceivedChannel -> {
                ChannelSettingsViewState.Editing(action.channel)
            }
            is ChannelSettingsAction.ReceivedChannelError -> {
                ChannelSettingsViewState.LoadingError(action.error)
            }
            is ChannelSettingsAction.CheckName -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    currentState.copy(nameState = SettingState.Checking) ?: currentState
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.CheckNameSuccess -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    // The validated name is compared with the channel's current name. For example,
                    // with a channel named "News", validating "News" gives NoChange and validating
                    // "News2" gives Valid.
                    val newSettingState = if (action.name == currentState.channel.name) NoChange else Valid
                    currentState.copy(nameState = newSettingState)
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.CheckNameError -> {

                if (currentState is ChannelSettingsViewState.Editing) {
                    currentState.copy(nameState = SettingState.Error(action.error))
                            ?: currentState
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.CheckDesc -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    currentState.copy(descState = SettingState.Checking) ?: currentState
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.CheckDescSuccess -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    // A null description counts as an empty string. For example, with description
                    // null, validating "" gives NoChange, while validating "a" gives Valid.
                    val isDirty = (action.desc != (currentState.channel.description ?: ""))
                    val newDescState = if (isDirty) Valid else NoChange
                    currentState.copy(descState = newDescState)
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.CheckDescError -> {

                if (currentState is ChannelSettingsViewState.Editing) {
                    currentState.copy(descState = SettingState.Error(action.error))
                            ?: currentState
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.UpdateChannel -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    // This action is emitted only after the interactor's update emits, so the
                    // saved name and description become the new baseline. Both setting states
                    // therefore reset to NoChange.
                    val newChannelCurrent = currentState.channel.copy(name = action.name, description = action.desc)
                    currentState.copy(channel = newChannelCurrent, nameState = NoChange, descState = NoChange)
                } else {
                    currentState
                }
            }
            is ChannelSettingsAction.UpdateChannelColor -> {
                if (currentState is ChannelSettingsViewState.Editing) {
                    // Only the colour changes; pending name and description states are kept as
                    // they are.
                    val newChannelCurrent = currentState.channel.copy(color = action.color)
                    currentState.copy(channel = newChannelCurrent)
                } else {
                    currentState
                }
            }
            else -> currentState
        }
        return newState
    }

    private fun observeChannel(channelId: String): Flowable<ChannelSettingsAction> {
        // Turns each load Result into an action. InProgress becomes Noop, so the state stays
        // Loading until a Success or Failure arrives.
        return ChannelInteractor.getChannel(channelId)
                .map {
                    when (it) {
                        is InProgress -> ChannelSettingsAction.Noop
                        is Success<*> -> ChannelSettingsAction.ReceivedChannel(it.data as Channel)
                        is Failure -> ChannelSettingsAction.ReceivedChannelError(it.reason)
                    }
                }
    }

    private fun checkNameIntent(view: ChannelSettingsController): Observable<ChannelSettingsAction> {
        // Wrapping the pipeline in create lets CheckName be pushed on every keystroke, before the
        // debounce holds the text back.
        return Observable.create { emitter ->
            view.checkNameIntent()
                    .doOnNext {
                        // Each keystroke puts the name into Checking at once, even though
                        // validation waits for the debounce.
                        emitter.onNext(ChannelSettingsAction.CheckName)
                    }
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .switchMap { ChannelInteractor.validateName(it) }
                    .map {
                        // Only text that has stayed unchanged for 500 ms is validated. switchMap
                        // drops a running validation when newer text arrives, so only the latest
                        // name's result is delivered, and InProgress maps back to CheckName.
                        when (it) {
                            is InProgress -> ChannelSettingsAction.CheckName
                            is Success<*> -> ChannelSettingsAction.CheckNameSuccess(it.data as String)
                            is Failure -> ChannelSettingsAction.CheckNameError(it.reason)
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : Observer<ChannelSettingsAction> {
                        override fun onComplete() {
                        }

                        // Only the most recent name check subscription is kept alive
                        override fun onSubscribe(d: Disposable?) {
                            mCheckNameDisposable?.dispose()
                            mCheckNameDisposable = d
                        }

                        // An error ends this inner pipeline without reaching the emitter. The
                        // merged stream keeps running, but no further name results are produced.
                        override fun onError(e: Throwable?) {
                        }

                        override fun onNext(t: ChannelSettingsAction) {
                            // Forwards each name action into the outer Observable, which is merged
                            // in bind.
                            emitter.onNext(t)
                        }
                    })
        }
    }

    private fun checkDescIntent(view: ChannelSettingsController): Observable<ChannelSettingsAction> {
        // There is no debounce here, and flatMap keeps every description validation running rather
        // than switching to the newest one.
        return view.checkDescIntent()
                .flatMap { ChannelInteractor.validateDescription(it) }
                .map {
                    when (it) {
                        is InProgress -> ChannelSettingsAction.CheckDesc
                        is Success<*> -> ChannelSettingsAction.CheckDescSuccess(it.data as String)
                        is Failure -> ChannelSettingsAction.CheckDescError(it.reason)
                    }
                }
    }

    private fun updateChannelIntent(view: ChannelSettingsController, channelId: String): Observable<ChannelSettingsAction> {
        // Each save emits a pair of name and description. Mapping the interactor's emission back
        // to that pair means UpdateChannel is produced only once the update emits.
        return view.saveChangesIntent()
                .flatMap { inputs ->
                    ChannelInteractor.updateChannel(channelId, inputs.first, inputs.second)
                            .map { inputs }
                }
                .map { ChannelSettingsAction.UpdateChannel(it.first, it.second) }
    }

    private fun updateColorIntent(view: ChannelSettingsController, channelId: String): Observable<ChannelSettingsAction> {
        // Only a colour left unchanged for 2.5 seconds is sent to the interactor. The local
        // channel takes the new colour once that call emits.
        return view.updateColorIntent()
                .debounce(2500, TimeUnit.MILLISECONDS)
                .flatMap { newColor ->
                    ChannelInteractor.setNewChannelColor(channelId, newColor)
                            .map { newColor }
                }
                .map { ChannelSettingsAction.UpdateChannelColor(it) }
    }
}
