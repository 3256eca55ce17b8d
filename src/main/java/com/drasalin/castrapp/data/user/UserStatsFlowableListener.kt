/*
 * Streams every change of a user's stats node as a UserStatsDTO, defaults to an empty DTO for
 * missing data, and ends the Flowable with the database exception when the listener is cancelled.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter

class UserStatsFlowableListener(private val emitter: FlowableEmitter<UserStatsDTO>) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // Here cancellation is an error, unlike in the profile stream, which completes instead.
        emitter.onError(databaseError.toException())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The elvis operator covers a stats node that does not exist yet, so subscribers get
        // zero-state DTOs and no nulls.
        emitter.onNext(dataSnapshot.getValue(UserStatsDTO::class.java) ?: UserStatsDTO())
    }
}
