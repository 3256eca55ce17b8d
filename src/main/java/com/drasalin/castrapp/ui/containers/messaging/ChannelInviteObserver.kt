/*
 * Takes the inviting user's profile and the channel state held by the click listener, and builds
 * an app-invite intent from them. The intent has a deep link to the channel id and an HTML email
 * with both the user's and the channel's name, color and picture. The controller starts it for
 * result with REQUEST_INVITE, and either terminal callback disposes the stored subscription.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.net.Uri
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.commons.utils.DeepLinkUtil
import com.drasalin.castrapp.commons.utils.InvitationUtil
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.google.android.gms.appinvite.AppInviteInvitation
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class ChannelInviteObserver(
    private val listener: ChannelInviteClickListener
) : SingleObserver<UserProfileDTO> {

    /**
     * Set in onSubscribe and cleared after the one success or error, which ends the Single's life.
     */
    private var disp: Disposable? = null

    override fun onSubscribe(d: Disposable) { disp = d }

    override fun onSuccess(it: UserProfileDTO) {
        // A missing picture falls back to a color-based picture, and a null channel description
        // becomes empty text.
        val intent = AppInviteInvitation
            .IntentBuilder(listener.title)
            .setMessage(listener.message)
            .setDeepLink(Uri.parse(DeepLinkUtil.createInviteToChannelLink(listener.state.id)))
            .setEmailHtmlContent(
                InvitationUtil.getChannelEmailTemplate(
                    username = it.name,
                    userColor = ColorUtil.getHexColor(it.color),
                    userPicture = it.picture?.uri ?: ColorUtil.getFallbackPicture(it.color),
                    channelName = listener.state.name,
                    channelDescription = listener.state.description ?: "",
                    channelColor = ColorUtil.getHexColor(listener.state.color),
                    channelPicture = listener.state.image?.uri ?: ColorUtil.getFallbackPicture(listener.state.color)))
            .setEmailSubject(listener.emailSubject)
            .build()
        listener.controller.startActivityForResult(intent, MessagingController.REQUEST_INVITE)
        disp?.dispose()
        disp = null
    }

    override fun onError(it: Throwable) {
        disp?.dispose()
        disp = null
    }
}
