/*
 * Reads only the name child of the user's profile node once, so just that one field is downloaded
 * instead of the whole profile, and hands it to UserProfileNameListener.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UserProfileNameSubscribe(private val userId: String) : SingleOnSubscribe<String> {

    override fun subscribe(emitter: SingleEmitter<String>) {
        FirebaseDatabase.getInstance().getReference("/" + DbRefs.USERS.PROFILES + "/" + userId + "/name").addListenerForSingleValueEvent(
                UserProfileNameListener(emitter))
    }
}
