/*
 * Delivers a user's chat entry from a one-time read: the snapshot is parsed by
 * FirebaseUserApi.parseDataSnapshotChat and emitted, while a cancelled read becomes an error on
 * the Single.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.SingleEmitter

class UserChatListener(private val emitter: SingleEmitter<UserChatDTO>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // tryOnError does not pass the exception to the global RxJava error handler when the
        // Single has already been disposed.
        emitter.tryOnError(databaseError.toException())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val userChat = FirebaseUserApi.parseDataSnapshotChat(dataSnapshot)
        emitter.onSuccess(userChat)

    }
}
