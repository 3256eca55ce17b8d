/*
 * Resolves the one-to-one chat id between the signed-in user and another user.
 */
package com.drasalin.castrapp.domain.chat

import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.chats.FirebaseChatApi

import io.reactivex.Single

object ChatInteractor {

    fun getChatIdWith(withId: String): Single<String> {

        // If the auth stream completes without emitting, firstOrError fails the Single.
        return FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .map {
                authUser ->
                FirebaseChatApi.get1to1ChatId(authUser.uid, withId)
            }
    }

}
