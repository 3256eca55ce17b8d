/*
 * Reads the picture child of a user's profile node once and lets UserProfilePictureListener turn
 * it into a Result, so this Single succeeds with either Success or Failure.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.result.Result
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UserProfilePictureSubscribe(private val userId: String) : SingleOnSubscribe<Result> {

    override fun subscribe(emitter: SingleEmitter<Result>) {
        // For example, userId "u1" gives "/" + PROFILES + "/u1/picture".
        val ref = "/" + DbRefs.USERS.PROFILES + "/" + userId + "/picture"
        FirebaseDatabase.getInstance().getReference(ref).addListenerForSingleValueEvent(UserProfilePictureListener(emitter))
    }
}
