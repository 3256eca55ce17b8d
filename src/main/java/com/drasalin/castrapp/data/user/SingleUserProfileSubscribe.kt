/*
 * Starts a single read of the profile node for userId and hands the result to
 * SingleUserProfileListener, which succeeds with some UserProfileDTO on every outcome.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class SingleUserProfileSubscribe(private val userId: String) : SingleOnSubscribe<UserProfileDTO> {

    override fun subscribe(emitter: SingleEmitter<UserProfileDTO>) {
        // For example, userId "u1" gives "/" + PROFILES + "/u1", the whole profile node of that
        // user.
        val ref = "/" + DbRefs.USERS.PROFILES + "/" + userId
        FirebaseDatabase.getInstance().getReference(ref).addListenerForSingleValueEvent(SingleUserProfileListener(emitter))
    }
}
