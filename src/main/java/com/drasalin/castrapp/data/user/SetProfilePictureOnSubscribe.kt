/*
 * Writes a Media value as the picture field of a user's profile and emits success at once.
 */
package com.drasalin.castrapp.data.user

import com.drasalin.castrapp.data.DbRefs
import com.drasalin.castrapp.domain.model.media.Media
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * [SingleOnSubscribe] that sets [picture]
 * as profile picture for user with [uid]
 */
internal class SetProfilePictureOnSubscribe(
    private val uid: String,
    private val picture: Media
) : SingleOnSubscribe<Unit> {

    override fun subscribe(emitter: SingleEmitter<Unit>) {
        val database = FirebaseDatabase.getInstance().reference
        database.child(DbRefs.USERS.PROFILES)
            .child(uid)
            .child("picture")
            .setValue(picture)
        // Success means only that the write was handed to the database client; a later rejection
        // is not reported to the subscriber.
        emitter.onSuccess(Unit)
    }

}
