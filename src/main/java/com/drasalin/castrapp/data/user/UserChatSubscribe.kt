/*
 * Reads the chat entry stored for a user and a chat id once under the chats root, and lets
 * UserChatListener parse it into a UserChatDTO or fail the Single.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UserChatSubscribe(private val userId: String, private val chatId: String) : SingleOnSubscribe<UserChatDTO> {

    override fun subscribe(emitter: SingleEmitter<UserChatDTO>) {
        // The path nests the user first and then the chat: "/" + CHATS + "/" + userId + "/" +
        // chatId.
        val ref = "/" + DbRefs.USERS.CHATS + "/" + userId + "/" + chatId
        FirebaseDatabase.getInstance().getReference(ref).addListenerForSingleValueEvent(UserChatListener(emitter))
    }
}
