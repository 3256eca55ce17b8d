/*
 * Feeds a database node's value to a Flowable as a string, using an empty string when the value is
 * missing or not a String.
 */
package com.drasalin.castrapp.data.user

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.orhanobut.logger.Logger

import io.reactivex.FlowableEmitter

class LastMessageIdValueListener(
    private val emitter: FlowableEmitter<String>
) : ValueEventListener {

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.e(databaseError.toException(), "DatabaseError")
        // On cancellation, the stream gets an empty id and then completes.
        emitter.onNext("")
        emitter.onComplete()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        emitter.onNext(dataSnapshot.value as? String ?: "")
    }
}
