/*
 * Uploads each refreshed messaging token for the current signed-in user. onCreate builds one
 * subscription, onTokenRefresh feeds tokens into it through the relay, and onDestroy disposes it.
 * withLatestFrom drops any token that arrives before currentAuthUser has emitted a user.
 */
package com.drasalin.castrapp.data.notification

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.domain.model.user.AuthUser
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.jakewharton.rxrelay2.PublishRelay
import com.orhanobut.logger.Logger
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

class DrasalinFirebaseInstanceIdService : FirebaseInstanceIdService() {

    /**
     * Hot relay with no replay, so only tokens accepted while the onCreate subscription is live
     * reach the upload.
     */
    private val mTokenRelay: PublishRelay<String> = PublishRelay.create()
    private var mDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        mDisposable =
                mTokenRelay
                        .withLatestFrom(FirebaseAuthApi.currentAuthUser
                                .toObservable(),
                                BiFunction<String, AuthUser, Pair<String, AuthUser>> { token, profile -> token to profile })
                        .flatMapSingle {
                            // The error is logged, then turned into completion and then into
                            // Success, so one failed upload does not end the relay subscription
                            // and later tokens still upload.
                            FirebaseAuthApi.setToken(it.second.uid, it.first)
                                    .doOnError { e -> Logger.e(e, "Token upload failed") }
                                    .onErrorComplete()
                                    .toSingle { Result.Success(Unit) }
                        }
                        .subscribe()
    }

    override fun onTokenRefresh() {
        // If the token is null, nothing is pushed.
        FirebaseInstanceId.getInstance().token?.let {
            Logger.i("Refreshed token: $it")
            mTokenRelay.accept(it)
        }
    }

    override fun onDestroy() {
        // Disposing the subscription stops further uploads after the service is torn down.
        mDisposable?.dispose()
        mDisposable = null
        super.onDestroy()
    }
}
