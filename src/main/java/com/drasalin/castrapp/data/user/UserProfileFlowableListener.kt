/*
 * Feeds every change of a profile node into a Flowable as a UserProfileDTO, uses an empty DTO when
 * the node is missing, and ends the stream without an error when the listener is cancelled.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter

class UserProfileFlowableListener(private val emitter: FlowableEmitter<UserProfileDTO>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // Cancellation completes the stream instead of failing it, so after the log entry
        // subscribers see a normal end of stream.
        emitter.onComplete()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // This runs on each change while the listener is registered, so one subscription can
        // receive many items.
        emitter.onNext(dataSnapshot.getValue(UserProfileDTO::class.java) ?: UserProfileDTO())
    }
}
