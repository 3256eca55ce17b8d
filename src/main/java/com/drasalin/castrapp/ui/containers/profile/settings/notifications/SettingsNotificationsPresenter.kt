/*
 * Keeps a notification settings screen in sync with the stored user settings. bind merges the
 * stored settings stream with the screen's switch intents. Each intent is first written through
 * UserSettingsInteractor, and the value that write returns joins the same stream as a
 * setting-and-value pair. scan folds every pair into one view state, which is rendered on the main
 * thread. unbind disposes the subscription and stops the interactor's settings watch.
 */
package com.drasalin.castrapp.ui.containers.profile.settings.notifications

import com.drasalin.castrapp.domain.model.notification.DrasalinNotificationSettings
import com.drasalin.castrapp.domain.user.UserSettingsInteractor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

object SettingsNotificationsPresenter {

    /**
     * Lives on the singleton, so it holds whatever the latest bind started.
     */
    private var mDisposable: Disposable? = null

    fun bind(view: SettingsNotificationsController) {

        val observable = Observable.merge(listOf(
                observeSettings(),
                allIntents(view)))

        mDisposable = observable
                .scan(SettingsNotificationsViewState(), ::reduceViewState)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.render(it) }, { it.printStackTrace() })
    }

    fun unbind() {
        mDisposable?.dispose()
        mDisposable = null
        UserSettingsInteractor.stopWatchingNotificationsSettings()
    }

    private fun reduceViewState(prev: SettingsNotificationsViewState, change: Pair<DrasalinNotificationSettings, Boolean>): SettingsNotificationsViewState {
        // The when has no else branch, so a new DrasalinNotificationSettings constant needs a
        // branch here.
        return when (change.first!!) {
            DrasalinNotificationSettings.ALLOW_ONLINE -> prev.copy(allowOnline = change.second)
            DrasalinNotificationSettings.DISABLED -> prev.copy(disabled = change.second)
            DrasalinNotificationSettings.PRIVATE_MESSAGE -> prev.copy(privateMessage = change.second)
            DrasalinNotificationSettings.MESSAGE_LOVED -> prev.copy(messageLoved = change.second)
            DrasalinNotificationSettings.CHANNEL_QUOTED -> prev.copy(channelQuoted = change.second)
            DrasalinNotificationSettings.CHANNEL_ACTIVITY -> prev.copy(channelActivity = change.second)
            DrasalinNotificationSettings.CHANNEL_INVITE -> prev.copy(channelInvite = change.second)
            DrasalinNotificationSettings.CHANNEL_BAN -> prev.copy(channelBan = change.second)
            DrasalinNotificationSettings.CHANNEL_WARN -> prev.copy(channelWarn = change.second)
        }
    }

    private fun observeSettings(): Observable<Pair<DrasalinNotificationSettings, Boolean>> {
        return UserSettingsInteractor.watchNotificationsSettings().toObservable()
    }

    private fun allIntents(view: SettingsNotificationsController): Observable<Pair<DrasalinNotificationSettings, Boolean>> {
        return Observable.merge(listOf(
                view.allowOnlineIntent().map { DrasalinNotificationSettings.ALLOW_ONLINE to it },
                view.channelActivityIntent().map { DrasalinNotificationSettings.CHANNEL_ACTIVITY to it },
                view.channelBanIntent().map { DrasalinNotificationSettings.CHANNEL_BAN to it },
                view.channelInviteIntent().map { DrasalinNotificationSettings.CHANNEL_INVITE to it },
                view.channelQuotedIntent().map { DrasalinNotificationSettings.CHANNEL_QUOTED to it },
                view.channelWarnIntent().map { DrasalinNotificationSettings.CHANNEL_WARN to it },
                view.messageLovedIntent().map { DrasalinNotificationSettings.MESSAGE_LOVED to it },
                view.privateMessageIntent().map { DrasalinNotificationSettings.PRIVATE_MESSAGE to it },
                disableIntent(view).map { DrasalinNotificationSettings.DISABLED to it }))
                .flatMapSingle { UserSettingsInteractor.updateNotifSettings(it.first, it.second) }
    }

    private fun disableIntent(view: SettingsNotificationsController): Observable<Boolean> {
        return view.disableIntent()
                .flatMapSingle { UserSettingsInteractor.setTopicsEnabled(!it) }
    }
}
