/*
 * Emits a user's name from a one-time read of a single field and uses an empty string when the
 * read is cancelled and when the value is absent or not a String.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class UserProfileNameListener(private val emitter: SingleEmitter<String>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        emitter.onSuccess("")
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The as? cast turns null or a non-String value, such as a number, into "" instead of
        // throwing.
        emitter.onSuccess(dataSnapshot.value as? String ?: "")
    }

}
