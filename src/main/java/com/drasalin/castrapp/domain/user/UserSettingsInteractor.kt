package com.drasalin.castrapp.domain.user

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.user.FirebaseUserSettingsApi
import com.drasalin.castrapp.domain.model.error.DrasalinError
import com.drasalin.castrapp.domain.model.notification.DrasalinNotificationSettings
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthProvider
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Manager interacting with the authenticated user
 */
object UserSettingsInteractor {

    fun updateUselessButton(value: Boolean): Single<Unit> = Single.just(Unit)

    /**
     * Provides access to authenticated user's notifications settings, emitting (DISABLED, true) in case of problem
     */
    fun watchNotificationsSettings(): Flowable<Pair<DrasalinNotificationSettings, Boolean>> = FirebaseAuthApi
        .currentAuthUser
        .firstOrError()
        .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
        .toFlowable()
        .flatMap { FirebaseUserSettingsApi.watchUserNotifications(it.uid) }
        .onErrorReturn { Pair(DrasalinNotificationSettings.DISABLED, true) }

    /**
     * Updates the provided Notification setting, emitting the setting with the previous value if the update failed
     */
    fun updateNotifSettings(setting: DrasalinNotificationSettings, value: Boolean): Single<Pair<DrasalinNotificationSettings, Boolean>> = FirebaseAuthApi
        .currentAuthUser
        .firstOrError()
        .onErrorReturn { AuthUser("", AuthProvider.Anonymous) }
        .flatMap<Result> { FirebaseUserSettingsApi.updateUserNotification(it.uid, setting, value).toSingle { Result.Success(Unit) } }
        .onErrorReturn { Result.Failure(DrasalinError.FIREBASE_DATABASE_ERROR) }
        .map {
            // Failure covers both a missing current user and a failed update. For example, a
            // request for true that fails emits (setting, false), taking the opposite as the
            // previous value.
            when (it) {
                is Result.Failure -> Pair(setting, !value)
                else -> Pair(setting, value)
            }
        }

    /**
     * Subscribes to or unsubscribes from all of the user's topics, then emits the negated [enabled] flag
     */
    fun setTopicsEnabled(enabled: Boolean): Single<Boolean> = FirebaseAuthApi
        .currentAuthUser
        .firstOrError()
        .flatMapCompletable {
            // Unlike the other methods, errors here, including having no current user, are not
            // replaced and reach the subscriber.
            if (enabled) FirebaseUserSettingsApi.subscribeAllUserTopics(it.uid)
            else FirebaseUserSettingsApi.unsubscribeAllUserTopics(it.uid)
        }
        .toSingle { !enabled }

    /**
     * Stops watching authenticated user's Notification settings
     */
    fun stopWatchingNotificationsSettings() {
        FirebaseUserSettingsApi.stopWatchingUserNotifications()
    }
}
