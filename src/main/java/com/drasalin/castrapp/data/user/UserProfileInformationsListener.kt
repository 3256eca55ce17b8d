/*
 * Emits a user's profile information from one read and substitutes an empty UserProfileDTO for
 * missing data or a cancelled read, so this listener only ever succeeds the Single.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class UserProfileInformationsListener(private val emitter: SingleEmitter<UserProfileDTO>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // The logged error becomes an empty profile, which callers cannot tell apart from a user
        // with no profile data.
        emitter.onSuccess(UserProfileDTO())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A null from getValue means no node exists at the path, and it is replaced by a default
        // DTO.
        emitter.onSuccess(dataSnapshot.getValue(UserProfileDTO::class.java) ?: UserProfileDTO())
    }
}
