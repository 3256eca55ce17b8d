/*
 * Single observer that tells FirebaseChannelApi to stop watching the auth user's role in the
 * channel once that user arrives. It then disposes its subscription.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class StopWatchingAuthRoleObserver(private val channelId: String): SingleObserver<AuthUser> {

    /**
     * Holds the subscription from onSubscribe so either terminal callback can dispose it, then it
     * is cleared.
     */
    private var disp: Disposable? = null

    /**
     * On error, stopWatchingRole is not called.
     */
    override fun onError(e: Throwable?) {
        disp?.dispose()
        disp = null
    }

    override fun onSubscribe(d: Disposable?) {
        disp = d
    }

    override fun onSuccess(t: AuthUser) {
        FirebaseChannelApi.stopWatchingRole(channelId, t.uid)
        disp?.dispose()
        disp = null
    }
}
