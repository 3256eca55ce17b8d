/*
 * Turns the controller's name-check and create-channel intents into a stream of view states and
 * pushes each one to the controller's render method. Call bind to start the pipelines and unbind
 * to stop them. Because this is a singleton, it holds only one subscription at a time. Each intent
 * stream maps domain Result values to view states. Those states are merged, switched to the
 * Android main thread, and preceded by Initial.
 */
package com.drasalin.castrapp.ui.containers.channel.create

import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.drasalin.castrapp.domain.search.SearchInteractor
import com.drasalin.castrapp.domain.user.UserInteractor
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

object ChannelCreatePresenter {

    //vars
    private var mViewStateRelay: PublishRelay<ChannelCreateViewState> = PublishRelay.create()
    private var mDisposable: Disposable? = null


    /**
     * @param view ChannelCreateController
     */
    fun bind(view: ChannelCreateController) {
        // Merging lets the name-check and create pipelines emit independently, so each keeps its
        // own cancellation rules.
        val allObs = Observable.merge(
            checkNameIntent(view),
            createChannelIntent(view)
        )

        // startWith sits after observeOn, so Initial is rendered synchronously on the thread that
        // calls bind, before any intent state.
        mDisposable =
            allObs.observeOn(AndroidSchedulers.mainThread())
                .startWith(ChannelCreateViewState.Initial)
                .subscribe {
                    view.render(it)
                }
    }

    fun unbind() {
        mDisposable?.dispose()
        // Clearing the field makes a second unbind a no-op through the safe call.
        mDisposable = null
    }


    /**
     * @param view ChannelCreateController
     * @return Observable<ChannelCreateViewState>
     */
    fun checkNameIntent(view: ChannelCreateController): Observable<ChannelCreateViewState> {
        // Checking is rendered on every keystroke before the debounce, so the field shows progress
        // at once. Only text left unchanged for 500 ms is validated, and switchMap drops any
        // earlier pending validation or search.
        return view.checkNameIntent()
            .doOnNext { view.render(ChannelCreateViewState.Checking) }
            .debounce(500, TimeUnit.MILLISECONDS)
            .switchMap {
                // A successful validation's data is cast to String and used as the autocomplete
                // query, and the results become Valid.
                ChannelInteractor.validateName(it)
            }
            .switchMap { result ->
                when (result) {
                    is Result.InProgress -> Single.just(ChannelCreateViewState.Checking)
                    is Result.Failure -> Single.just(ChannelCreateViewState.CheckError(result.reason.stringResId))
                    is Result.Success<*> -> SearchInteractor.autocompleteChatrooms(result.data as String)
                        .map {
                            ChannelCreateViewState.Valid(it.results)
                        }
                }.toObservable()
            }
    }

    /**
     * @param view ChannelCreateController
     * @return Observable<ChannelCreateViewState>
     */
    fun createChannelIntent(view: ChannelCreateController): Observable<ChannelCreateViewState> {
        // withLatestFrom drops any create tap that arrives before getAuthUser has emitted. flatMap
        // lets overlapping creations all run, unlike the switchMap used for name checks.
        return view.createChannelIntent()
            .withLatestFrom(UserInteractor.getAuthUser().toObservable(), BiFunction { name: String, (uid): AuthUser -> Pair(name, uid) })
            .flatMap {
                ChannelInteractor.createChannel(it.first, it.second)
            }
            .map { mapCreateChannelIntentResult(it) }
    }

    /**
     * @param result Result
     * @return ChannelCreateViewState
     */
    fun mapCreateChannelIntentResult(result: Result): ChannelCreateViewState {
        return when (result) {
            is Result.InProgress -> ChannelCreateViewState.Creating
            is Result.Success<*> -> mapCreateChannelResult(result.data)
            is Result.Failure -> ChannelCreateViewState.CreateError(result.reason.stringResId)
        }
    }

    /**
     * @param channel Any?
     * @return ChannelCreateViewState
     */
    fun mapCreateChannelResult(channel: Any?): ChannelCreateViewState {
        // Success data that is not a String keeps the screen in Creating instead of reporting
        // success.
        return if (channel is String) ChannelCreateViewState.CreateSuccess(channel)
        else ChannelCreateViewState.Creating
    }

}
