/*
 * On a click, takes the first auth user, loads their profile and passes it on the main thread to a
 * ChannelInviteObserver that builds the invite.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.view.View
import com.drasalin.castrapp.domain.user.UserInteractor
import io.reactivex.android.schedulers.AndroidSchedulers

class ChannelInviteClickListener(
    val controller: MessagingController,
    val state: MessagingChannelViewState,
    val title: String,
    val message: String,
    val emailSubject: String
) : View.OnClickListener {

    override fun onClick(it: View?) {
        // onErrorReturn comes after firstOrError, so an empty auth stream also falls back to an
        // anonymous user.
        UserInteractor.getAuthUser()
            .firstOrError()
            .onErrorReturn(AuthUserFallback)
            .flatMap(AuthUserProfileRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(ChannelInviteObserver(this))
    }
}
