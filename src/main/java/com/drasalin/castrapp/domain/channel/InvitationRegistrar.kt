/*
 * Registers the given invitation ids for a channel under the uid of the auth user it receives,
 * forwarding the list to FirebaseInvitationApi and returning its Single.
 */
package com.drasalin.castrapp.domain.channel

import com.drasalin.castrapp.data.invitation.FirebaseInvitationApi
import com.drasalin.castrapp.domain.model.user.AuthUser
import io.reactivex.Single
import kotlin.Unit

class InvitationRegistrar(
    private val channelId: String,
    private val invitationIds: List<String>
): io.reactivex.functions.Function<AuthUser, Single<Unit>> {

    override fun apply(t: AuthUser): Single<Unit> {
        return FirebaseInvitationApi.registerInvitation(
            t.uid, channelId, invitationIds)
    }
}
